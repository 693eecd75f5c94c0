/*
 * Copies an item's loaded tags into Radio67975's track-info fields and opens dialog 2. Title and
 * description come from the item, shoutcast is always blanked, and dialog 3 and the task are
 * cleared first.
 */
package com.mivorio.dev130378.app151528;

final class Radio67975_MetadataTrackInfoListener implements MetadataListener {
    final Radio67975 radio;
    final AudioItem item;

    Radio67975_MetadataTrackInfoListener(Radio67975 radio67975, AudioItem audioItem) {
        radio = radio67975;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata trackMetadata) {
        radio.removeDialog(3);
        Radio67975.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Without metadata the three tag fields are emptied, so nothing from a previous track
        // lingers.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio67975.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set.
        Radio67975.clearTrackInfoItem(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
