/*
 * Callback for a metadata load that sets the owner's track info fields directly from the item and
 * the loaded metadata, clears infoTask and trackInfoItem, and opens dialog 2 after closing dialog
 * 3.
 */
package com.mivorio.dev130378.app151528;

final class Radio117429_MetadataTrackInfoListener implements MetadataListener {
    final Radio117429 radio;
    final AudioItem item;

    Radio117429_MetadataTrackInfoListener(Radio117429 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result is not an error here: the dialog still opens, with empty artist, album and
        // year.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is nulled only after all fields and the scroll are set, right before
        // showDialog(2).
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
