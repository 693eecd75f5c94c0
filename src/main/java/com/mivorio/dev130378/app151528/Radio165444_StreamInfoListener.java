/*
 * Forwards a stream-info result with this listener's AudioItem to Radio165444.showStreamInfo, and
 * on error keeps the text in lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev130378.app151528;

final class Radio165444_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio165444 radio;
	final AudioItem item;

	Radio165444_StreamInfoListener(final Radio165444 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final StreamMetadata smd) {
		Radio165444.showStreamInfo(this.radio, this.item, smd);
	}

	@Override
	public final void onError(final String str, final int i) {
		switch (i) {
		case -3:
		case -1:
			radio.lastBadHtml = str;
			return;
		// Any other code, such as -2, returns without changing lastBadHtml.
		default:
			return;
		}
	}
}
