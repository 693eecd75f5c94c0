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
    	// Same result as Radio207343_MetadataTrackInfoListener with null metadata, except access$5400 runs before the
    	// fields are filled. The analytics label marks this path as an error.
    	Radio207343	radio = this.outer;
    	radio.removeDialog(3);
    	Radio207343.access$5200(this.outer);
    	Radio207343.access$5400(this.outer);
    	
	    this.outer.trackInfoTitle = this.item.title;
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoYear = "";
	    this.outer.trackInfoShoutcast = "";
	    this.outer.trackInfoDescription  = this.item.description;
	    
	    Radio207343.access$5000(this.outer);
	    this.outer.showingTrackInfo = true;
	    this.outer.showDialog(2);
	    Analytics.trackEvent("Radio","Show Track Info","Error (AssetFileDescriptor)");

    }
}
