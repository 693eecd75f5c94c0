package com.mivorio.dev130378.app151528;

/**
 * Fallback when track info can't be read. Every field is reset so nothing from an earlier track
 * remains, and dialog 2 still opens.
 */
final class TrackInfoErrorRunnable implements Runnable {

        private final Radio194488 radio;
        private final AudioItem item;

		TrackInfoErrorRunnable(Radio194488 radio, AudioItem item)
		{
		    this.radio = radio;
		    this.item = item;
		}


    	@Override
    	public final void run() {
	    	// Show the item's own title and description without further info.
	    	radio.removeDialog(3);
        	radio.clearTrackInfoCancelListener();
            radio.cancelShoutcastInfo();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.setTrackInfoFieldVisibility();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
