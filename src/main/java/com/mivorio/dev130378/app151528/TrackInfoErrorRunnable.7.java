package com.mivorio.dev130378.app151528;

/**
 * Used when track info cannot be read. It shows dialog 2 with only the title and description; all
 * other fields are blank.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio4953 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio4953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.clearCurrentTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.cleanUpTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
