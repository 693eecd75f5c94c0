/*
 * Forwards a stream lookup's result for the stored item to Radio67975.showStreamInfo.
 */
package com.mivorio.dev130378.app151528;

final class Radio67975_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio67975 radio;
    final AudioItem item;

    Radio67975_StreamInfoListener(Radio67975 radio67975, AudioItem audioItem) {
        radio = radio67975;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata mediaResult) {
        Radio67975.showStreamInfo(radio, item, mediaResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the error string in lastBadHtml; others are ignored.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
