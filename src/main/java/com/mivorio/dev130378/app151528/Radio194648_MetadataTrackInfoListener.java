/*
 * Applies loaded tag metadata for one item to the owner. Dialog 3 is removed, pendingTask is
 * dropped, and the fields are filled from the metadata and item. The scroll is then reset, dialog
 * 2 shown and a 'MediaMetadata' event logged.
 */
package com.mivorio.dev130378.app151528;

final class Radio194648_MetadataTrackInfoListener implements MetadataListener {
	final Radio194648 owner;
	final AudioItem item;
	
	Radio194648_MetadataTrackInfoListener(Radio194648 A, AudioItem B) {
		this.owner = A;
		this.item = B;
    }

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null metadata leaves artist, album and year as empty strings.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before pendingTrack is cleared, and only then is the dialog shown.
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
