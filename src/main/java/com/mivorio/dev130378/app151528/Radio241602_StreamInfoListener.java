/*
 * Handles a live-stream lookup started by Radio241602.startTrackInfo: results go to
 * showStreamInfo, and codes -3 or -1 save the error string in lastBadTrackInfoHtml, which
 * startTrackInfo passes to the next startStreamInfo call.
 */
package com.mivorio.dev130378.app151528;

final class Radio241602_StreamInfoListener
    implements com.mivorio.dev130378.app151528.StreamInfoTask.ResultListener
{

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Radio241602.showStreamInfo(radio, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            radio.lastBadTrackInfoHtml = s;
        }
    }

    final Radio241602 radio;
    final AudioItem item;

    Radio241602_StreamInfoListener(Radio241602 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
