/*
 * Turns one non-stream item's loaded tags into dialog 2 on a Radio89957 page; the page's helpers
 * clear infoTask, reset the scroll to the top and drop pendingItem around filling the fields.
 */
package com.mivorio.dev130378.app151528;

final class Radio89957_MetadataTrackInfoListener implements MetadataListener
{
  private final AudioItem item;
  private final Radio89957 radio;
  
  Radio89957_MetadataTrackInfoListener(Radio89957 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // Null metadata leaves artist, album and year empty, which hides their sections in dialog 2.
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
