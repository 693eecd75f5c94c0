package com.mivorio.dev130378.app151528;

final class Radio117431_AssetErrorTrackInfoRunnable
    implements Runnable
{
    final Radio117431 this$0;
    final AudioItem val$item;

    Radio117431_AssetErrorTrackInfoRunnable(Radio117431 radio117431, AudioItem audioitem)
    {
        this$0 = radio117431;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio117431.clearTrackInfoTask(this$0);
        Radio117431.clearTrackInfoItem(this$0);
        // Only title and description come from the item; every metadata field is cleared. The
        // analytics label marks this as the error path.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio117431.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
