/*
 * Runs when media metadata for one Radio167301 item has loaded. It writes the track fields onto
 * the radio and opens dialog 2. Title and description come from the item. Artist, album and year
 * come from the metadata, or are empty strings when it is null. The info task is cleared first,
 * and the pending item is cleared just before the dialog opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio167301_MetadataTrackInfoListener implements MetadataListener {
    final Radio167301 radio;
    final AudioItem item;

    Radio167301_MetadataTrackInfoListener(final Radio167301 anEnclosingInstance, AudioItem item) {
        radio = anEnclosingInstance;
        this.item = item;
    }

    /**
     * Fills the track fields before showDialog(2) so the dialog shows them.
     */
    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackTitle = item.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else {
            // The chained assignment sets all three fields to the same empty string.
            radio.trackArtist =
            radio.trackAlbum =
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Reset to 0 for each new track, so the dialog does not keep an earlier scroll offset.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2) so onPrepareDialog fills the track info views.
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
