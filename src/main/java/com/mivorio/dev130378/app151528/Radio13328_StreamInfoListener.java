/*
 * Forwards a stream info result to the owner's showTrackInfo with the item captured at
 * construction; an error only may record its response string.
 */
package com.mivorio.dev130378.app151528;

final class Radio13328_StreamInfoListener implements StreamInfoTask.ResultListener {

    final /* synthetic */ Radio13328 radio;
    final /* synthetic */ AudioItem item;
    
    Radio13328_StreamInfoListener(final Radio13328 radio, final AudioItem item) {
        super();
        this.radio = radio;this.item = item;
    }

    /** Gets stream info. */
    @Override
    public final void onResult(StreamMetadata metadata){
        // Nothing is fetched here; the result and the stored item go straight to showTrackInfo.
        radio.showTrackInfo(item, metadata);
    }

    /** Handles error case. */
    @Override
    public final void onError(String response, int errorCode){
        // Codes -1 and -3 store the response in lastBadHtml and fall through into the empty
        // default; other codes do nothing.
        switch(errorCode) {
            case -1:
            case -3:
            radio.lastBadHtml = response;
            default:
        }
    }
}
