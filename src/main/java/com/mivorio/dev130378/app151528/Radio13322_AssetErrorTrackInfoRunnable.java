/*
 * Fallback for track info when the audio asset could not be opened: it closes dialog 3, nulls
 * trackInfoTask and pendingTrack, fills the title and description from the item, and opens dialog
 * 2.
 */
package com.mivorio.dev130378.app151528;

////////////////////////////////
//
// Show the basic track info when the metadata could not be read.
//
////////////////////////////////
final class Radio13322_AssetErrorTrackInfoRunnable implements Runnable
{
    final Radio13322 radio;
    final AudioItem item;

    Radio13322_AssetErrorTrackInfoRunnable(Radio13322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are emptied so stale values from a previous track
        // never show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll is reset to 0 so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The fields are set first so dialog 2 shows this item's values when it opens.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
