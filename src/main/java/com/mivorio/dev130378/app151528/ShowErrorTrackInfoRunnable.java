/*
 * Runnable that swaps the track info progress dialog for the track info dialog, showing only the
 * item's title and description with every other info field blanked, then records an analytics
 * event.
 */
package com.mivorio.dev130378.app151528;

final class ShowErrorTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio194487 radio;

	ShowErrorTrackInfoRunnable(Radio194487 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // track info progress dialog
		
		radio.cancelTrackInfoRequest();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs only after all fields are assigned, so the text is built from this item's values.
		radio.updateTrackInfoText();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
