/*
 * Fallback for a Radio5572 item whose tags could not be read: clears the task and pending item,
 * fills title and description from the item, blanks artist, album, year and shoutcast, then opens
 * dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio5572_AssetErrorTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio5572 owner;

	Radio5572_AssetErrorTrackInfoRunnable(Radio5572 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Radio5572.clearTrackInfoTask(this.owner);
		Radio5572.clearTrackInfoItem(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio5572.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		// The label marks this error path in analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
