/*
 * Fills Radio136565's track info fields from the AudioItem and the loaded MediaMetadata, then
 * opens dialog 2 and logs the MediaMetadata event. The static helpers clearTrackInfoTask,
 * resetTrackInfoScroll and clearTrackInfoItem are called in that order around the field writes.
 */
package com.mivorio.dev130378.app151528;

final class Radio136565_MetadataTrackInfoListener implements MetadataListener {
    final Radio136565 owner;
    final AudioItem item;

    Radio136565_MetadataTrackInfoListener(Radio136565 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        owner.removeDialog(3);
        Radio136565.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings instead of null.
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
        owner.trackInfoDescription = item.description;
        Radio136565.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // clearTrackInfoItem comes after showingTrackInfo is set and before dialog 2 opens.
        Radio136565.clearTrackInfoItem(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
