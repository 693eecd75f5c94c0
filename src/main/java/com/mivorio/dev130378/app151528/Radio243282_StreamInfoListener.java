package com.mivorio.dev130378.app151528;

/**
 * Receives stream info for one audio item.
 */
final class Radio243282_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio243282 this$0;
    final AudioItem val$item;

    Radio243282_StreamInfoListener(final Radio243282 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadTrackHtml, final int n) {
        // Only error codes -3 and -1 keep the stream's url in lastBadTrackHtml; other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadTrackHtml = lastBadTrackHtml;
        }
    }
}
