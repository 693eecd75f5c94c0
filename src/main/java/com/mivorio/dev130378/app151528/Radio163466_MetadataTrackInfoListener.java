/*
 * Runs when media metadata for one item has loaded, and replaces dialog 3 with track info dialog
 * 2. Title and description always come from the item. Artist, album and year come from the
 * metadata, or become empty strings when it is null. Shoutcast is always empty. The analytics
 * label marks this as the metadata path.
 */
package com.mivorio.dev130378.app151528;

final class Radio163466_MetadataTrackInfoListener implements com.mivorio.dev130378.app151528.MetadataListener {
	final Radio163466 radio;

	final AudioItem audioItem;

	Radio163466_MetadataTrackInfoListener(Radio163466 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;

	}

	@Override
	public final void onMetadataLoaded(com.mivorio.dev130378.app151528.MediaMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio163466.clearTrackInfo(radio);
		radio.trackTitle = audioItem.title;
		// With null metadata the dialog still opens, for example with the item's title and empty
		// artist, album and year.
		if (metadata != null) {
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = audioItem.description;
		// Fields must be set before binding, or the old values are displayed.
		Radio163466.bindTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio163466.showTrackInfoLayout(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
