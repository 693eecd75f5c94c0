/*
 * Callback for a metadata load that copies the item's title and description and the loaded artist,
 * album and year into the owner's fields, resets the scroll, then opens dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev130378.app151528;

final class Radio114874_MetadataTrackInfoListener implements MetadataListener {
	Radio114874_MetadataTrackInfoListener(Radio114874 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	  final Radio114874 owner;
	  final AudioItem item;
	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		owner.removeDialog(3);
		Radio114874.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		// With null metadata the dialog still opens, showing empty artist, album and year.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio114874.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// Unlike the asset error path, the pending item is cleared here only after the fields are
		// filled.
		Radio114874.clearTrackInfoItem(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
