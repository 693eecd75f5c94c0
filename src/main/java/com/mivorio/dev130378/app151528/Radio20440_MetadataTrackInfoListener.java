/*
 * Fills the owning Radio20440's track-info fields from the fixed AudioItem and its loaded
 * MediaMetadata, then swaps dialog 3 for dialog 2 and records a "MediaMetadata" analytics event.
 * The owner and item are set at construction, so one listener serves one lookup.
 */
package com.mivorio.dev130378.app151528;

final class Radio20440_MetadataTrackInfoListener implements MetadataListener
{

    Radio20440_MetadataTrackInfoListener(Radio20440 radio20440, AudioItem audioitem)
    {
        owner = radio20440;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Radio20440 owner;
}
