/*
 * Fills Radio4952's shared track-info fields from an item's tags, then opens dialog 2, whose year
 * and description headings Radio4952 relabels as genre and URL. Title and URL always come from the
 * AudioItem, the comment is always blank, and the running task is cleared first.
 */
package com.mivorio.dev130378.app151528;

final class Radio4952_MetadataTrackInfoListener
        implements MetadataListener
{
    final Radio4952 owner;
    final AudioItem audioItem;

    Radio4952_MetadataTrackInfoListener(Radio4952 owner, AudioItem paramAudioItem)
    {
        this.owner = owner;
        this.audioItem = paramAudioItem;
    }
    @Override
    public final void onMetadataLoaded(MediaMetadata paramTrackMetadata)
    {
        this.owner.removeDialog(3);
        Radio4952.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // Null metadata means no tags were read, so the three tag fields are reset to empty and an
        // earlier track's values cannot show.
        if (paramTrackMetadata != null)
        {
            this.owner.trackInfoArtist = paramTrackMetadata.artist;
            this.owner.trackInfoAlbum = paramTrackMetadata.album;
            this.owner.trackInfoGenre = paramTrackMetadata.genre;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.audioItem.url;
        Radio4952.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Radio4952.clearTrackInfoItem(this.owner);
        this.owner.showDialog(2);
        // The analytics label separates this path from the error path in Radio4952_AssetErrorTrackInfoRunnable.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
