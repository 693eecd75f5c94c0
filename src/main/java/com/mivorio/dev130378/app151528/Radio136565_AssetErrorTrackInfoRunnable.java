/*
 * Shows Radio136565's track info from the AudioItem alone after an AssetFileDescriptor error. It
 * calls clearTrackInfoTask and clearTrackInfoItem first, blanks the tag fields, calls
 * resetTrackInfoScroll, and then opens dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app151528;

final class Radio136565_AssetErrorTrackInfoRunnable implements Runnable {
    final Radio136565 owner;
    final AudioItem item;

    Radio136565_AssetErrorTrackInfoRunnable(Radio136565 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio136565.clearTrackInfoTask(owner);
        Radio136565.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // resetTrackInfoScroll runs after the fields are written and before showingTrackInfo is
        // set.
        Radio136565.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
