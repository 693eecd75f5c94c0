package com.mivorio.dev130378.app151528;

final class Radio136565_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio136565 this$0;
    final AudioItem val$item;

    Radio136565_AssetErrorTrackInfoRunnable(Radio136565 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Fallback path: only the item's title and description are shown. The other fields are
        // blanked so values from a previous track do not remain.
        this$0.removeDialog(3);
        Radio136565.clearTrackInfoTask(this$0);
        Radio136565.clearTrackInfoItem(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio136565.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label marks this as the error fallback.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
