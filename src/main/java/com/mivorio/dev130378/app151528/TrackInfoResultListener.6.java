package com.mivorio.dev130378.app151528;

/**
 * Receives the results of a stream metadata download
 *
 */
final class TrackInfoResultListener implements StreamInfoTask.DownloadListener2 {
    final Radio234268 owner;
    private final AudioItem item;

    TrackInfoResultListener(Radio234268 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(final StreamMetadata metadata) {
        owner.showStreamTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadError(final String lastContent, final int errorCode) {
        // Only error codes -1 and -3 keep the last downloaded content on the owner. All other
        // codes are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = lastContent;
                break;
        }
    }
}
