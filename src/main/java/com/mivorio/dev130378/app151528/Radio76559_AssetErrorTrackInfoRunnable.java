/*
 * Shows the track info dialog with what the item alone offers when its info could not be read:
 * progress dialog 3 is removed and the task reference dropped, title and description are copied
 * from the item, every other field is blanked, and then dialog 2 opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio76559_AssetErrorTrackInfoRunnable implements Runnable {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	final Radio76559 radio;
	final AudioItem item;

	Radio76559_AssetErrorTrackInfoRunnable(Radio76559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		radio.trackInfoTask = null;
		// Track info could not be read; fall back to the item's title and description
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Dialog 2 starts at the top for the new text.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(DIALOG_TRACK_INFO);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
