/*
 * Links a stream info lookup for one item back to its Radio191907: results go to the static
 * showTrackInfo, and error codes -1 and -3 store the received content.
 */
package com.mivorio.dev130378.app151528;

final class Radio191907_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio191907 owner;
    final AudioItem item;

    Radio191907_StreamInfoListener(Radio191907 radio191907, AudioItem audioitem) {
        owner = radio191907;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        Radio191907.showTrackInfo(owner, item, streammetadata);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Any other code leaves lastBadTrackHtml unchanged.
        switch(errorCode) {
            case -1:
            case -3:
                owner.lastBadTrackHtml = content;
                break;
        }
    }
}
