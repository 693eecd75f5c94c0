package com.mivorio.dev130378.app151528;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio243283 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable(final Radio243283 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with only title and description. Unlike TrackInfoMetadataListener, the dialog
	 * is refreshed before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
