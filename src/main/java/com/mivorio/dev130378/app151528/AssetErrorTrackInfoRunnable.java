/*
 * Switches the owner from its pending state to a track-info view built only from the item. It
 * clears the pending task and item, copies the title and description, and swaps one dialog for
 * another.
 */
package com.mivorio.dev130378.app151528;

final class AssetErrorTrackInfoRunnable implements Runnable
{
	final Radio13321 owner;
	final AudioItem item;

	AssetErrorTrackInfoRunnable(Radio13321 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public void run()
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Fields the item cannot supply are blanked, so no values from an earlier track stay on
		// screen.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
