/*
 * Shows Radio135148's track info from the AudioItem's title and description alone, with artist,
 * album, year and shoutcast blanked. It calls Radio135148's static helpers around the field
 * writes, opens dialog 2 and logs the AssetFileDescriptor error event.
 */
package com.mivorio.dev130378.app151528;

final class Radio135148_AssetErrorTrackInfoRunnable
		implements Runnable
{

	final Radio135148 radio;
	final AudioItem item;

	Radio135148_AssetErrorTrackInfoRunnable(Radio135148 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// clearTrackInfoTask and clearTrackInfoItem both run before any field is written, unlike
		// the metadata path, which clears the item later.
		Radio135148.clearTrackInfoTask(radio);
		Radio135148.clearTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio135148.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
