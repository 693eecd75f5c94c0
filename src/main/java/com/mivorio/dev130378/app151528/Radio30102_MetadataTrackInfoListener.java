/*
 * Copies loaded MediaMetadata with the item's title and description into Radio30102's track-info
 * fields, clears trackInfoTask, resets scroll to 0, marks track info as showing, clears
 * pendingTrackItem and swaps dialog 3 for dialog 2. Every field is written before showDialog(2) is
 * called.
 */
package com.mivorio.dev130378.app151528;

final class Radio30102_MetadataTrackInfoListener implements MetadataListener {
    final Radio30102 outer;
    final AudioItem item;

    Radio30102_MetadataTrackInfoListener(Radio30102 radio30102, AudioItem item) {
        this.outer = radio30102;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year instead of keeping the previous track's
        // values.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
