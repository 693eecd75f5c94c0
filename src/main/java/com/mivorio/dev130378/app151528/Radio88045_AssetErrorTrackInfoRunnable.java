/*
 * Shows a track's info from the item alone once dialog 3 is removed. Only the title and
 * description come from the item, and the analytics label marks this as the error path.
 */
package com.mivorio.dev130378.app151528;

final class Radio88045_AssetErrorTrackInfoRunnable
    implements Runnable
{

    Radio88045_AssetErrorTrackInfoRunnable(Radio88045 radio88045, AudioItem audioitem)
    {
        radio = radio88045;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio88045.clearTrackInfoTask(radio);
        Radio88045.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty so they do not keep an earlier
        // track's values.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio88045.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio88045 radio;
    final AudioItem item;
}
