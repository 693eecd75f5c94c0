/*
 * Fills the radio screen's track-info fields from loaded media metadata, taking the title and
 * description from the audio item itself. It then removes dialog 3, clears the pending task and
 * track, resets the scroll to the top, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app151528;

final class MetadataTrackInfoListener implements MetadataListener {

    @Override
    public void onMetadataLoaded(MediaMetadata info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year set to empty
        // strings so no values from an earlier track remain.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    MetadataTrackInfoListener(Radio107141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio107141 radio;
    final AudioItem item;
}
