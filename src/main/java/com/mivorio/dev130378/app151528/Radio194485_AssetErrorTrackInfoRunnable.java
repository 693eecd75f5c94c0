/*
 * Shows dialog 2 for an item whose tags were not obtained, after removing dialog 3. It uses the
 * item's title and description, with empty strings for artist, album, year and shoutcast, and logs
 * an asset error event.
 */
package com.mivorio.dev130378.app151528;

final class Radio194485_AssetErrorTrackInfoRunnable
  implements Runnable
{
  final Radio194485 radio;
  final AudioItem item;

  Radio194485_AssetErrorTrackInfoRunnable(Radio194485 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio194485.clearTrackInfoState(radio);
    Radio194485.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio194485.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
