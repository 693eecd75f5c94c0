package com.mivorio.dev130378.app151528;

final class Radio5578_AssetErrorTrackInfoRunnable
  implements Runnable
{
  final Radio5578 this$0;
  final AudioItem val$item;

  Radio5578_AssetErrorTrackInfoRunnable(Radio5578 paramRadio5578, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio5578;
    this.val$item = paramAudioItem;
  }

  /**
   * Shows the same dialog as the metadata path, but only the item's title and description are
   * filled in.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio5578.clearTrackInfoTask(this.this$0);
    Radio5578.clearTrackInfoItem(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio5578.resetTrackInfoScroll(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
