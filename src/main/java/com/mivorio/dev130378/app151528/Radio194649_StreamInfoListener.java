/*
 * Passes a stream info result for one item to owner.showTrackInfo. For error code -3 or -1 the
 * response text is saved as lastBadHtml, and other codes change nothing.
 */
package com.mivorio.dev130378.app151528;

final class Radio194649_StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio194649 owner;
	final AudioItem item;

	Radio194649_StreamInfoListener(Radio194649 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = response;
			return;
		}
	}
}
