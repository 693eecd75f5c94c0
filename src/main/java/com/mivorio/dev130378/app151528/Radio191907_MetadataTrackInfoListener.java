/*
 * Fills the owner's track info fields once tag metadata for one item has loaded, then swaps the
 * waiting dialog 3 for dialog 2 and records a 'MediaMetadata' event. Title and description come
 * from the item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev130378.app151528;

final class Radio191907_MetadataTrackInfoListener implements MetadataListener {
    final Radio191907 owner;
    final AudioItem item;

    Radio191907_MetadataTrackInfoListener(Radio191907 radio191907, AudioItem audioitem) {
        owner = radio191907;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata) {
        owner.removeDialog(3);
        Radio191907.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (mediametadata != null) {
            owner.trackInfoArtist = mediametadata.artist;
            owner.trackInfoAlbum = mediametadata.album;
            owner.trackInfoYear = mediametadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio191907.updateTrackInfoState(owner);
        owner.showingTrackInfo = true;
        Radio191907.prepareTrackInfoView(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
