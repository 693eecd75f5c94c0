package com.mivorio.dev130378.app151528;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio13321 owner;
	final AudioItem item;

	TrackInfoResultListener(Radio13321 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(MediaResult result)
	{
		this.owner.onStreamTitleResult(item, result);
	}

	@Override
	public void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the returned HTML on the owner; other errors are dropped.
		if (status == -3
			|| status == -1)
		{
			this.owner.lastBadTrackHtml = html;
		}
	}
}
