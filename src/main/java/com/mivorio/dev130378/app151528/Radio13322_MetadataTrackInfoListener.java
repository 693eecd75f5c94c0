/*
 * Fills the owner's track info fields from the item and the loaded metadata, clears the task and
 * pending track, and replaces dialog 3 with dialog 2, logging the event.
 */
package com.mivorio.dev130378.app151528;

///////////////
//
// Show the track info from the media metadata to the user
//
///////////////
final class Radio13322_MetadataTrackInfoListener implements MetadataListener
{
    final Radio13322 radio;
    final AudioItem item;

    Radio13322_MetadataTrackInfoListener(Radio13322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mmd)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result is not an error: the dialog opens anyway, with empty artist, album and
        // year.
        if (mmd != null)
        {
            radio.trackInfoArtist = mmd.artist;
            radio.trackInfoAlbum = mmd.album;
            radio.trackInfoYear = mmd.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on every path, whatever the metadata holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrack is nulled after the fields are set, unlike the asset error path, which
        // nulls it before.
        radio.pendingTrack = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
