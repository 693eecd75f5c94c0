/*
 * Shows Radio167301's track info from the AudioItem alone after an AssetFileDescriptor error. It
 * nulls infoTask and pendingItem, copies the title and description, blanks the four other fields,
 * resets trackInfoScrollY to 0, opens dialog 2 and logs the error event.
 */
package com.mivorio.dev130378.app151528;

final class Radio167301_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio167301 radio;
    final AudioItem item;

    Radio167301_AssetErrorTrackInfoRunnable(final Radio167301 anEnclosingInstance, AudioItem item) {
        radio = anEnclosingInstance;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        // The chained assignment gives artist, album, year and shoutcast the same empty string.
        radio.trackArtist =
        radio.trackAlbum =
        radio.trackYear =
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
