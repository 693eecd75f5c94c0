/*
 * Fills Radio234270's track-info fields on the path recorded as "Error (AssetFileDescriptor)":
 * title and description come from the item, while artist, album, year and shoutcast are blank. It
 * clears the task and pending item before opening dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio234270_AssetErrorTrackInfoRunnable implements Runnable {

	final Radio234270 radio;
	final AudioItem currentItem;

	Radio234270_AssetErrorTrackInfoRunnable(Radio234270 r, AudioItem c) { radio = r; currentItem = c; }
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.currentInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = currentItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentItem.description;
		radio.trackInfoScrollY = 0;
       	radio.showingTrackInfo = true;
       	radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
