/*
 * Sends a stream info lookup for one item back to its Radio194483: results go to showTrackInfo,
 * and the text from error -1 or -3 is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio194483_StreamInfoListener
implements StreamInfoTask.ResultListener
{
    final Radio194483 radio;
    final AudioItem item;

    Radio194483_StreamInfoListener(Radio194483 discover, AudioItem audioitem)
    {
        radio = discover;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata mediaresult)
    {
        radio.showTrackInfo(item, mediaresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the received text
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
