/*
 * Fills Radio165444's track info fields from the AudioItem and the loaded MediaMetadata, then
 * opens dialog 2 and logs the MediaMetadata event. The static helpers clearTrackInfoTask,
 * resetTrackInfoScroll and clearTrackInfoItem are called in that order.
 */
package com.mivorio.dev130378.app151528;

final class Radio165444_MetadataTrackInfoListener implements MetadataListener {
	final Radio165444 radio;
	final AudioItem item;

	Radio165444_MetadataTrackInfoListener(final Radio165444 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final MediaMetadata mmd) {
		this.radio.removeDialog(3);
		Radio165444.clearTrackInfoTask(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null metadata is allowed: artist, album and year fall back to empty strings.
		if (mmd != null) {
			this.radio.trackInfoArtist = mmd.artist;
			this.radio.trackInfoAlbum = mmd.album;
			this.radio.trackInfoYear = mmd.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio165444.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		// The item is cleared only after showingTrackInfo is set, just before the dialog opens.
		Radio165444.clearTrackInfoItem(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
