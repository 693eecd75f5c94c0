/*
 * Error-path track info for Radio71107. It clears trackInfoTask and pendingItem, fills the dialog
 * with only the item's title and description, and empties artist, album, year and shoutcast so
 * older values cannot show. It then resets trackInfoScrollY to 0 and opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio71107_AssetErrorTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio71107 owner;

    Radio71107_AssetErrorTrackInfoRunnable(Radio71107 radio71107, AudioItem item) {
        this.owner = radio71107;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
