/*
 * Takes the title and description from the AudioItem and artist, album and year from the loaded
 * metadata. It then sets showingTrackInfo, opens dialog 2 on Radio136563 and logs the
 * MediaMetadata analytics event.
 */
package com.mivorio.dev130378.app151528;

/** Shows the track info built from the received metadata.
 */
final class Radio136563_MetadataTrackInfoListener implements MetadataListener {
    final Radio136563 radio;
    final AudioItem item;

    Radio136563_MetadataTrackInfoListener(final Radio136563 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        radio.removeDialog(3);

        // clearTrackInfo nulls infoTask as soon as the metadata arrives.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null metadata gives empty artist, album and year rather than skipping the dialog.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;

            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // prepareTrackInfo sets trackInfoScrollY to 0.
        radio.prepareTrackInfo();

        radio.showingTrackInfo = true;
        // updateTrackInfoView nulls pendingItem; here it runs after showingTrackInfo is set but
        // before dialog 2 opens.
        radio.updateTrackInfoView();
        radio.showDialog(2);
        Analytics.trackEvent("Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
