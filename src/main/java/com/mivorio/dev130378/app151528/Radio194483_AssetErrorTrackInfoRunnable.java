/*
 * Fallback for an item whose tag data was not obtained: it ends the pending lookup, fills the
 * track fields from the item with blank tags, and opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio194483_AssetErrorTrackInfoRunnable
    implements Runnable
{

    final Radio194483 radio;
    final AudioItem item;


    Radio194483_AssetErrorTrackInfoRunnable(Radio194483 discover, AudioItem audioitem)
    {
        radio = discover;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.activeTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // A scroll offset of 0 makes dialog 2 start at its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
