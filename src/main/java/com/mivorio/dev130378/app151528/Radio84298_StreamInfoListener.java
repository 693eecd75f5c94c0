package com.mivorio.dev130378.app151528;

/**
 * Hands loaded stream metadata to the radio and records the stream URL of some load errors.
 */
final class Radio84298_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio84298 radio;
    final AudioItem item;

    Radio84298_StreamInfoListener(Radio84298 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            // Code -3 stores the URL and then falls through to return. Code -1 also stores it; -2
            // and other codes store nothing.
            case -3:
                this.radio.lastBadHtml = url;
            case -2:
                return;
            case -1:
                this.radio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
