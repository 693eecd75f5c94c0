/*
 * Routes one item's live stream info outcome to the Radio89956 page: results go to showTrackInfo,
 * and error codes -3 and -1 store the string in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio89956_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio89956 radio;
    final AudioItem item;

    Radio89956_StreamInfoListener(Radio89956 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
