/*
 * Bound to one activity and one audio item. onResult passes the stream metadata, together with
 * that item, to the static showStreamInfo, so the result is shown for the item the lookup was
 * started for.
 */
package com.mivorio.dev130378.app151528;

final class Radio117431_StreamInfoListener
    implements StreamInfoTask.ResultListener
{
    final Radio117431 owner;
    final AudioItem item;

    Radio117431_StreamInfoListener(Radio117431 radio117431, AudioItem audioitem)
    {
        owner = radio117431;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Radio117431.showStreamInfo(owner, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
