package com.mivorio.dev130378.app151528;

final class Radio5578_MetadataTrackInfoListener
  implements MetadataListener
{
  final Radio5578 this$0;
  final AudioItem val$item;

  Radio5578_MetadataTrackInfoListener(Radio5578 paramRadio5578, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio5578;
    this.val$item = paramAudioItem;
  }

  /**
   * The title always comes from the item, never from the metadata. Dialog 2 is shown even when
   * metadata is null.
   */
  @Override
  public final void onMetadataLoaded(MediaMetadata paramTrackMetadata)
  {
    this.this$0.removeDialog(3);
    Radio5578.clearTrackInfoTask(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null metadata blanks artist, album and year rather than keeping values from an earlier
    // track.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio5578.resetTrackInfoScroll(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio5578.clearTrackInfoItem(this.this$0);
    this.this$0.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
