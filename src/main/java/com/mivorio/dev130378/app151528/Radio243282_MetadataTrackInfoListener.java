package com.mivorio.dev130378.app151528;

final class Radio243282_MetadataTrackInfoListener implements MetadataListener {
    final AudioItem val$item;
    final Radio243282 this$0;

    Radio243282_MetadataTrackInfoListener(final Radio243282 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Missing metadata blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.loadImageFromUrl();
        this.this$0.showingTrackInfo = true;
        // savePrefsShowingTrackInfo clears the pending item once the fields are filled.
        this.this$0.savePrefsShowingTrackInfo();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
