/*
 * Fallback for track info when the audio asset could not be opened: it closes dialog 3, nulls
 * currentTask and pendingTrackInfoItem, and shows dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev130378.app151528;

final class Radio13328_AssetErrorTrackInfoRunnable implements Runnable {

    final /* synthetic */ Radio13328 radio;
    final /* synthetic */ AudioItem item;
    
    Radio13328_AssetErrorTrackInfoRunnable(final Radio13328 radio, final AudioItem item) {
        super();
        this.radio = radio;this.item = item;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Fields that need metadata are blanked so values from an earlier track never appear.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // All fields are set before this call, so dialog 2 shows this item's values.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
