/*
 * Copies loaded MediaMetadata with the fixed item's title and description into Radio4950's
 * track-info fields, clears the task and pending item, resets scroll and swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio4950_MetadataTrackInfoListener implements MetadataListener
{
    final AudioItem item;
    final Radio4950 radio;

    Radio4950_MetadataTrackInfoListener(final Radio4950 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
    }

	@Override
	public final void onMetadataLoaded(final MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so a prior track's values are not kept.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
