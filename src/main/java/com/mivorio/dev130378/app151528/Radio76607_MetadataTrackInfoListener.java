package com.mivorio.dev130378.app151528;

final class Radio76607_MetadataTrackInfoListener implements MetadataListener {
	final AudioItem val$item;
	final Radio76607 this$0;

	Radio76607_MetadataTrackInfoListener(Radio76607 page, AudioItem item) {
		this.this$0 = page;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metaInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio76607.clearTrackInfoTask(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (metaInfo != null) {
			this.this$0.trackInfoArtist = metaInfo.artist;
			this.this$0.trackInfoAlbum = metaInfo.album;
			this.this$0.trackInfoYear = metaInfo.year;
		} else {
			// Blanked when there is no metadata, so values from an earlier track are not shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio76607.resetTrackInfoScroll(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio76607.clearTrackInfoItem(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
