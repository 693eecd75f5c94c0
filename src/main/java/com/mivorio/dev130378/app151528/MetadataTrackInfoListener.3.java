package com.mivorio.dev130378.app151528;

/**
 * Fills the radio's track-info fields from the loaded metadata, closes dialog 3 and shows dialog
 * 2.
 */
final class MetadataTrackInfoListener implements MetadataListener {
	final Radio4953 radio;
	final AudioItem item;

	MetadataTrackInfoListener(Radio4953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings, so earlier values
		// are always overwritten.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.cleanUpTrackInfo();
		radio.showingTrackInfo = true;
		radio.clearCurrentTrackInfo();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
