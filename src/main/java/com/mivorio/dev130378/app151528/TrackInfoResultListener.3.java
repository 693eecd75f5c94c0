package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener
implements StreamMetadataDownloader.DownloadListener2 {
    final Radio136562 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio136562 radio136562, AudioItem audioItem) {
        this.owner = radio136562;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata) {
        this.owner.showStreamTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in owner.lastBadInfoHtml. Other errors
        // are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadInfoHtml = html;
        }
    }
}
