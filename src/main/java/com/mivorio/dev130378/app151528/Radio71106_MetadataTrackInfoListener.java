package com.mivorio.dev130378.app151528;

/**
 * Fills the track info fields from this item and its metadata, then shows dialog 2 and logs the
 * event.
 */
final class Radio71106_MetadataTrackInfoListener implements MetadataListener
{
    final Radio71106 this$0;
    final AudioItem item;
    
    Radio71106_MetadataTrackInfoListener(Radio71106 this$0, AudioItem item)
    {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public void onMetadataLoaded(MediaMetadata metadata)
    {
        this.this$0.removeDialog(3);
        this.this$0.loadTask = null;
        this.this$0.trackInfoTitle = this.item.title;
        String artist;
        String album;
        String year;
        // Null metadata gives empty strings, not null, for artist, album and year.
        if (metadata != null)
        {
            artist = metadata.artist;
            album = metadata.album;
            year = metadata.year;
        }
        else
        {
            artist = "";
            album = "";
            year = "";
        }
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
