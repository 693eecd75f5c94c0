/*
 * Fills the owner's track info fields for one item when its metadata loads, then opens the info
 * dialog. The title and description come from the item, and the tag fields come from the metadata,
 * or are empty strings when it is null.
 */
package com.mivorio.dev130378.app151528;

final class Radio76559_MetadataTrackInfoListener implements MetadataListener {
	/**
	 * These ids match the dialog numbers 2 and 3 that the other listeners pass directly.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	final Radio76559 radio;
	final AudioItem item;

	Radio76559_MetadataTrackInfoListener(Radio76559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		// The progress dialog is dismissed before the info dialog opens.
		radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(DIALOG_TRACK_INFO);
		// The analytics label marks info that came from media metadata.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
