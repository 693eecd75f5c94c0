/*
 * Radio243282.startTrackInfo hands this to startTagInfo as the error runnable for items that are
 * not live streams. It closes dialog 3, clears infoTask and pendingItem, shows only the item's
 * title and description with the scroll reset to zero, then opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio243282_AssetErrorTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio243282 owner;

    Radio243282_AssetErrorTrackInfoRunnable(final Radio243282 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfo();
        // Here savePrefsShowingTrackInfo clears the pending item before the fields are filled. In
        // Radio243282_MetadataTrackInfoListener it runs after them.
        this.owner.savePrefsShowingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadImageFromUrl();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
