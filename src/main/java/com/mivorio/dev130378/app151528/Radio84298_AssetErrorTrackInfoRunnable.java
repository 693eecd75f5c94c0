/*
 * Runs on the Radio84298 page when an item's asset cannot be opened: it removes dialog 3, closes
 * any stored descriptor, drops the task and clears the pending item, then opens dialog 2 with the
 * item's title and description alone.
 */
package com.mivorio.dev130378.app151528;

final class Radio84298_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio84298 radio;
    final AudioItem item;

    Radio84298_AssetErrorTrackInfoRunnable(Radio84298 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.closeAssetFileDescriptor();
        this.radio.refreshTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // populateTrackInfoText zeroes the scroll, so dialog 2 opens at the top.
        this.radio.populateTrackInfoText();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
