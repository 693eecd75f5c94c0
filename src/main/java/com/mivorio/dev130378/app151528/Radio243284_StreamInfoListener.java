/*
 * Sends a stream-info result for the fixed item to Radio243284.showTrackInfo; an error stores its
 * string in lastBadTrackInfoHtml only for status -3 or -1.
 */
package com.mivorio.dev130378.app151528;

    /** Anonymous inner class for handling response from requesting stream info. */
    final class Radio243284_StreamInfoListener implements StreamInfoTask.ResultListener {
        private final Radio243284 radio;
        private final AudioItem item;
		Radio243284_StreamInfoListener(Radio243284 radio,
				AudioItem audioItem) {
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void onResult(final StreamMetadata result) {
            radio.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String lastBadTrackInfo, int statusCode) {
			// Example: status -1 stores the string, while status -2 matches no case and changes
			// nothing.
			switch (statusCode) {
            case -3:
            case -1:
            	radio.lastBadTrackInfoHtml = lastBadTrackInfo;
                break;
			}
		}
    }
