/*
 * Fills Radio136564's track info fields from the AudioItem and the loaded MediaMetadata, resets
 * trackInfoScrollY to 0, and opens dialog 2. It nulls pendingTask at the start and pendingItem
 * only just before the dialog, then logs the MediaMetadata event.
 */
package com.mivorio.dev130378.app151528;

final class Radio136564_MetadataTrackInfoListener
  implements MetadataListener
{
  final Radio136564 outer;
  final AudioItem item;

  Radio136564_MetadataTrackInfoListener(Radio136564 paramRadio136564, AudioItem paramAudioItem)
  {
    this.outer = paramRadio136564;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata currentMetadata)
  {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year are set to empty strings, so all six text fields
    // are still written.
    if (currentMetadata != null)
    {
      this.outer.trackInfoArtist = currentMetadata.artist;
      this.outer.trackInfoAlbum = currentMetadata.album;
      this.outer.trackInfoYear = currentMetadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    // pendingItem stays set until after showingTrackInfo is true.
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
