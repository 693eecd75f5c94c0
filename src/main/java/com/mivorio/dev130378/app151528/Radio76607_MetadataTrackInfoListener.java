/*
 * Turns the tags loaded for a non-stream item into dialog 2: dialog 3 is removed and infoTask
 * cleared, the title and description come from the item, and artist, album and year come from the
 * loaded metadata.
 */
package com.mivorio.dev130378.app151528;

final class Radio76607_MetadataTrackInfoListener implements MetadataListener {
	final AudioItem item;
	final Radio76607 owner;

	Radio76607_MetadataTrackInfoListener(Radio76607 page, AudioItem item) {
		this.owner = page;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metaInfo) {
		this.owner.removeDialog(3);
		Radio76607.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so dialog 2 shows only title and
		// description.
		if (metaInfo != null) {
			this.owner.trackInfoArtist = metaInfo.artist;
			this.owner.trackInfoAlbum = metaInfo.album;
			this.owner.trackInfoYear = metaInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Scroll is reset so dialog 2's onPrepareDialog scrolls to the top.
		Radio76607.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		Radio76607.clearTrackInfoItem(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
