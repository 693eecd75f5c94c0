package com.mivorio.dev130378.app151528;

/**
 * Shows only the item's own title and description, with every other field blank. The analytics
 * label records that this is the error path.
 */
final class Radio194486_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio194486 this_;
    final AudioItem val$activeItem;

    Radio194486_AssetErrorTrackInfoRunnable(Radio194486 this_, AudioItem audioItem) {
        this.this_ = this_;
        this.val$activeItem = audioItem;
    }

    @Override
    public final void run() {
        this.this_.removeDialog(3);
        this.this_.clearTrackInfoState();
        this.this_.dismissTrackInfoLoading();
        this.this_.trackInfoTitle = this.val$activeItem.title;
        this.this_.trackInfoArtist = "";
        this.this_.trackInfoAlbum = "";
        this.this_.trackInfoYear = "";
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = this.val$activeItem.description;
        this.this_.refreshTrackInfoDisplay();
        this.this_.showingTrackInfo = true;
        this.this_.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
