/*
 * Receives tag metadata for a non-stream Radio241602 item, as set up by startTrackInfo, and copies
 * it with the item's title and description into the owner's track-info fields. Static helpers on
 * Radio241602 clear the task, reset scroll and clear the pending item; dialog 2 opens once every
 * field is set.
 */
package com.mivorio.dev130378.app151528;

final class Radio241602_MetadataTrackInfoListener
    implements com.mivorio.dev130378.app151528.MetadataListener
{

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata)
    {
        radio.removeDialog(3);
        Radio241602.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings.
        if (mediametadata != null)
        {
            radio.trackInfoArtist = mediametadata.artist;
            radio.trackInfoAlbum = mediametadata.album;
            radio.trackInfoYear = mediametadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio241602.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio241602.clearTrackInfoItem(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio241602 radio;
    final AudioItem item;

    Radio241602_MetadataTrackInfoListener(Radio241602 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
