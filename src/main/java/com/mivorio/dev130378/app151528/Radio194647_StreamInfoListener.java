/*
 * Links a stream info lookup for one item to Radio194647: results go to the static showStreamInfo,
 * and error codes -1 and -3 keep the html in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio194647_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio194647 radio;
	final AudioItem item;

	Radio194647_StreamInfoListener(Radio194647 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		switch(code) {
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;
		default:
			break;
		}

	}

	@Override
	public final void onResult(StreamMetadata result) {
		Radio194647.showStreamInfo(this.radio, this.item, result);
	}
}
