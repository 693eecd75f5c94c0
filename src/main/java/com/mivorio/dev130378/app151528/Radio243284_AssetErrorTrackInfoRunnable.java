/*
 * Fills Radio243284's track-info fields on the path recorded as "Error (AssetFileDescriptor)":
 * title and description come from the item and the other fields are blank. It clears trackInfoTask
 * and pendingTrackItem before filling fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app151528;

	final class Radio243284_AssetErrorTrackInfoRunnable implements Runnable {
		private final Radio243284 radio;
		private final AudioItem item;
		Radio243284_AssetErrorTrackInfoRunnable(Radio243284 radio,
					AudioItem anonymousItem) {
			this.radio = radio;
			this.item = anonymousItem;
		}
		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
