/*
 * Callback for a finished metadata load that fills the owner's track info fields from the item and
 * the loaded metadata, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app151528;

final class Radio112556_MetadataTrackInfoListener implements MetadataListener {
	
	Radio112556_MetadataTrackInfoListener(Radio112556 myRadio112556, AudioItem paramAudioItem) {
		owner = myRadio112556;
		item = paramAudioItem;
	}
	
	final Radio112556 owner;
	final AudioItem item;
	
	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		owner.removeDialog(3);
		Radio112556.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left from a previous track.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio112556.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before the dialog opens.
		Radio112556.clearTrackInfoItem(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
