/*
 * Receives the outcome of a stream info lookup for one item: a result goes to radio.showTrackInfo,
 * while error codes -1 and -3 keep the received text in radio.lastBadHtml and other codes are
 * ignored.
 */
package com.mivorio.dev130378.app151528;

final class Radio167301_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio167301 radio;
    final AudioItem item;
    Radio167301_StreamInfoListener(final Radio167301 anEnclosingInstance, AudioItem item) {
        radio = anEnclosingInstance;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        }
        radio.lastBadHtml = s;
    }
}
