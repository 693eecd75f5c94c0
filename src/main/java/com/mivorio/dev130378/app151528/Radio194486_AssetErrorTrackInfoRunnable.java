/*
 * Handed to startTagInfo as the error path for a non-stream item. It drops infoTask and
 * pendingItem, fills the track fields from the item with blank tags, resets the scroll offset to 0
 * and opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio194486_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio194486 owner;
    final AudioItem activeItem;

    Radio194486_AssetErrorTrackInfoRunnable(Radio194486 owner, AudioItem audioItem) {
        this.owner = owner;
        this.activeItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        this.owner.dismissTrackInfoLoading();
        // Title and description come from the item, since no tags were read.
        this.owner.trackInfoTitle = this.activeItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.activeItem.description;
        this.owner.refreshTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
