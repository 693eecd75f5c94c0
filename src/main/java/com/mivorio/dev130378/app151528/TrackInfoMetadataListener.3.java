package com.mivorio.dev130378.app151528;

final class TrackInfoMetadataListener
implements MetadataListener
{
	private final Radio149863 radio;
	private final AudioItem item;

	TrackInfoMetadataListener(Radio149863 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.radio.removeDialog(3);

		this.radio.finishTrackInfoRequest();

		this.radio.trackInfoTitle = this.item.title;
		// With no metadata, the fields are set to empty strings so nothing from an earlier track
		// shows. The Shoutcast field is always cleared on this path.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.updateTrackInfoState();
		this.radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
