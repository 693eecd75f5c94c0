/*
 * Fallback for a Radio89956 page when an item's track info could not be read from its asset: it
 * removes dialog 3, nulls pendingTask and pendingItem, fills only title and description, and shows
 * dialog 2 from the top.
 */
package com.mivorio.dev130378.app151528;

final class Radio89956_AssetErrorTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio89956 radio;

    Radio89956_AssetErrorTrackInfoRunnable(Radio89956 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // The other fields are emptied so values left from an earlier item do not show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
