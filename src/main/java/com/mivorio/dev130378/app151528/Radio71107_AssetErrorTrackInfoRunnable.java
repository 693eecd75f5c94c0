package com.mivorio.dev130378.app151528;

final class Radio71107_AssetErrorTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Radio71107 this$0;

    Radio71107_AssetErrorTrackInfoRunnable(Radio71107 radio71107, AudioItem item) {
        this.this$0 = radio71107;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Used when metadata could not be read. Only the item's title and description are kept;
        // every other field is blanked.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label records this failure path apart from the MediaMetadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
