/*
 * Passes a live stream's lookup result to Radio4952.showStreamInfo, and on codes -3 and -1 keeps
 * the error string in streamInfoError, which startTrackInfo hands to later lookups.
 */
package com.mivorio.dev130378.app151528;

final class Radio4952_StreamInfoListener
        implements StreamInfoTask.ResultListener
{
    final Radio4952 owner;
    final AudioItem audioItem;

    Radio4952_StreamInfoListener(Radio4952 owner, AudioItem paramAudioItem)
    {
        this.owner = owner;
        this.audioItem = paramAudioItem;
    }
    @Override
    public final void onResult(StreamMetadata paramMediaResult)
    {
        Radio4952.showStreamInfo(this.owner, this.audioItem, paramMediaResult);
    }
    @Override
    public final void onError(String paramString, int paramInt)
    {
        // -3 falls through into -1, so both codes end with the string stored; other codes change
        // nothing.
        switch(paramInt)
        {
            case -3:
            	this.owner.streamInfoError = paramString;
            case -1:
            	this.owner.streamInfoError = paramString;
            default:
            	break;
        }
    }
}
