package com.mivorio.dev130378.app151528;

/**
 * Hands loaded stream metadata to the radio and records the HTML returned with some load errors.
 */
final class Radio84298$15 implements MetadataFactory.ResultListener {
    final Radio84298 radio;
    final AudioItem item;

    Radio84298$15(Radio84298 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.radio.handleMetadata(this.item, metadata);
    }

    @Override
    public final void onLoadError(String html, int code) {
        switch (code) {
            // Code -3 stores the HTML and then falls through to return. Code -1 also stores it; -2
            // and other codes store nothing.
            case -3:
                this.radio.lastBadHtml = html;
            case -2:
                return;
            case -1:
                this.radio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
