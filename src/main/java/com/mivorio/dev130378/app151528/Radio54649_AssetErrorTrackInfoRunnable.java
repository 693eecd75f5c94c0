/*
 * Shows the track-info dialog for a Radio54649 item whose tags could not be read: only title and
 * description come from the item, and artist, album, year and shoutcast are blanked so no earlier
 * track's values remain.
 */
package com.mivorio.dev130378.app151528;

/*package*/ final class Radio54649_AssetErrorTrackInfoRunnable implements Runnable {
  final Radio54649 owner;
  final AudioItem track;

  Radio54649_AssetErrorTrackInfoRunnable(Radio54649 radio54649, AudioItem personalTrack) {
    this.owner = radio54649;
    this.track = personalTrack;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Radio54649.clearTrackInfoTask(this.owner);
    // The pending item is cleared here, before any field is filled.
    Radio54649.clearTrackInfoItem(this.owner);
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    Radio54649.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
