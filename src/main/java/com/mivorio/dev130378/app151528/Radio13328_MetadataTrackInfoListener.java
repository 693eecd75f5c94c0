/*
 * Callback for a metadata load that copies the item's title and description and the loaded artist,
 * album and year into the owner's fields, clears currentTask and pendingTrackInfoItem, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio13328_MetadataTrackInfoListener implements MetadataListener {

    final /* synthetic */ Radio13328 radio;
    final /* synthetic */ AudioItem item;
    
    Radio13328_MetadataTrackInfoListener(final Radio13328 radio, final AudioItem item) {
        super();
        this.radio = radio;this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata){
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty.
        if(metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is nulled only after the fields are filled, just before the dialog
        // opens.
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
