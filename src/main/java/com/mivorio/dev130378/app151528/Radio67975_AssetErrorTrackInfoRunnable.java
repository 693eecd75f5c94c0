/*
 * Error-path track info for Radio67975: when an item's tags cannot be read, the dialog opens with
 * only the item's title and description, and year, album, artist and shoutcast are set empty.
 */
package com.mivorio.dev130378.app151528;

final class Radio67975_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio67975 radio;
    final AudioItem item;

    Radio67975_AssetErrorTrackInfoRunnable(Radio67975 radio67975, AudioItem audioItem) {
        radio = radio67975;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio67975.clearTrackInfoTask(radio);
        // The task and the pending item are both cleared before any field is written.
        Radio67975.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio67975.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
