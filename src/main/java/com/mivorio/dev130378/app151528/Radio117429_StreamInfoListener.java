/*
 * Forwards a stream info result to the owner's showTrackInfo together with the item captured at
 * construction; errors open nothing and only may record the string passed with them.
 */
package com.mivorio.dev130378.app151528;

final class Radio117429_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio117429 radio;
    final AudioItem item;

    Radio117429_StreamInfoListener(Radio117429 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // The item comes from construction, not from the result, so the dialog shows the item this
        // listener was built for.
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only the error codes -1 and -3 keep the response
        switch (errorType) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
