/*
 * Passes a stream-info result for one audio item to Radio194477.showTrackInfo, and for error codes
 * -1 and -3 stores the returned text in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;


final class PlaybackListener implements StreamInfoTask.ResultListener {
    final Radio194477 outer;
    final AudioItem item;

    PlaybackListener(Radio194477 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult( StreamMetadata streamMetadata) {
        Radio194477.showTrackInfo( this.outer, this.item, streamMetadata );
    }
    /**
     * Any other error code is ignored, and lastBadHtml keeps its earlier value.
     */
    @Override
    public final void onError( String htmlString, int errorCode ) {
        // the returned text is kept only for these two error codes
        if(
               errorCode == -3
            || errorCode == -1
        ) { this.outer.lastBadHtml = htmlString; }
    }
}
