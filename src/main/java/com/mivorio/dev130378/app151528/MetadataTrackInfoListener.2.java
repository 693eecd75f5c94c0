package com.mivorio.dev130378.app151528;

final class MetadataTrackInfoListener implements MetadataListener {

    final Radio241603 owner;
    final AudioItem audioItem;

    MetadataTrackInfoListener(Radio241603 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(MediaMetadata metadata) {
        // Dialog 3 is removed and the pending request stopped before the fields are filled; dialog
        // 2 is shown at the end.
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();

        owner.trackInfoTitle = audioItem.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        // Set before the menu is invalidated, so the rebuilt menu sees that track info is showing.
        owner.showingTrackInfo = true;

        owner.invalidateOptionsMenuCompat();

        owner.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
