/*
 * Forwards a stream-info result to Radio135148.showStreamInfo with this listener's AudioItem. It
 * keeps the error text in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev130378.app151528;

final class Radio135148_StreamInfoListener
		implements StreamInfoTask.ResultListener
{

	final Radio135148 radio;
	final AudioItem item;

	Radio135148_StreamInfoListener(Radio135148 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata mediaresult)
	{
		Radio135148.showStreamInfo(radio, item, mediaresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other code returns without touching lastBadHtml.
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
