/*
 * Fills a Radio88045 page's track info fields from the tags loaded for one item and swaps progress
 * dialog 3 for dialog 2, calling the page's static helpers clearTrackInfoTask,
 * resetTrackInfoScroll and clearTrackInfoItem along the way.
 */
package com.mivorio.dev130378.app151528;

final class Radio88045_MetadataTrackInfoListener
    implements MetadataListener
{

    Radio88045_MetadataTrackInfoListener(Radio88045 radio88045, AudioItem audioitem)
    {
        radio = radio88045;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata trackmetadata)
    {
        radio.removeDialog(3);
        Radio88045.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // With null metadata only title and description are left; artist, album and year become
        // empty strings.
        if (trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio88045.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio88045.clearTrackInfoItem(radio);
        radio.showDialog(2);
        // The "MediaMetadata" label separates this path from other track info sources in
        // analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio88045 radio;
    final AudioItem item;
}
