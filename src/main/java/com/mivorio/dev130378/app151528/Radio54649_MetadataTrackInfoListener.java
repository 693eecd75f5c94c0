package com.mivorio.dev130378.app151528;

// Shows the track info dialog once the track metadata is available
/*package*/ final class Radio54649_MetadataTrackInfoListener implements MetadataListener {
  final Radio54649 this$0;
  final AudioItem val$track;

  Radio54649_MetadataTrackInfoListener(Radio54649 radio54649, AudioItem personalTrack) {
    this.this$0 = radio54649;
    this.val$track = personalTrack;
  }

  /**
   * Dialog 3 is removed before dialog 2 opens. The shoutcast text is always cleared, and missing
   * tags become empty strings so no values from an earlier track show.
   */
  @Override
  public final void onMetadataLoaded(MediaMetadata tags) {
    this.this$0.removeDialog(3);
    Radio54649.clearTrackInfoTask(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    if(tags != null) {
      this.this$0.trackInfoArtist = tags.artist;
      this.this$0.trackInfoAlbum = tags.album;
      this.this$0.trackInfoYear = tags.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio54649.resetTrackInfoScroll(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio54649.clearTrackInfoItem(this.this$0);
    this.this$0.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
