/*
 * Returns a live-stream lookup's outcome to Radio243282: a result opens track info through
 * showTrackInfo for the item fixed at construction, and an error may set lastBadTrackHtml, which
 * Radio243282.startTrackInfo passes to startStreamInfo.
 */
package com.mivorio.dev130378.app151528;

final class Radio243282_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio243282 owner;
    final AudioItem item;

    Radio243282_StreamInfoListener(final Radio243282 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadTrackHtml, final int n) {
        // Only error codes -3 and -1 keep the stream's url in lastBadTrackHtml; other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadTrackHtml = lastBadTrackHtml;
        }
    }
}
