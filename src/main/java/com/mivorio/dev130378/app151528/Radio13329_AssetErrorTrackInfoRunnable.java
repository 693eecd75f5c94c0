/*
 * Shows Radio13329's track info for an item using only the AudioItem: the title and description
 * come from the item, and the tag fields are blanked. Both trackInfoTask and trackInfoItem are
 * cleared, dialog 2 opens, and an analytics event records the AssetFileDescriptor error path.
 */
package com.mivorio.dev130378.app151528;

 final class Radio13329_AssetErrorTrackInfoRunnable
   implements Runnable
 {
   final Radio13329 radio;
   final AudioItem item;

   Radio13329_AssetErrorTrackInfoRunnable(Radio13329 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
   }

   @Override
   public final void run()
   {
     this.radio.removeDialog(3);
     this.radio.trackInfoTask = null;
     this.radio.trackInfoItem = null;
     this.radio.trackInfoTitle = this.item.title;
     // Empty strings, not null, replace any tags left over from an earlier item, because every
     // text field is written on each run.
     this.radio.trackInfoArtist = "";
     this.radio.trackInfoAlbum = "";
     this.radio.trackInfoYear = "";
     this.radio.trackInfoShoutcast = "";
     this.radio.trackInfoDescription = this.item.description;
     this.radio.trackInfoScrollY = 0;
     this.radio.showingTrackInfo = true;
     this.radio.showDialog(2);
     Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
 }
