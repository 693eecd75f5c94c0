package com.mivorio.dev130378.app151528;

final class Radio5572_AssetErrorTrackInfoRunnable implements Runnable {
	final AudioItem val$item;
	final Radio5572 this$0;

	Radio5572_AssetErrorTrackInfoRunnable(Radio5572 p1, AudioItem p2)
	{
		this.this$0 = p1;
		this.val$item = p2;
	}

	@Override
	public final void run()
	{
		// This is the fallback when metadata could not be read. It shows only the item's title and
		// description, with the other fields cleared.
		this.this$0.removeDialog(3);
		Radio5572.clearTrackInfoTask(this.this$0);
		Radio5572.clearTrackInfoItem(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio5572.resetTrackInfoScroll(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The analytics label tells this path apart from the one that has metadata.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
