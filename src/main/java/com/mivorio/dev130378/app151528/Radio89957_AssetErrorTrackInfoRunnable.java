/*
 * Fallback for a Radio89957 page when RadioPage.startTagInfo cannot open the item's asset: dialog
 * 3 gives way to dialog 2, which shows only the item's title and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio89957_AssetErrorTrackInfoRunnable implements Runnable
{
  private final AudioItem item;
  private final Radio89957 radio;
  
  Radio89957_AssetErrorTrackInfoRunnable(Radio89957 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // clearTrackInfo nulls infoTask and prepareTrackInfoDialog nulls pendingItem, so the page
    // holds no request any more.
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
