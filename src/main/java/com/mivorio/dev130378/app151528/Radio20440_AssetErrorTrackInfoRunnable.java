/*
 * Fallback for an item whose tags were not obtained. It drops infoTask and trackInfoItem, shows
 * the item's title and description with empty artist, album, year and shoutcast, and opens dialog
 * 2 scrolled to 0.
 */
package com.mivorio.dev130378.app151528;

final class Radio20440_AssetErrorTrackInfoRunnable implements Runnable
{

    Radio20440_AssetErrorTrackInfoRunnable(Radio20440 radio20440, AudioItem audioitem)
    {
        owner = radio20440;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    /**
     * Set once in the constructor; run reads item only for its title and description.
     */
    final AudioItem item;
    final Radio20440 owner;
}
