/*
 * Fills the radio's track info fields from loaded tag metadata plus the item's title and
 * description, then opens dialog 2 and logs a 'MediaMetadata' event.
 */
package com.mivorio.dev130378.app151528;

final class Radio194647_MetadataTrackInfoListener implements MetadataListener {
	final Radio194647 radio;
	final AudioItem item;

	Radio194647_MetadataTrackInfoListener(Radio194647 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		this.radio.removeDialog(3);
		Radio194647.clearTrackInfoTask(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata gives empty artist, album and year.
		if(metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio194647.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		// clearTrackInfoItem runs only after every field and showingTrackInfo are set, whereas the
		// asset error runnable calls it before filling fields.
		Radio194647.clearTrackInfoItem(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
