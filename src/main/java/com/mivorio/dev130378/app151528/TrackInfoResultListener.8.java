package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Radio243283 owner;
	final AudioItem item;
	
	TrackInfoResultListener(final Radio243283 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final MediaResult mediaResult) {
		owner.showTrackInfo(item, mediaResult);
	}

	@Override
	public final void onError(final String body, final int responseCode) {
		// Only response codes -3 and -1 keep the body in lastBadHtml; other errors are ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = body;
		}
	}
}
