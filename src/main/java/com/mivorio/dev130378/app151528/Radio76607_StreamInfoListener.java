package com.mivorio.dev130378.app151528;

final class Radio76607_StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem val$item;
	final Radio76607 this$0;

	Radio76607_StreamInfoListener(Radio76607 page, AudioItem item) {
		this.this$0 = page;
		this.val$item = item;
	}

	//executes when the stream metadata has been read
	@Override
	public final void onResult(StreamMetadata metaInfo) {
		Radio76607.showStreamInfo(this.this$0, this.val$item, metaInfo);
	}

	@Override
	public final void onError(String info, int code) {
		// Only codes -3 and -1 keep the text. All other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				this.this$0.lastBadInfoHtml = info;
				break;
		}
	}
}
