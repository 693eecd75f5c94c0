/*
 * Passes a stream-info result for one AudioItem on to Radio13329.showTrackInfo. On error, it
 * stores the response text in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev130378.app151528;

final class Radio13329_StreamInfoListener implements StreamInfoTask.ResultListener
{

	Radio13329_StreamInfoListener(Radio13329 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String response, int code)
	{
		// only these error codes keep the response
		if ((code != -3) && (code != -1))
		{
			return;
		}
		// Each qualifying error overwrites any earlier lastBadHtml; a code such as -2 leaves it
		// unchanged.
		this.radio.lastBadHtml = response;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		this.radio.showTrackInfo(this.item, metadata);
	}

	final AudioItem item;
	final Radio13329 radio;
}
