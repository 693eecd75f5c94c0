/*
 * Receives the outcome of a stream-info lookup for the one AudioItem it was built with, passing a
 * result on to the owner or keeping error HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio194486_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio194486 owner;
    final AudioItem activeItem;

    Radio194486_StreamInfoListener(Radio194486 owner, AudioItem audioItem) {
        this.owner = owner;
        this.activeItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // The item fixed at construction goes with the result.
        this.owner.showTrackInfo(this.activeItem, result);
    }

    @Override
    public final void onError(String badHtml, int httpStatus) {
        // Only error codes -3 and -1 keep the returned HTML; every other error is ignored.
        if (httpStatus == -3 || httpStatus == -1) {
            this.owner.lastBadHtml = badHtml;
        }
    }
}
