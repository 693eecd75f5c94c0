/*
 * Forwards a stream info result, with the item captured at construction, to the owner's
 * showTrackInfo; an error opens nothing.
 */
package com.mivorio.dev130378.app151528;

final class Radio125053_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio125053 radio;
    final AudioItem item;
    
    Radio125053_StreamInfoListener(Radio125053 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(StreamMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int param) {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes leave it unchanged.
        if (param == -3 || param == -1) {
            this.radio.lastBadHtml = message;
        }
    }
}
