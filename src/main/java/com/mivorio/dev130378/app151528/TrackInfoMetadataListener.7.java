package com.mivorio.dev130378.app151528;

/**
 * Fills the track info fields from media metadata, replaces dialog 3 with dialog 2 and logs the
 * event.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    final Radio71108 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Radio71108 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override public final void onMetadata(final MediaMetadata meta) {
        owner.removeDialog(3);
        owner.releaseTrackInfoDescriptor();

        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than leaving values from a previous
        // item.
        if(meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum  = meta.album;
            owner.trackInfoYear   = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }
        // Cleared so a value from an earlier stream is not shown for this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.setVolumeControlOnForWhilePlaying();
        owner.showDialog(2);
        // The label separates this path from the AssetFileDescriptor fallback.
        AnalyticsTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
