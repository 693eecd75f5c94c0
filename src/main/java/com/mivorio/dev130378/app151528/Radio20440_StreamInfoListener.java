/*
 * Routes a stream-info lookup's outcome back to the owning Radio20440 for the item fixed at
 * construction.
 */
package com.mivorio.dev130378.app151528;

final class Radio20440_StreamInfoListener implements StreamInfoTask.ResultListener {

    Radio20440_StreamInfoListener(Radio20440 radio20440, AudioItem audioitem)
    {
        owner = radio20440;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String output, int code) {
        // Codes -3 and -1 store the output in lastBadHtml; any other code, such as -2, changes
        // nothing.
        switch(code) {
            case -3:
                //fall-through
            case -1:
                owner.lastBadHtml = output;
        }
    }

    final AudioItem item;
    final Radio20440 owner;
}
