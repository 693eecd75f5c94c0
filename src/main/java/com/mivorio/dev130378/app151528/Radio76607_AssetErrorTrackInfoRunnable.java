package com.mivorio.dev130378.app151528;

final class Radio76607_AssetErrorTrackInfoRunnable implements Runnable {
	final AudioItem val$item;
	final Radio76607 this$0;

	Radio76607_AssetErrorTrackInfoRunnable(Radio76607 page, AudioItem item) {
		this.this$0 = page;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Fallback when metadata is not available.
		this.this$0.removeDialog(3);
		Radio76607.clearTrackInfoTask(this.this$0);
		Radio76607.clearTrackInfoItem(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Only the item's title and description are kept. The other fields are cleared so earlier
		// values do not appear.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio76607.resetTrackInfoScroll(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
