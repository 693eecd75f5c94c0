/*
 * Fallback for track info when the audio asset could not be opened: it closes dialog 3, clears the
 * owner's task and item through its static helpers, and shows dialog 2 using only the item's title
 * and description.
 */
package com.mivorio.dev130378.app151528;

final class Radio117431_AssetErrorTrackInfoRunnable
    implements Runnable
{
    final Radio117431 owner;
    final AudioItem item;

    Radio117431_AssetErrorTrackInfoRunnable(Radio117431 radio117431, AudioItem audioitem)
    {
        owner = radio117431;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio117431.clearTrackInfoTask(owner);
        Radio117431.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // Fields not known without metadata are set to empty strings so earlier values never show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio117431.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
