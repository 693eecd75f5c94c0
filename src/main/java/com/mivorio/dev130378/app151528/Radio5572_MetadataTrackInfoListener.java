/*
 * Fills the owner's track info fields for one item once its metadata loads, then shows dialog 2
 * and logs an analytics event. The title and description always come from the item, while artist,
 * album and year come from the metadata. The owner's static helpers clear the task and the item
 * and reset the scroll, and every field is written before showDialog(2).
 */
package com.mivorio.dev130378.app151528;

final class Radio5572_MetadataTrackInfoListener implements MetadataListener {
	final AudioItem item;
	final Radio5572 owner;

	Radio5572_MetadataTrackInfoListener(Radio5572 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		// Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
		this.owner.removeDialog(3);
		Radio5572.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// When the metadata is null, the tag fields are set to empty strings so values from an
		// earlier track do not remain.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast text is always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio5572.resetTrackInfoScroll(this.owner);
		// The flag is set before showDialog(2).
		this.owner.showingTrackInfo = true;
		Radio5572.clearTrackInfoItem(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
