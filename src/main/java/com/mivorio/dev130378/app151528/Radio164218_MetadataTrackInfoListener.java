/*
 * Fills Radio164218's track info fields from the AudioItem and the loaded MediaMetadata, and
 * resets trackInfoScrollY to 0. It nulls trackInfoTask first and pendingItem just before opening
 * dialog 2, then logs the MediaMetadata event.
 */
package com.mivorio.dev130378.app151528;

final class Radio164218_MetadataTrackInfoListener implements MetadataListener {
	final Radio164218 radio;
	final AudioItem item;

	Radio164218_MetadataTrackInfoListener(final Radio164218 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// With no metadata, the three tag fields become empty strings, so no earlier tag remains.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
		"MediaMetadata");
	}
}
