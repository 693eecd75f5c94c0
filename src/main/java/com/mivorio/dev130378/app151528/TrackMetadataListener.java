package com.mivorio.dev130378.app151528;

final class TrackMetadataListener
implements MetadataListener {
    final Radio136562 owner;
    final AudioItem item;

    TrackMetadataListener(Radio136562 radio136562, AudioItem audioItem) {
        this.owner = radio136562;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoading();
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with the item's title and description and a blank
        // artist, album and year.
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The text fields are set and updateTrackInfoText runs before showDialog, so the dialog
        // opens with this item's text.
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
