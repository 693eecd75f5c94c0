package com.mivorio.dev130378.app151528;

/**
 * Null metadata clears artist, album and year so that values from an earlier track are not shown.
 */
final class TrackMetadataListener implements TrackMetadataCallback {

        private final Radio194488 radio;
        private final AudioItem item;

        TrackMetadataListener(Radio194488 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

		@Override
		public final void onTrackMetadata(TrackMetadata metadata) {
        	radio.removeDialog(3);

            radio.clearTrackInfoCancelListener();
            radio.trackInfoTitle = item.title;
            if (null != metadata)
            {
            	radio.trackInfoArtist = metadata.artist;
            	radio.trackInfoAlbum = metadata.album;
            	radio.trackInfoYear = metadata.year;
            }
            else
            {
            	radio.trackInfoArtist = "";
            	radio.trackInfoAlbum = "";
            	radio.trackInfoYear = "";
            }
			// Shoutcast text is always cleared and any Shoutcast lookup is cancelled, so only this
			// item's metadata is shown.
			radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.setTrackInfoFieldVisibility();
            radio.showingTrackInfo = true;
            radio.cancelShoutcastInfo();
            radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}
    }
