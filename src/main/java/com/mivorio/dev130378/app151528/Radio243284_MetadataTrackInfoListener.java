/*
 * Copies loaded MediaMetadata and the fixed item's title and description into Radio243284's
 * track-info fields, clearing trackInfoTask first and pendingTrackItem once showingTrackInfo is
 * set. Dialog 3 is removed at the start and dialog 2 opens after every field is set.
 */
package com.mivorio.dev130378.app151528;

	final class Radio243284_MetadataTrackInfoListener implements MetadataListener {
		private final Radio243284 radio;
		private final AudioItem item;
		Radio243284_MetadataTrackInfoListener(Radio243284 radio,
					AudioItem anonymousItem) {
			this.radio = radio;
			this.item = anonymousItem;
		}
		@Override
        public final void onMetadataLoaded(final MediaMetadata mediaMetadata) {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so values from an earlier track are
            // overwritten too.
            if (mediaMetadata != null) {
                radio.trackInfoArtist = mediaMetadata.artist;
                radio.trackInfoAlbum = mediaMetadata.album;
                radio.trackInfoYear = mediaMetadata.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingTrackItem = null;
            radio.showDialog(2);
            // The label distinguishes this path from the error path in Radio243284_AssetErrorTrackInfoRunnable.
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
	}
