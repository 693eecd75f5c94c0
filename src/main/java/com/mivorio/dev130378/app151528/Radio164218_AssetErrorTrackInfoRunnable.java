/*
 * Builds the track info dialog for Radio164218 from the item when its asset cannot be read,
 * writing the radio's fields directly. It clears the task and pending item, sets artist, album,
 * year and shoutcast to empty strings, and resets the scroll position before dialog 2 opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio164218_AssetErrorTrackInfoRunnable implements Runnable {
	final Radio164218 radio;
	final AudioItem item;

	Radio164218_AssetErrorTrackInfoRunnable(final Radio164218 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with just the item's title and description. The analytics label marks
		// this path.
		radio.removeDialog(3);
		// The lookup for this item has ended, so both references are cleared before the dialog
		// opens.
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset to 0 so the previous track's scroll offset is not kept.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
		"Error (AssetFileDescriptor)");
	}
}
