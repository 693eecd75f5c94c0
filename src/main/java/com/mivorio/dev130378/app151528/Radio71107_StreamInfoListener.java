/*
 * Forwards a stream lookup's result for the stored item to Radio71107.showTrackInfo.
 */
package com.mivorio.dev130378.app151528;

final class Radio71107_StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio71107 owner;

    Radio71107_StreamInfoListener(Radio71107 radio71107, AudioItem item) {
        this.owner = radio71107;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata data) {
        this.owner.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Case -1 is empty and falls through to -3, so both codes store the string in lastBadHtml;
        // any other code matches no label and does nothing.
        switch (errorCode) {
            case -1: {
                // fall through
            }
            case -3: {
                this.owner.lastBadHtml = html;
            }
        }
    }
}
