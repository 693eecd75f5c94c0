/*
 * Forwards a stream info result, with the item captured at construction, to the owner's
 * showTrackInfo; errors open nothing.
 */
package com.mivorio.dev130378.app151528;

///////////////
//
// Receive stream metadata for the selected item.
//
///////////////
final class Radio13322_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio13322 radio;
    final AudioItem item;

    Radio13322_StreamInfoListener(Radio13322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata track1)
    {
        radio.showTrackInfo(item, track1);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only codes -3 and -1 store the string in lastBadHtml; any other code leaves it as it
        // was.
        if (error == -3 || error == -1)
            radio.lastBadHtml = url;
    }
}
