package com.mivorio.dev130378.app151528;

/**
 * Fallback on error: the dialog shows only the item's title and description. Unlike the metadata
 * callback, it prepares the dialog before filling the fields.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio194477 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio194477 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        Radio194477 radio = this.outer;
        radio.removeDialog(3);
        Radio194477.resetTrackInfo(radio);
        Radio194477.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio194477.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
