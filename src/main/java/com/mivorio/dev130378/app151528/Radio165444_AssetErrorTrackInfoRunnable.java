/*
 * Shows Radio165444's track info from the AudioItem's title and description alone after an
 * AssetFileDescriptor error. It calls clearTrackInfoTask and clearTrackInfoItem first, blanks the
 * tag fields, and calls resetTrackInfoScroll before opening dialog 2 and logging the event.
 */
package com.mivorio.dev130378.app151528;

final class Radio165444_AssetErrorTrackInfoRunnable implements Runnable {
	final Radio165444 radio;
	final AudioItem item;

	Radio165444_AssetErrorTrackInfoRunnable(final Radio165444 radio2, final AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio165444.clearTrackInfoTask(this.radio);
		Radio165444.clearTrackInfoItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Every tag field is set to an empty string, so nothing from an earlier item is shown.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio165444.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
