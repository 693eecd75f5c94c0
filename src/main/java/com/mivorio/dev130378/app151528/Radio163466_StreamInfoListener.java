/*
 * Receives the result of a live stream lookup for one item. A result goes to
 * Radio163466.showTrackInfo together with that item. An error only stores its URL in
 * radio.lastInvalidHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio163466_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio163466 radio;

	final AudioItem audioItem;

	Radio163466_StreamInfoListener(Radio163466 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;

	}

	@Override
	public final void onResult(StreamMetadata result) {
		Radio163466.showTrackInfo(radio, audioItem, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL. All other codes are ignored.
		if (errorCode != -3) {
			if (errorCode != -1)
				return;
		}
		// Each qualifying error overwrites the URL stored by the previous one.
		radio.lastInvalidHtml = url;
	}

}
