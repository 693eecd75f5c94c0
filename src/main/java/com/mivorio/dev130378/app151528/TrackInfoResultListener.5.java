package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showStreamInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 fall through to store the HTML on owner; any other code is ignored.
     */
    @Override
    public final void onResponse(String html, int code) {
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        owner.lastBadHtml = html;
    }
}
