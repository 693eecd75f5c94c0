/*
 * Forwards a stream info result, with the item captured at construction, to the owner's
 * showStreamInfo; an error only records its string.
 */
package com.mivorio.dev130378.app151528;

final class Radio114874_StreamInfoListener implements StreamInfoTask.ResultListener {
	Radio114874_StreamInfoListener(Radio114874 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	 final Radio114874 owner;
	  final AudioItem item;
	@Override
	public final void onResult(StreamMetadata result) {
		Radio114874.showStreamInfo(owner, item, result);
	}

	@Override
	public final void onError(String streamurl, int err) {
		// Only codes -1 and -3 store the string in lastBadHtml; any other code leaves it
		// unchanged.
		if ((err == -3) || (err == -1)) owner.lastBadHtml = streamurl;
	}

}
