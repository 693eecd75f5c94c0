/*
 * Loads an item's tags into Radio71107's track-info fields and opens dialog 2, after removing
 * dialog 3 and clearing trackInfoTask. Title and description come from the item, and shoutcast is
 * always blank.
 */
package com.mivorio.dev130378.app151528;

final class Radio71107_MetadataTrackInfoListener implements MetadataListener {
    final AudioItem item;
    final Radio71107 owner;

    Radio71107_MetadataTrackInfoListener(Radio71107 radio71107, AudioItem item) {
        this.owner = radio71107;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata yields empty artist, album and year, so a previous track's tags are
        // overwritten.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are set before the dialog opens, so the dialog shows this item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // pendingItem is released only once the fields are filled and showingTrackInfo is set.
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
