package com.mivorio.dev130378.app151528;

final class TrackInfoErrorRunnable
implements Runnable
{
	private final Radio149863 radio;
	private final AudioItem item;

	TrackInfoErrorRunnable(Radio149863 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);

		this.radio.finishTrackInfoRequest();
		// Here updateTrackInfoState runs before showingTrackInfo is set, the reverse of the order
		// in TrackInfoMetadataListener.
		this.radio.updateTrackInfoState();

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
