/*
 * Fallback for track info when the audio asset failed to open: it closes dialog 3, nulls
 * trackInfoTask and pendingItem, and shows dialog 2 with just the item's title and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio125053_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio125053 radio;
    final AudioItem item;
    
    Radio125053_AssetErrorTrackInfoRunnable(Radio125053 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are emptied so a previous track's values never appear.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll is reset to 0 so the dialog opens at its top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
