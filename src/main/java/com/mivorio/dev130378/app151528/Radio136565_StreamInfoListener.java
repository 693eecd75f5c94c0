package com.mivorio.dev130378.app151528;

final class Radio136565_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio136565 this$0;
    final AudioItem val$item;

    Radio136565_StreamInfoListener(Radio136565 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // The result is forwarded with the item captured when this listener was created.
        Radio136565.showStreamInfo(this$0, val$item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only the response codes -3 and -1 keep the returned text
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        // Only the most recent text is kept. Each qualifying error overwrites the previous one.
        this$0.lastBadHtml = html;
    }
}
