package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener implements MediaResultFetcher.ResultListener
{
	final Radio113817 owner;
	
	final AudioItem item;
	
	TrackInfoResultListener( Radio113817 ownerArg, AudioItem itemArg )
	{
		owner = ownerArg;
		item = itemArg;
	}
	
    @Override
	public final void onResult(MediaResult mediaResult)
    {
    	owner.showTrackInfo(item, mediaResult);
	}
    
    @Override
    public final void onError( String html, int errorReason )
    {
    	// Only reasons -3 and -1 keep the returned HTML on the owner. Other errors are dropped
    	// without effect.
    	if (errorReason == -3
    			|| errorReason == -1)
    	{
    		owner.lastBadHtml = html;
    	}
	}
}
