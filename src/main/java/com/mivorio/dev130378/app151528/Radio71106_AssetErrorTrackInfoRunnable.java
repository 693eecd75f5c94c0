/*
 * Error-path track info for Radio71106, writing its fields directly rather than through helpers.
 * It clears loadTask and pendingItem, takes title and description from the item, blanks the other
 * fields, zeroes the scroll offset and opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio71106_AssetErrorTrackInfoRunnable implements Runnable
{
    final Radio71106 owner;
    final AudioItem item;
    
    Radio71106_AssetErrorTrackInfoRunnable(Radio71106 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        this.owner.loadTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The label separates this path from the metadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
