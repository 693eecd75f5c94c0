/*
 * Callback for a metadata load that fills the owner's track info fields from the item and the
 * loaded metadata, resets the scroll, then closes dialog 3, opens dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app151528;

final class Radio117431_MetadataTrackInfoListener
    implements MetadataListener
{
    final Radio117431 owner;
    final AudioItem item;

    Radio117431_MetadataTrackInfoListener(Radio117431 radio117431, AudioItem audioitem)
    {
        owner = radio117431;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata)
    {
        owner.removeDialog(3);
        Radio117431.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // When the metadata is null the dialog still opens, with artist, album and year empty.
        if(mediametadata != null)
        {
            owner.trackInfoArtist = mediametadata.artist;
            owner.trackInfoAlbum = mediametadata.album;
            owner.trackInfoYear = mediametadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio117431.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The item is cleared only after the fields are set, just before the dialog is shown.
        Radio117431.clearTrackInfoItem(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
