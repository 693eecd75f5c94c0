/*
 * Shows track info built from the item alone when its tags were not obtained. Dialog 3 is removed
 * and the static helpers reset and prepare the owner's track info state. The fields get the item's
 * title and description with blank tag values, and then dialog 2 opens.
 */
package com.mivorio.dev130378.app151528;

final class Radio191907_AssetErrorTrackInfoRunnable implements Runnable
{
    final Radio191907 owner;
    final AudioItem item;

    Radio191907_AssetErrorTrackInfoRunnable(Radio191907 radio191907, AudioItem audioitem)
    {
        owner = radio191907;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio191907.resetTrackInfo(owner);
        Radio191907.prepareTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        // No tag data exists on this path, so artist, album, year and shoutcast become empty
        // strings rather than null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio191907.updateTrackInfoState(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
