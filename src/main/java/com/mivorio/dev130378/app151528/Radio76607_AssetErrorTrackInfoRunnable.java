/*
 * RadioPage.startTagInfo posts this when the item's asset cannot be opened: dialog 3 is removed,
 * infoTask and pendingItem are cleared, and dialog 2 opens at the top with just the item's title
 * and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio76607_AssetErrorTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio76607 owner;

	Radio76607_AssetErrorTrackInfoRunnable(Radio76607 page, AudioItem item) {
		this.owner = page;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio76607.clearTrackInfoTask(this.owner);
		Radio76607.clearTrackInfoItem(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Empty strings make showSection hide these sections in dialog 2.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio76607.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
