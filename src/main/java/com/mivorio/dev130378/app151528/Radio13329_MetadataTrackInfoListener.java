/*
 * Fills Radio13329's track info fields when an item's MediaMetadata has loaded. The title and
 * description come from the AudioItem, and artist, album and year come from the metadata. It then
 * clears the pending task and item, opens dialog 2 and logs the MediaMetadata analytics event.
 */
package com.mivorio.dev130378.app151528;

 final class Radio13329_MetadataTrackInfoListener
   implements MetadataListener
 {
   final Radio13329 radio;
   final AudioItem item;

   Radio13329_MetadataTrackInfoListener(Radio13329 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
   }

   @Override
   public final void onMetadataLoaded(MediaMetadata metadata)
   {
     this.radio.removeDialog(3);
     this.radio.trackInfoTask = null;
     this.radio.trackInfoTitle = this.item.title;
     // A null metadata still opens the dialog, with the three tag fields set to empty strings.
     if (metadata != null)
     {
       this.radio.trackInfoArtist = metadata.artist;
       this.radio.trackInfoAlbum = metadata.album;
       this.radio.trackInfoYear = metadata.year;
     }
     else
     {
       this.radio.trackInfoArtist = "";
       this.radio.trackInfoAlbum = "";
       this.radio.trackInfoYear = "";
     }
     this.radio.trackInfoShoutcast = "";
     this.radio.trackInfoDescription = this.item.description;
     this.radio.trackInfoScrollY = 0;
     this.radio.showingTrackInfo = true;
     // trackInfoItem is cleared only after showingTrackInfo is set, and it is still null before
     // dialog 2 opens.
     this.radio.trackInfoItem = null;
     this.radio.showDialog(2);
     Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
 }
