/*
 * Turns an item's loaded tags into Radio71106's track-info fields and opens dialog 2. It removes
 * dialog 3 and clears loadTask first, takes title and description from the item, and blanks
 * shoutcast.
 */
package com.mivorio.dev130378.app151528;

final class Radio71106_MetadataTrackInfoListener implements MetadataListener
{
    final Radio71106 owner;
    final AudioItem item;
    
    Radio71106_MetadataTrackInfoListener(Radio71106 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onMetadataLoaded(MediaMetadata metadata)
    {
        this.owner.removeDialog(3);
        this.owner.loadTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // The tag values are picked into locals first, so each owner field is written once: from
        // the metadata, or as an empty string when metadata is null.
        String artist;
        String album;
        String year;
        if (metadata != null)
        {
            artist = metadata.artist;
            album = metadata.album;
            year = metadata.year;
        }
        else
        {
            artist = "";
            album = "";
            year = "";
        }
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
