/*
 * Handles the outcome of a stream info request for one audio item: a result is passed to the radio
 * screen to display, while an error may only record its message.
 */
package com.mivorio.dev130378.app151528;

final class ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio194487 radio;
	final AudioItem item;
	
	ShowTrackInfoResultListener(Radio194487 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMsg, int streamHandle) {
		// Only error codes -3 and -1 are remembered
		switch(streamHandle) {
		case -3:
		case -1:
			// The stored value is the error message text itself; any other handle leaves
			// lastFailedUrl as it was.
			radio.lastFailedUrl = errorMsg;
			break;
		}
	}
}
