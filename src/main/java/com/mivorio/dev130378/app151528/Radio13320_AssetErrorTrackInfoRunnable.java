/*
 * Fallback for track info when the audio asset could not be opened: it closes dialog 3, nulls
 * trackInfoTask and pendingItem, and opens dialog 2 using only the item's title and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio13320_AssetErrorTrackInfoRunnable
implements Runnable
{
	final Radio13320 radio;
	
	final AudioItem item;
	
	Radio13320_AssetErrorTrackInfoRunnable(Radio13320 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// These fields are blanked so nothing from an earlier track shows.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
