package com.mivorio.dev130378.app151528;

final class TrackInfoErrorRunnable implements Runnable {

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        AnalyticsHelper.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoErrorRunnable(Radio107141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio107141 radio;
    final AudioItem item;
}
