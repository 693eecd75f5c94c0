/*
 * Handles an item whose tags were not obtained. Dialog 3 is removed and infoTask and pendingItem
 * are nulled. The track fields get the item's title and description with blank tags, and dialog 2
 * opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio194649_AssetErrorTrackInfoRunnable implements Runnable
{
	final Radio194649 owner;
	final AudioItem item;

	Radio194649_AssetErrorTrackInfoRunnable(Radio194649 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The dialog opens at its top once all fields are set.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
