package com.mivorio.dev130378.app151528;

/**
 * Shows the track info dialog once the track metadata has been retrieved
 *
 */
final class TrackInfoMetadataListener implements MetadataListener {
    final Radio234268 owner;
    private final AudioItem item;

    TrackInfoMetadataListener(Radio234268 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // Null metadata clears artist, album and year so details from a previous track are not
        // shown.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        EventTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
