package com.mivorio.dev130378.app151528;

/*package*/ final class Radio54649_AssetErrorTrackInfoRunnable implements Runnable {
  final Radio54649 this$0;
  final AudioItem val$track;

  Radio54649_AssetErrorTrackInfoRunnable(Radio54649 radio54649, AudioItem personalTrack) {
    this.this$0 = radio54649;
    this.val$track = personalTrack;
  }

  /**
   * Opens the same track info dialog with every tag field empty; the analytics label keeps it
   * apart from the metadata path.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Radio54649.clearTrackInfoTask(this.this$0);
    Radio54649.clearTrackInfoItem(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio54649.resetTrackInfoScroll(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
