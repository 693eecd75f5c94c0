/*
 * Fills Radio194477's track-info fields from one audio item and its loaded metadata, refreshes the
 * track-info views, removes dialog 3 and shows dialog 2, then records an analytics event.
 */
package com.mivorio.dev130378.app151528;

import com.mivorio.dev130378.app151528.MetadataListener;
import com.mivorio.dev130378.app151528.MediaMetadata;

final class TrackInfoLoadedCallback implements MetadataListener {
    final Radio194477 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio194477 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata meta) {
        Radio194477 radio = this.outer;
        radio.removeDialog(3);
        Radio194477.resetTrackInfo(radio);
        // Title and description always come from the item. Artist, album and year come from the
        // metadata, or become empty strings when it is null.
        radio.trackInfoTitle = this.item.title;
        if (null == meta) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = meta.artist;
            radio.trackInfoAlbum = meta.album;
            radio.trackInfoYear = meta.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio194477.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio194477.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
