package com.mivorio.dev130378.app151528;

final class TrackMetadataListener implements MetadataListener {
	final Radio194487 radio;
	final AudioItem item;

	TrackMetadataListener(Radio194487 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		radio.removeDialog(3); // track info progress dialog
		
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// Null metadata blanks the fields, so values from an earlier track are not shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}							
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		
		radio.showingTrackInfo = true;
		
		// Prepared and shown only after every field and the text are updated.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
