/*
 * Passes stream metadata for its one AudioItem on to the owner's showTrackInfo; on errors it may
 * store the supplied text in the owner's lastBadHtml.
 */
package com.mivorio.dev130378.app151528;

final class Radio194648_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio194648 owner;
	final AudioItem item;
	
	Radio194648_StreamInfoListener(Radio194648 A, AudioItem B) {
		this.owner = A;
		this.item = B;
    }

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		// The item fixed at construction is shown.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String logText, int errorCode)
	{
		switch (errorCode)
		{
			// Codes -3 and -1 both keep logText in lastBadHtml. Any other code is ignored.
			case -3:
				owner.lastBadHtml = logText;
				break;
			case -1:
				owner.lastBadHtml = logText;
				break;
		}
	}

}
