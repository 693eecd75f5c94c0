/*
 * Fills Radio5578's track-info fields once an item's tags load, then opens dialog 2. Dialog 3 is
 * removed and the task cleared first; title and description always come from the item and
 * shoutcast is always blank.
 */
package com.mivorio.dev130378.app151528;

final class Radio5578_MetadataTrackInfoListener
  implements MetadataListener
{
  final Radio5578 owner;
  final AudioItem item;

  Radio5578_MetadataTrackInfoListener(Radio5578 paramRadio5578, AudioItem paramAudioItem)
  {
    this.owner = paramRadio5578;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata paramTrackMetadata)
  {
    this.owner.removeDialog(3);
    Radio5578.clearTrackInfoTask(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year become empty strings rather than keeping an
    // earlier track's values.
    if (paramTrackMetadata != null)
    {
      this.owner.trackInfoArtist = paramTrackMetadata.artist;
      this.owner.trackInfoAlbum = paramTrackMetadata.album;
      this.owner.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio5578.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    // The pending item is cleared only after every field is set.
    Radio5578.clearTrackInfoItem(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
