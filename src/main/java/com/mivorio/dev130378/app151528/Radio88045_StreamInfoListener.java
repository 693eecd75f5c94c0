/*
 * Receives a stream info task's outcome for one item and passes a result, with that item, to
 * Radio88045.showStreamInfo.
 */
package com.mivorio.dev130378.app151528;

final class Radio88045_StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    Radio88045_StreamInfoListener(Radio88045 radio88045, AudioItem audioitem)
    {
        radio = radio88045;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata mediaresult)
    {
        Radio88045.showStreamInfo(radio, item, mediaresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text s as lastBadHtml. Every other code is dropped.
        switch (i)
        {
        // The default branch returns first, so the code after the switch is reached only from
        // cases -3 and -1.
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        radio.lastBadHtml = s;
    }

    final Radio88045 radio;
    final AudioItem item;
}
