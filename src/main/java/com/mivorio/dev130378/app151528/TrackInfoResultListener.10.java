package com.mivorio.dev130378.app151528;

/**
 * Forwards stream info results for one AudioItem to its Radio71108 owner.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio71108 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio71108 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override public final void onResult(final StreamMetadata metadata) {
        owner.updateTrackInfoDialog(item, metadata);
    }

    @Override public final void onError(final String html, final int infoError) {
        // Only these two error codes keep the returned HTML. Other errors are ignored.
        if ((infoError == -3) ||
                (infoError == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
