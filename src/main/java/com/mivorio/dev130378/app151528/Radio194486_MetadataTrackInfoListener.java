/*
 * Listener that startTagInfo receives for a non-stream item. Once tags load, it copies them,
 * together with the item's title and description, into the owner's track info fields. It then
 * shows dialog 2 scrolled to its top.
 */
package com.mivorio.dev130378.app151528;

final class Radio194486_MetadataTrackInfoListener implements MetadataListener {
    final Radio194486 owner;
    final AudioItem activeItem;

    Radio194486_MetadataTrackInfoListener(Radio194486 owner, AudioItem audioItem) {
        this.owner = owner;
        this.activeItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        // Dialog 3 is removed and the info task dropped before the fields are filled in; dialog 2
        // is shown at the end.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        Radio194486 activity = this.owner;
        AudioItem audioItem = this.activeItem;
        activity.trackInfoTitle = audioItem.title;
        // Null metadata blanks artist, album and year instead of reading fields through a null
        // reference.
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = audioItem.description;
        this.owner.refreshTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field and showingTrackInfo are set, just before
        // dialog 2 is requested.
        this.owner.dismissTrackInfoLoading();
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
