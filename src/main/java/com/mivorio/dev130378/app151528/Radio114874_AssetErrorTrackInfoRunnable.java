/*
 * Fallback for track info when the audio asset failed to open: it closes dialog 3, clears the
 * owner's task and item, and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio114874_AssetErrorTrackInfoRunnable implements java.lang.Runnable {
	Radio114874_AssetErrorTrackInfoRunnable(Radio114874 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	  final Radio114874 owner;
	  final AudioItem item;
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio114874.clearTrackInfoTask(owner);
		Radio114874.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// The other fields are emptied so stale values from a prior track never reach the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio114874.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
