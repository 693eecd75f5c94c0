package com.mivorio.dev130378.app151528;

final class Radio71107_MetadataTrackInfoListener implements MetadataListener {
    final AudioItem val$item;
    final Radio71107 this$0;

    Radio71107_MetadataTrackInfoListener(Radio71107 radio71107, AudioItem item) {
        this.this$0 = radio71107;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without metadata, artist, album and year are blanked so values from a previous track do
        // not remain.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so no stream details from an earlier item are shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All fields are set before the dialog opens, so the dialog shows this item.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
