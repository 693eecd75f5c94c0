package com.mivorio.dev130378.app151528;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Radio71106_AssetErrorTrackInfoRunnable implements Runnable
{
    final Radio71106 this$0;
    final AudioItem item;
    
    Radio71106_AssetErrorTrackInfoRunnable(Radio71106 this$0, AudioItem item)
    {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.loadTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label keeps this case separate from the metadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
