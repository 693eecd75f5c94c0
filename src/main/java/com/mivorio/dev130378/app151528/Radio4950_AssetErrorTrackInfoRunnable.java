/*
 * Fills Radio4950's track-info fields on the path recorded as "Error (AssetFileDescriptor)": the
 * item's title and description are kept, while artist, album, year and shoutcast are blanked. The
 * task and pending item are cleared before dialog 2 opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio4950_AssetErrorTrackInfoRunnable implements Runnable {

	final Radio4950 radio;

	final AudioItem item;

	Radio4950_AssetErrorTrackInfoRunnable (Radio4950 activity, AudioItem audioItem)
    {
		radio = activity;
		item = audioItem;
    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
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
