package com.mivorio.dev130378.app151528;

final class Radio207343_AssetErrorTrackInfoRunnable
	implements Runnable
{
	final Radio207343 outer;
    final AudioItem item;
    
    Radio207343_AssetErrorTrackInfoRunnable(Radio207343 radio207343, AudioItem audioItem)
    {
	    this.outer = radio207343;
	    this.item = audioItem;
    }
    
    @Override
    public final void run()
    {
    	// Same result as Radio207343_MetadataTrackInfoListener with null metadata, except clearTrackInfoItem runs before the
    	// fields are filled. The analytics label marks this path as an error.
    	Radio207343	radio = this.outer;
    	radio.removeDialog(3);
    	Radio207343.clearTrackInfoTask(this.outer);
    	Radio207343.clearTrackInfoItem(this.outer);
    	
	    this.outer.trackInfoTitle = this.item.title;
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoYear = "";
	    this.outer.trackInfoShoutcast = "";
	    this.outer.trackInfoDescription  = this.item.description;
	    
	    Radio207343.resetTrackInfoScroll(this.outer);
	    this.outer.showingTrackInfo = true;
	    this.outer.showDialog(2);
	    Analytics.trackEvent("Radio","Show Track Info","Error (AssetFileDescriptor)");

    }
}
