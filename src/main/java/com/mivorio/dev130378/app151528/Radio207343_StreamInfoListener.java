/*
 * Handles a stream-info lookup's outcome for the one AudioItem given at construction: results go
 * to Radio207343.showStreamInfo, and errors may record their url in lastBadInfoUrl.
 */
package com.mivorio.dev130378.app151528;

final class Radio207343_StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio207343 outer;
    final AudioItem item;
    
    Radio207343_StreamInfoListener(Radio207343 paramRadio207343, AudioItem paramAudioItem)
	{
	    this.outer = paramRadio207343;
	    this.item = paramAudioItem;
	}
	
    @Override
    public final void onResult(StreamMetadata stream) {
    	// The owner is passed explicitly to this static helper.
    	Radio207343.showStreamInfo(this.outer, this.item, stream);
    }

    @Override
    public final void onError(String url, int rc)
    {
    	// Only codes -3 and -1 record the URL. Other codes leave lastBadInfoUrl unchanged.
    	if (rc == -3 || rc == -1)
        {
    		this.outer.lastBadInfoUrl = url;
        }
    }
}
