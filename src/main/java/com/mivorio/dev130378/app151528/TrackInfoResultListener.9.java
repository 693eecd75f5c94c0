package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener implements TrackInfoLoader.Listener {
	final Radio4953 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio4953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			case -3 :
			case -1 :
				radio.lastBadHtml = error;
		}
	}
}
