package com.mivorio.dev130378.app151528;

final class Radio114874_MetadataTrackInfoListener implements MetadataListener {
	Radio114874_MetadataTrackInfoListener(Radio114874 radio, AudioItem item) {
		this$0 = radio;
		this.val$item = item;
	}

	  final Radio114874 this$0;
	  final AudioItem val$item;
	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		this$0.removeDialog(3);
		Radio114874.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Without metadata, artist, album and year are set to empty strings so no previous track's
		// values remain. Dialog 3 is removed before dialog 2 is shown.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio114874.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		Radio114874.clearTrackInfoItem(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
