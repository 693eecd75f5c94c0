/*
 * Fallback for track info when the audio asset could not be opened: it closes dialog 3, clears the
 * owner's track info task and item, and fills the track info fields from the item alone before
 * opening dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio112556_AssetErrorTrackInfoRunnable implements Runnable {
	
	Radio112556_AssetErrorTrackInfoRunnable(Radio112556 myRadio112556, AudioItem paramAudioItem) {
		owner = myRadio112556;
		item = paramAudioItem;
	}
	
	final Radio112556 owner;
	final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio112556.clearTrackInfoTask(owner);
		Radio112556.clearTrackInfoItem(owner);
		// Artist, album, year and shoutcast are blanked so values left from an earlier track never
		// show in the dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio112556.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
