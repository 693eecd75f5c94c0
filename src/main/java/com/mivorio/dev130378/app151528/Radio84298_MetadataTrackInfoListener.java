/*
 * Turns the tags read from a non-stream item into dialog 2 on the Radio84298 page; it takes the
 * same steps as the asset error path, plus artist, album and year from the metadata.
 */
package com.mivorio.dev130378.app151528;

final class Radio84298_MetadataTrackInfoListener implements MetadataListener {
    final Radio84298 radio;
    final AudioItem item;

    Radio84298_MetadataTrackInfoListener(Radio84298 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        this.radio.removeDialog(3);
        // The tags are in, so the descriptor openAsset stored is closed and nulled here, and
        // infoTask is cleared.
        this.radio.closeAssetFileDescriptor();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks these three fields, which hides their sections in dialog 2.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.populateTrackInfoText();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoState();
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
