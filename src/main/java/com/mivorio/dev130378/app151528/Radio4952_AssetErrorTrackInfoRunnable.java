package com.mivorio.dev130378.app151528;

/**
 * Error-path version of Radio4952_MetadataTrackInfoListener. It shows the same dialog with only the title and URL set and
 * every other field blank.
 */
final class Radio4952_AssetErrorTrackInfoRunnable
        implements Runnable
{
    final Radio4952 owner;
    final AudioItem audioItem;

    Radio4952_AssetErrorTrackInfoRunnable(Radio4952 owner, AudioItem paramAudioItem)
    {
        this.owner = owner;
        this.audioItem = paramAudioItem;
    }
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Radio4952.clearTrackInfoTask(this.owner);
        // Here clearTrackInfoItem runs before the fields are filled. In Radio4952_MetadataTrackInfoListener it runs after them.
        Radio4952.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.audioItem.url;
        Radio4952.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
