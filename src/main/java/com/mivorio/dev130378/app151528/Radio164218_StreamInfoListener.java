/*
 * Listener for one Radio164218 item. A stream result goes to radio.showTrackInfo together with the
 * item. An error body is stored in lastBadHtml only for the two statuses tested below.
 */
package com.mivorio.dev130378.app151528;

final class Radio164218_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio164218 radio;
	final AudioItem item;

	Radio164218_StreamInfoListener(final Radio164218 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 keep the response body; all others drop it.
		if ((status == -3) || (status == -1))
			radio.lastBadHtml = html;
	}
}
