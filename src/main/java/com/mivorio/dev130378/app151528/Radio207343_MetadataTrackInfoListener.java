/*
 * Handles loaded tag metadata for a Radio207343 item: closes dialog 3, clears the task, fills the
 * owner's track-info fields, resets scroll, clears the pending item and opens dialog 2. The task,
 * scroll and pending item are changed through the owner's static helpers rather than directly.
 */
package com.mivorio.dev130378.app151528;

final class Radio207343_MetadataTrackInfoListener implements MetadataListener
{
	final Radio207343 outer;
    final AudioItem item;
    
    Radio207343_MetadataTrackInfoListener(Radio207343 paramRadio207343, AudioItem paramAudioItem) {
	    this.outer = paramRadio207343;
	    this.item = paramAudioItem;
	}
	
    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
    	this.outer.removeDialog(3);
        Radio207343.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year become empty strings instead of keeping a prior
        // track's values.
        if (metadata != null)
        {
	    	this.outer.trackInfoArtist = metadata.artist;
	        this.outer.trackInfoAlbum = metadata.album;
	        this.outer.trackInfoYear = metadata.year;
        } else
        {
	    	this.outer.trackInfoArtist = "";
	        this.outer.trackInfoAlbum = "";
	        this.outer.trackInfoYear = "";
        
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Radio207343.resetTrackInfoScroll(this.outer);

        // Set before clearTrackInfoItem and showDialog(2), matching the order in Radio207343_AssetErrorTrackInfoRunnable.
        this.outer.showingTrackInfo = true;
        Radio207343.clearTrackInfoItem(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info","MediaMetadata");
    }
}
