package com.mivorio.dev130378.app151528;

// Shows the track info dialog once the track metadata is available
/*package*/ final class Radio54649_MetadataTrackInfoListener implements MetadataListener {
  final Radio54649 owner;
  final AudioItem track;

  Radio54649_MetadataTrackInfoListener(Radio54649 radio54649, AudioItem personalTrack) {
    this.owner = radio54649;
    this.track = personalTrack;
  }

  /**
   * Dialog 3 is removed before dialog 2 opens. The shoutcast text is always cleared, and missing
   * tags become empty strings so no values from an earlier track show.
   */
  @Override
  public final void onMetadataLoaded(MediaMetadata tags) {
    this.owner.removeDialog(3);
    Radio54649.clearTrackInfoTask(this.owner);
    this.owner.trackInfoTitle = this.track.title;
    if(tags != null) {
      this.owner.trackInfoArtist = tags.artist;
      this.owner.trackInfoAlbum = tags.album;
      this.owner.trackInfoYear = tags.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    Radio54649.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Radio54649.clearTrackInfoItem(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
