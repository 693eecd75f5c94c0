/*
 * Passes a successful stream-info result for one audio item to the radio's showTrackInfo. A
 * failure with status -3 or -1 stores the error message in the radio's lastBadHtml field, and
 * other failure statuses are dropped.
 */
package com.mivorio.dev130378.app151528;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
    @Override
    public final void onResult(StreamMetadata info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Keeps the error message for status codes -3 and -1; other codes are ignored.
     */
    @Override
    public final void onError(String errMsg, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1: {
                radio.lastBadHtml = errMsg;
                return;
            }
        }
    }

    StreamInfoListener(Radio107141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio107141 radio;
    final AudioItem item;
}
