/*
 * Forwards the outcome of a stream info lookup for the captured item to the owning activity. A
 * result goes to the static showStreamInfo, and some error codes save the server response in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio112556_StreamInfoListener implements StreamInfoTask.ResultListener {
	
	Radio112556_StreamInfoListener(Radio112556 myRadio112556, AudioItem paramAudioItem) {
		owner = myRadio112556;
		item = paramAudioItem;
	}
	
	final Radio112556 owner;
	final AudioItem item;
	
	@Override
	public final void onError(String htmlFromServer, int httpResult) {
		// Only results -1 and -3 store the server response. Any other code leaves lastBadHtml
		// unchanged.
		if ((httpResult != -3) && (httpResult != -1)) {
			return;
		}
		
		owner.lastBadHtml = htmlFromServer;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata) {
		Radio112556.showStreamInfo(owner, item, metadata);
	}
	
}
