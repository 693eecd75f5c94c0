/*
 * Fills Radio241602's track-info fields for the error path that startTrackInfo hands to
 * startTagInfo: title and description come from the item, while artist, album, year and shoutcast
 * are blank. The task and pending item are cleared first, then dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio241602_AssetErrorTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio241602.clearTrackInfoTask(radio);
        Radio241602.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio241602.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio241602 radio;
    final AudioItem item;

    Radio241602_AssetErrorTrackInfoRunnable(Radio241602 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
