package com.mivorio.dev130378.app151528;

/**
 * Forwards stream info results for one audio item to its owner.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio241603 owner;
    final AudioItem audioItem;

    TrackInfoResultListener(Radio241603 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onResult(MediaResult result) {
        owner.handleStreamInfo(audioItem, result);
    }

    /**
     * Only codes -3 and -1 keep the returned html in owner.lastBadHtml; every other code is
     * ignored.
     */
    @Override
    public final void onError(String html, int message) {
        switch (message) {
            default:
                break;

            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
