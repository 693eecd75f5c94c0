/*
 * Fills Radio164217's track info fields when an item's MediaMetadata has loaded, then opens dialog
 * 2 and logs the MediaMetadata analytics event. The title and description come from the AudioItem,
 * and the tags come from the metadata or are empty.
 */
package com.mivorio.dev130378.app151528;

final class Radio164217_MetadataTrackInfoListener
     implements MetadataListener
{
    final Radio164217 owner;
    final AudioItem item;

    Radio164217_MetadataTrackInfoListener(Radio164217 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata)
    {
        owner.removeDialog(3);
        // resetTrackInfoDialog is called before the fields are written, fillTrackInfoFields after
        // them, and prepareTrackInfoDialog after showingTrackInfo is set; all three are static on
        // Radio164217.
        Radio164217.resetTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // A null metadata gives empty artist, album and year, and the dialog still opens.
        if (mediametadata != null)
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio164217.fillTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Radio164217.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
