package com.mivorio.dev130378.app151528;

final class Radio117431_MetadataTrackInfoListener
    implements MetadataListener
{
    final Radio117431 this$0;
    final AudioItem val$item;

    Radio117431_MetadataTrackInfoListener(Radio117431 radio117431, AudioItem audioitem)
    {
        this$0 = radio117431;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata)
    {
        this$0.removeDialog(3);
        Radio117431.clearTrackInfoTask(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata clears artist, album and year to empty strings rather than leaving values
        // from an earlier track. The shoutcast field is always cleared on this path.
        if(mediametadata != null)
        {
            this$0.trackInfoArtist = mediametadata.artist;
            this$0.trackInfoAlbum = mediametadata.album;
            this$0.trackInfoYear = mediametadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio117431.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio117431.clearTrackInfoItem(this$0);
        this$0.showDialog(2);
        // This label separates the metadata path from the error path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
