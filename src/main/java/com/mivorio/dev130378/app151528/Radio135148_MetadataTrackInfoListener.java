/*
 * Fills Radio135148's track info fields from the AudioItem and the loaded MediaMetadata. It calls
 * the static helpers clearTrackInfoTask, resetTrackInfoScroll and clearTrackInfoItem in that
 * order, then opens dialog 2 and logs the MediaMetadata event.
 */
package com.mivorio.dev130378.app151528;

final class Radio135148_MetadataTrackInfoListener
		implements MetadataListener
{

	final Radio135148 radio;
	final AudioItem item;

	Radio135148_MetadataTrackInfoListener(Radio135148 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata mediametadata)
	{
		radio.removeDialog(3);
		Radio135148.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// When no metadata loaded, artist, album and year become empty strings, so the dialog
		// still opens with the item's title and description.
		if (mediametadata != null)
		{
			radio.trackInfoArtist = mediametadata.artist;
			radio.trackInfoAlbum = mediametadata.album;
			radio.trackInfoYear = mediametadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio135148.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// clearTrackInfoItem is called after showingTrackInfo is set and before dialog 2 opens.
		Radio135148.clearTrackInfoItem(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
