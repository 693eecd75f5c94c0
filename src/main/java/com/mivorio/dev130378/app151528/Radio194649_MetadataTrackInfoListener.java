/*
 * Fills the owner's track fields from loaded metadata and the item, then swaps dialog 3 for dialog
 * 2 and logs a 'MediaMetadata' event. pendingItem is cleared only after the fields are set.
 */
package com.mivorio.dev130378.app151528;

final class Radio194649_MetadataTrackInfoListener implements MetadataListener
{
	final Radio194649 owner;
	final AudioItem item;

	Radio194649_MetadataTrackInfoListener(Radio194649 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackTitle = item.title;
		// Null metadata blanks artist, album and year.
		if (metadata != null)
		{
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
