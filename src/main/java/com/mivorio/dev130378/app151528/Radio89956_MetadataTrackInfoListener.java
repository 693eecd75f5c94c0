/*
 * Fills a Radio89956 page's track info from one item's loaded tags: dialog 3 is removed and
 * pendingTask cleared, title and description come from the item, artist, album and year come from
 * the metadata, and dialog 2 opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio89956_MetadataTrackInfoListener implements MetadataListener {
    final Radio89956 radio;
    final AudioItem item;

    Radio89956_MetadataTrackInfoListener(Radio89956 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        MediaMetadata meta = metadata;
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than leaving the previous item's
        // values.
        if (meta != null) {
            radio.trackInfoArtist = meta.artist;
            radio.trackInfoAlbum = meta.album;
            radio.trackInfoYear = meta.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A zero scroll makes dialog 2 start at the top.
        radio.trackInfoScrollY = 0;
        // The showing flag is set before dialog 2 is shown.
        radio.trackInfoShowing = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
