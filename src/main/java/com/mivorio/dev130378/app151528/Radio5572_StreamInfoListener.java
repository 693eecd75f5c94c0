package com.mivorio.dev130378.app151528;

final class Radio5572_StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem val$item;
	final Radio5572 this$0;

	Radio5572_StreamInfoListener(Radio5572 p1, AudioItem p2)
	{
		this.this$0 = p1;
		this.val$item = p2;
	}

	@Override
	public final void onResult(StreamMetadata result)
	{
		Radio5572.showStreamInfo(this.this$0, this.val$item, result);
	}

	@Override
	public final void onError(String msg, int code)
	{
		// Only error codes -1 and -3 keep the message in lastBadHtml; all other codes are ignored.
		if (code != -1 && code != -3) {
			return;
		}
		this.this$0.lastBadHtml = msg;
	}
}
