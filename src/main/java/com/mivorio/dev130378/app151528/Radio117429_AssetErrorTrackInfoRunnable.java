/*
 * Fallback for track info when the audio asset could not be opened: it closes dialog 3, nulls
 * infoTask and trackInfoItem, and shows dialog 2 with just the item's title and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio117429_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio117429 radio;
    final AudioItem item;

    Radio117429_AssetErrorTrackInfoRunnable(Radio117429 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Blanking these fields stops artist, album, year or shoutcast text from an earlier track
        // leaking into this dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll goes back to 0 so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
