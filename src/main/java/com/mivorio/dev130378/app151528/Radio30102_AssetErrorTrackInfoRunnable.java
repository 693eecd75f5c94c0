/*
 * Fills Radio30102's track info from the item alone, blanking artist, album, year and Shoutcast,
 * then opens dialog 2 and logs the error label.
 */
package com.mivorio.dev130378.app151528;

final class Radio30102_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio30102 outer;
    final AudioItem item;

    Radio30102_AssetErrorTrackInfoRunnable(Radio30102 radio30102, AudioItem item) {
        this.outer = radio30102;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // pendingTrackItem is cleared here before the fields are filled; in
        // Radio30102_MetadataTrackInfoListener it is cleared after them.
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
