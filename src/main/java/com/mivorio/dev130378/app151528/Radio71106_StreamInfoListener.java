/*
 * Sends a stream lookup's result for the stored item to Radio71106.showTrackInfo and records some
 * failures in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio71106_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio71106 owner;
    final AudioItem item;
    
    Radio71106_StreamInfoListener(Radio71106 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onError(String err, int responseCode)
    {
        // -1 stores the string, then falls into the -2/-4 return; -3 stores it too; -2, -4 and any
        // other code leave lastBadHtml unchanged.
        switch (responseCode)
        {
            case -1:
            this.owner.lastBadHtml = err;
            case -2:
            case -4:
            return;
            case -3:
            this.owner.lastBadHtml = err;
            return;
        }
    }
    
    @Override
    public void onResult(StreamMetadata result)
    {
        this.owner.showTrackInfo(this.item, result);
    }
}
