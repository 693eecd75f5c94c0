/*
 * Fallback when an item's tags were not obtained: it nulls pendingTask and pendingTrack, shows the
 * item's title and description with blank tag fields, resets scrolling to 0 and opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio194648_AssetErrorTrackInfoRunnable implements Runnable {
	final Radio194648 owner;
	final AudioItem item;
	
	Radio194648_AssetErrorTrackInfoRunnable(Radio194648 A, AudioItem B) {
		this.owner = A;
		this.item = B;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
