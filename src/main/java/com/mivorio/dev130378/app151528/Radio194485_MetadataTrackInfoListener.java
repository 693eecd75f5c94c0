/*
 * Turns loaded tag metadata for one item into the radio's track info fields and replaces dialog 3
 * with dialog 2, logging a 'MediaMetadata' event. The item supplies title and description, and the
 * metadata supplies artist, album and year.
 */
package com.mivorio.dev130378.app151528;

final class Radio194485_MetadataTrackInfoListener
  implements MetadataListener
{
  final Radio194485 radio;
  final AudioItem item;

  Radio194485_MetadataTrackInfoListener(Radio194485 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    radio.removeDialog(3);
    Radio194485.clearTrackInfoState(radio);
    radio.trackInfoTitle = item.title;
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else
    {
      // Null metadata yields empty strings for the three tag fields.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio194485.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio194485.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
