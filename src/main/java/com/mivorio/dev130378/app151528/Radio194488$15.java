package com.mivorio.dev130378.app151528;

/**
 * Passes a result for one item to the radio screen. Errors only record the reason and show
 * nothing.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

        private final Radio194488 radio;
        private final AudioItem item;

        TrackInfoResultListener(Radio194488 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(MediaResult result)
        {
            radio.showTrackInfo(item, result);
        }


        @Override
        public final void onError(String reason, int code)
        {
            // Only codes -3 and -1 keep the reason.
	        if (code == -3 || code == -1)
		            radio.lastBadTrackInfoHtml = reason;
        }
    }
