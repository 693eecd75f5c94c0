/*
 * Passes one item's stream info outcome to the Radio73536 page: metadata goes to showTrackInfo,
 * and error codes -3 and -1 store the error string in lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio73536_StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio73536 outer;
	final AudioItem item;

	Radio73536_StreamInfoListener(Radio73536 radio73536, AudioItem audioitem)
	{
		outer = radio73536;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other code leaves lastBadHtml unchanged.
		if (i != -3 && i != -1)
		{
			return;
		}
		outer.lastBadHtml = s;
	}
}
