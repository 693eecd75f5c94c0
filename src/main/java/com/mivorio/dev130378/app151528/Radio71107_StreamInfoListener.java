package com.mivorio.dev130378.app151528;

final class Radio71107_StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem val$item;
    final Radio71107 this$0;

    Radio71107_StreamInfoListener(Radio71107 radio71107, AudioItem item) {
        this.this$0 = radio71107;
        this.val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata data) {
        this.this$0.showTrackInfo(this.val$item, data);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -1 and -3 both keep the returned HTML in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            case -1: {
                // fall through
            }
            case -3: {
                this.this$0.lastBadHtml = html;
            }
        }
    }
}
