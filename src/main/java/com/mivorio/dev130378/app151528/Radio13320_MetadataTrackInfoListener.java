/*
 * Callback for a metadata load that fills the owner's track info fields from the item and the
 * loaded metadata, clears the task and pending item, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio13320_MetadataTrackInfoListener
implements MetadataListener
{
	final Radio13320 radio;
	
	final AudioItem item;
	
	Radio13320_MetadataTrackInfoListener(Radio13320 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// With null metadata the dialog still opens, with artist, album and year set to empty
		// strings.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// pendingItem is nulled only after every field is set, just before the dialog opens.
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
