/*
 * Sends a stream lookup's result for the stored item to Radio5572.showStreamInfo.
 */
package com.mivorio.dev130378.app151528;

final class Radio5572_StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Radio5572 owner;

	Radio5572_StreamInfoListener(Radio5572 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result)
	{
		Radio5572.showStreamInfo(this.owner, this.item, result);
	}

	@Override
	public final void onError(String msg, int code)
	{
		// Codes other than -1 and -3 return early, so only those two overwrite lastBadHtml.
		if (code != -1 && code != -3) {
			return;
		}
		this.owner.lastBadHtml = msg;
	}
}
