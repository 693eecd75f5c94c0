package com.mivorio.dev130378.app151528;

final class Radio194486_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio194486 this_;
    final AudioItem val$activeItem;

    Radio194486_StreamInfoListener(Radio194486 this_, AudioItem audioItem) {
        this.this_ = this_;
        this.val$activeItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        this.this_.showTrackInfo(this.val$activeItem, result);
    }

    @Override
    public final void onError(String badHtml, int httpStatus) {
        // Only error codes -3 and -1 keep the returned HTML; every other error is ignored.
        if (httpStatus == -3 || httpStatus == -1) {
            this.this_.lastBadHtml = badHtml;
        }
    }
}
