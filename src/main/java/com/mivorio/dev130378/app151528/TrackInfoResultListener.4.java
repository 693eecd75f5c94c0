package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener
implements StreamInfoTask.ResultListener
{
	private final Radio149863 radio;
	private final AudioItem item;

	TrackInfoResultListener(Radio149863 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result) {
		this.radio.onStreamInfoResult(this.item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned html. Other errors are ignored.
		if (error == -3 || error == -1) {
			this.radio.lastBadHtml = html;
		}
	}

}
