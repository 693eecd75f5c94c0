package com.mivorio.dev130378.app151528;

final class Radio194486_MetadataTrackInfoListener implements MetadataListener {
    final Radio194486 this_;
    final AudioItem val$activeItem;

    Radio194486_MetadataTrackInfoListener(Radio194486 this_, AudioItem audioItem) {
        this.this_ = this_;
        this.val$activeItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        // Dialog 3 is removed and the info task dropped before the fields are filled in; dialog 2
        // is shown at the end.
        this.this_.removeDialog(3);
        this.this_.clearTrackInfoState();
        Radio194486 activity = this.this_;
        AudioItem audioItem = this.val$activeItem;
        activity.trackInfoTitle = audioItem.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (mediaMetadata != null) {
            this.this_.trackInfoArtist = mediaMetadata.artist;
            this.this_.trackInfoAlbum = mediaMetadata.album;
            this.this_.trackInfoYear = mediaMetadata.year;
        } else {
            this.this_.trackInfoArtist = "";
            this.this_.trackInfoAlbum = "";
            this.this_.trackInfoYear = "";
        }
        // Always blank on this path, since metadata carries no stream value.
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = audioItem.description;
        this.this_.refreshTrackInfoDisplay();
        this.this_.showingTrackInfo = true;
        this.this_.dismissTrackInfoLoading();
        this.this_.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
