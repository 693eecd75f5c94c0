/*
 * Forwards a stream-info result with this listener's AudioItem to Radio136565.showStreamInfo. On
 * error, it stores the returned text in lastBadHtml when the code is -3 or -1.
 */
package com.mivorio.dev130378.app151528;

final class Radio136565_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio136565 owner;
    final AudioItem item;

    Radio136565_StreamInfoListener(Radio136565 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        Radio136565.showStreamInfo(owner, item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only the response codes -3 and -1 keep the returned text
        if (responseCode != -3 && responseCode != -1) {
            // For example, code -2 returns here and leaves lastBadHtml unchanged.
            return;
        }
        owner.lastBadHtml = html;
    }
}
