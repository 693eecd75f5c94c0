package com.mivorio.dev130378.app151528;

final class Radio114874_AssetErrorTrackInfoRunnable implements java.lang.Runnable {
	Radio114874_AssetErrorTrackInfoRunnable(Radio114874 radio, AudioItem item) {
		this$0 = radio;
		this.val$item = item;
	}

	  final Radio114874 this$0;
	  final AudioItem val$item;
	@Override
	public final void run() {
		// Fills track info with just the item's title and description. The analytics label records
		// that this is the error path.
		this$0.removeDialog(3);
		Radio114874.clearTrackInfoTask(this$0);
		Radio114874.clearTrackInfoItem(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio114874.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
