package com.mivorio.dev130378.app151528;

final class TrackInfoMetadataListener implements MetadataListener {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Null metadata gives empty strings, not nulls, for artist, album and year. All fields are
     * filled and updateTrackInfo runs before the dialog is prepared and shown.
     */
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = item.title;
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
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
