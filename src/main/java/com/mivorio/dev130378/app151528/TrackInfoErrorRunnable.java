/*
 * Opens the track-info dialog with only the item's title and description after metadata could not
 * be read. Artist, album, year and shoutcast fields are blanked, dialog 3 removed, task and
 * pending track cleared, scroll reset, dialog 2 shown, and an analytics error event logged.
 */
package com.mivorio.dev130378.app151528;

final class TrackInfoErrorRunnable implements Runnable {

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoErrorRunnable(Radio107141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio107141 radio;
    final AudioItem item;
}
