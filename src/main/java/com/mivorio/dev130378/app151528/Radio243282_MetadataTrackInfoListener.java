/*
 * Copies loaded tag metadata and the item's title and description into Radio243282's track-info
 * fields, then replaces dialog 3 with dialog 2. The owner calls made here clear the task, reset
 * the scroll position and clear the pending item, in that order.
 */
package com.mivorio.dev130378.app151528;

final class Radio243282_MetadataTrackInfoListener implements MetadataListener {
    final AudioItem item;
    final Radio243282 owner;

    Radio243282_MetadataTrackInfoListener(final Radio243282 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year become empty strings rather than keeping a
        // prior track's values.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadImageFromUrl();
        this.owner.showingTrackInfo = true;
        // savePrefsShowingTrackInfo clears the pending item once the fields are filled.
        this.owner.savePrefsShowingTrackInfo();
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
