/*
 * Shows dialog 2 for an item whose tags were not obtained. After clearTrackInfoTask and
 * clearTrackInfoItem run, the fields get the item's title and description with blank artist,
 * album, year and shoutcast. resetTrackInfoScroll then runs before dialog 2 opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio194647_AssetErrorTrackInfoRunnable implements Runnable {
	final Radio194647 radio;
	final AudioItem item;

	Radio194647_AssetErrorTrackInfoRunnable(Radio194647 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio194647.clearTrackInfoTask(this.radio);
		Radio194647.clearTrackInfoItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio194647.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
