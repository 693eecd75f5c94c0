/*
 * Routes one item's stream info result to the Radio76559 page's showTrackInfo, and keeps the error
 * string for codes -3 and -1 in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio76559_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio76559 radio;
	final AudioItem item;

	Radio76559_StreamInfoListener(Radio76559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
		return;
	}

	@Override
	public final void onError(String str, int errorCode) {
		// Other codes are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = str;
	}
}
