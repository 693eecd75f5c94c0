/*
 * Routes one AudioItem's stream lookup back to Radio4950: a result becomes its track info, and
 * error codes -3 and -1 store the string passed with the error in lastBadTrackInfo.
 */
package com.mivorio.dev130378.app151528;

final class Radio4950_StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio4950 radio;

	final AudioItem item;

	Radio4950_StreamInfoListener (Radio4950 activity, AudioItem audioItem)
    {
		radio = activity;
		item = audioItem;
    }

	@Override
	public final void onResult(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		switch(errorCode)
		{
			case -3:
			case -1:
				this.radio.lastBadTrackInfo = url;
				break;
		}
	}
}
