/*
 * Callback for a metadata load that copies the item's title and description and the loaded artist,
 * album and year into the owner's fields, then closes dialog 3, opens dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app151528;

final class Radio125053_MetadataTrackInfoListener implements MetadataListener {
    final Radio125053 radio;
    final AudioItem item;
    
    Radio125053_MetadataTrackInfoListener(Radio125053 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing empty artist, album and year.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on every metadata path, whatever the result holds.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Fields are set before dialog 2 opens, so it shows them.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // pendingItem is nulled after the fields are filled, unlike the asset error path, which
        // nulls it first.
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
