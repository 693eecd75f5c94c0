/*
 * Shows Radio136564's track info from the AudioItem alone after an AssetFileDescriptor error. It
 * nulls pendingTask and pendingItem, writes the item's title and description with empty tag
 * fields, and resets trackInfoScrollY to 0. It then opens dialog 2 and logs the error event.
 */
package com.mivorio.dev130378.app151528;

final class Radio136564_AssetErrorTrackInfoRunnable
  implements Runnable
{
  final Radio136564 outer;
  final AudioItem item;

  Radio136564_AssetErrorTrackInfoRunnable(Radio136564 paramRadio136564, AudioItem paramAudioItem)
  {
    this.outer = paramRadio136564;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Both pending references are cleared before the fields are filled.
    this.outer.pendingTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
