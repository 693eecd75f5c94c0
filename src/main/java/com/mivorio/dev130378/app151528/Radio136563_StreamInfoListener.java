package com.mivorio.dev130378.app151528;

/** Shows the track info for a result, and keeps the stream url when the
 status is -3 or -1.
 */
final class Radio136563_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio136563 radio;
    final AudioItem item;

    Radio136563_StreamInfoListener(final Radio136563 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata audioItem) {
        radio.showTrackInfo(item, audioItem);
    }

    @Override
    public final void onError(final String resultString,
            final int resultStatus) {
        // Only these two status codes keep the stream url in lastBadHtml. Every other status is
        // ignored.
        if (resultStatus == -3 ||
                resultStatus == -1) {
            radio.lastBadHtml = resultString;
        }
    }
}
