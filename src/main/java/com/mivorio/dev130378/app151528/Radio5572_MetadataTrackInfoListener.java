package com.mivorio.dev130378.app151528;

final class Radio5572_MetadataTrackInfoListener implements MetadataListener {
	final AudioItem val$item;
	final Radio5572 this$0;

	Radio5572_MetadataTrackInfoListener(Radio5572 p1, AudioItem p2)
	{
		this.this$0 = p1;
		this.val$item = p2;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		// Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio5572.clearTrackInfoTask(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio5572.resetTrackInfoScroll(this.this$0);
		// The flag is set before showDialog(2).
		this.this$0.showingTrackInfo = true;
		Radio5572.clearTrackInfoItem(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
