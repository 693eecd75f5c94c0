/*
 * Runs when metadata for one Radio194483 item has loaded. It writes the track fields onto the
 * radio and opens dialog 2, logging the metadata label. activeTask is cleared first and
 * pendingItem just before showDialog(2), so both are null by the time the dialog appears. Null
 * metadata leaves artist, album and year as empty strings.
 */
package com.mivorio.dev130378.app151528;

/**
 * Fills in the track info dialog from the metadata read for one item.
 */
final class Radio194483_MetadataTrackInfoListener
    implements MetadataListener
{

    final Radio194483 radio;
    final AudioItem item;


    Radio194483_MetadataTrackInfoListener(Radio194483 discover, AudioItem audioitem)
    {
        radio = discover;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata trackmetadata)
    {
        // The dialog with ID 3 is removed before dialog 2 opens.
        radio.removeDialog(3);
        radio.activeTask = null;
        radio.trackTitle = item.title;
        if (trackmetadata != null)
        {
            radio.trackArtist = trackmetadata.artist;
            radio.trackAlbum = trackmetadata.album;
            radio.trackYear = trackmetadata.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Shoutcast is empty on this path even when metadata is present.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Reset to 0 for each new track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
