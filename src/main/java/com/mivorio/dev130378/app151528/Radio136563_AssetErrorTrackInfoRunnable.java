/*
 * Runs after an AssetFileDescriptor error on Radio136563. Its helpers null infoTask and
 * pendingItem, the item's title and description are written with empty tag fields, and
 * prepareTrackInfo sets trackInfoScrollY to 0. Only then are showingTrackInfo and dialog 2 set.
 */
package com.mivorio.dev130378.app151528;

// shows the track info from the audio item alone
final class Radio136563_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio136563 radio;
    final AudioItem item;

    Radio136563_AssetErrorTrackInfoRunnable(final Radio136563 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // clearTrackInfo nulls infoTask and updateTrackInfoView nulls pendingItem, so both are
        // cleared before any field is written.
        radio.clearTrackInfo();

        radio.updateTrackInfoView();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // prepareTrackInfo only sets trackInfoScrollY to 0.
        radio.prepareTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
