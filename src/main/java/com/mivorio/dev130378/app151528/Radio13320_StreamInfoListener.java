/*
 * Forwards a stream info result to the owner's showTrackInfo with the item captured at
 * construction; an error only may record its message.
 */
package com.mivorio.dev130378.app151528;

final class Radio13320_StreamInfoListener
implements StreamInfoTask.ResultListener
{
	final Radio13320 radio;
	final AudioItem item;
	
	Radio13320_StreamInfoListener(Radio13320 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata result)
	{
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Codes -1 and -3 store the message in lastBadHtml; -2 and every other code return with
		// nothing changed.
		switch (code)
		{
		case -2:
		default:
			return;
		case -1:
		case -3:
			radio.lastBadHtml = message;
			return;
		}
	}
}
