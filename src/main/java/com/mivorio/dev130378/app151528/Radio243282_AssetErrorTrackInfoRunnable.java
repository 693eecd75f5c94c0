package com.mivorio.dev130378.app151528;

final class Radio243282_AssetErrorTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Radio243282 this$0;

    Radio243282_AssetErrorTrackInfoRunnable(final Radio243282 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        // Here savePrefsShowingTrackInfo clears the pending item before the fields are filled. In
        // Radio243282_MetadataTrackInfoListener it runs after them.
        this.this$0.savePrefsShowingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.loadImageFromUrl();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
