/*
 * Passes a stream-info result to Radio234270.showTrackInfo; on error, only codes -3 and -1 store
 * the response body in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio234270_StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio234270 radio;
	final AudioItem currentItem;
	
	Radio234270_StreamInfoListener(Radio234270 r, AudioItem c) { radio = r; currentItem = c; }
	
	@Override
	public final void onResult(StreamMetadata data) { radio.showTrackInfo(currentItem, data); }
	
	@Override
	public final void onError(String responseBody, int code) {
		if (code != -3 && code != -1)
			return;
		radio.lastBadHtml = responseBody;
	}

}
