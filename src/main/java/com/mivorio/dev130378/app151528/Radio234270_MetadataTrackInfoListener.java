/*
 * Copies a loaded MediaMetadata and the fixed AudioItem into Radio234270's track-info fields,
 * clears the finished task and pending item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio234270_MetadataTrackInfoListener implements MetadataListener {

	final Radio234270 radio;
	final AudioItem currentItem;

	Radio234270_MetadataTrackInfoListener(Radio234270 r, AudioItem c) { radio = r; currentItem = c; }
	
	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.currentInfoTask = null;
		radio.trackInfoTitle = currentItem.title;
		// A null result blanks artist, album and year, so nothing stale from an earlier track is
		// shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentItem.description;
		radio.trackInfoScrollY = 0;
       	radio.showingTrackInfo = true;
		radio.pendingItem = null;
       	radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		
	}

}
