/*
 * Receives a StreamInfoTask's outcome for one item: a result goes with the captured item to
 * Radio30102.showTrackInfo, and an error may store its html in lastInvalidHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio30102_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio30102 outer;
    final AudioItem item;

    Radio30102_StreamInfoListener(Radio30102 radio30102, AudioItem item) {
        this.outer = radio30102;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        // Passing the captured item ties the result to the requested track.
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned html; every other code is dropped with no effect.
        switch (code) {
            case -1:
            case -3:
                this.outer.lastInvalidHtml = html;
                break;
            default:
                break;
        }
    }
}
