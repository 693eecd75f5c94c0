/*
 * Routes one item's live stream info outcome back to the Radio76607 page.
 */
package com.mivorio.dev130378.app151528;

final class Radio76607_StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Radio76607 owner;

	Radio76607_StreamInfoListener(Radio76607 page, AudioItem item) {
		this.owner = page;
		this.item = item;
	}

	//executes when the stream metadata has been read
	@Override
	public final void onResult(StreamMetadata metaInfo) {
		Radio76607.showStreamInfo(this.owner, this.item, metaInfo);
	}

	@Override
	public final void onError(String info, int code) {
		// startStreamInfo compares the next item's URL with lastBadInfoHtml, and on a match it
		// returns the empty result without starting a task.
		switch (code) {
			case -3:
			case -1:
				this.owner.lastBadInfoHtml = info;
				break;
		}
	}
}
