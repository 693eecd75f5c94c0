package com.mivorio.dev130378.app151528;

final class Radio136565_MetadataTrackInfoListener implements MetadataListener {
    final Radio136565 this$0;
    final AudioItem val$item;

    Radio136565_MetadataTrackInfoListener(Radio136565 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // This fills the track info from the metadata, blanks the fields that have no value, and
        // then shows dialog 2.
        this$0.removeDialog(3);
        Radio136565.clearTrackInfoTask(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio136565.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio136565.clearTrackInfoItem(this$0);
        this$0.showDialog(2);
        // The event label tells this path apart from the error fallback.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
