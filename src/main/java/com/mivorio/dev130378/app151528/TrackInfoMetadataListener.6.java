package com.mivorio.dev130378.app151528;

final class TrackInfoMetadataListener implements MetadataListener {

	final Radio243283 owner;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Radio243283 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed and the old state cleared before the fields are filled. Null metadata
	 * leaves artist, album and year empty rather than keeping the previous track's values.
	 */
	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
