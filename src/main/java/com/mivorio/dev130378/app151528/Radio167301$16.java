package com.mivorio.dev130378.app151528;

final class Radio167301$16 implements MetadataListener {
    final Radio167301 radio;
    final AudioItem item;

    Radio167301$16(final Radio167301 anEnclosingInstance, AudioItem item) {
        radio = anEnclosingInstance;
        this.item = item;
    }

    /**
     * Fills the track fields before updateTrackInfoDialog() so the dialog shows them.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.setStatusText();
        radio.trackTitle = item.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else {
            radio.trackArtist =
            radio.trackAlbum =
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoDialog();
        // Set before refreshControls() so the controls see the info dialog as showing.
        radio.showingTrackInfo = true;
        radio.refreshControls();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
