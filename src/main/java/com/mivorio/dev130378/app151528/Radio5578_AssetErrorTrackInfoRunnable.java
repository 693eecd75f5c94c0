/*
 * Shows the track info dialog for one item without any metadata. It removes dialog 3, clears the
 * owner's task and item, and blanks artist, album, year and shoutcast. The label "Error
 * (AssetFileDescriptor)" marks this path in analytics.
 */
package com.mivorio.dev130378.app151528;

final class Radio5578_AssetErrorTrackInfoRunnable
  implements Runnable
{
  final Radio5578 owner;
  final AudioItem item;

  Radio5578_AssetErrorTrackInfoRunnable(Radio5578 paramRadio5578, AudioItem paramAudioItem)
  {
    this.owner = paramRadio5578;
    this.item = paramAudioItem;
  }

  /**
   * Shows the same dialog as the metadata path, but only the item's title and description are
   * filled in.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio5578.clearTrackInfoTask(this.owner);
    // Here the item is cleared before the fields are filled, whereas the metadata listener clears
    // it afterwards.
    Radio5578.clearTrackInfoItem(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio5578.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
