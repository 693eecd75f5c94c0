/*
 * Shows the plain track info dialog in place of dialog 3, filling the owner's fields from the
 * item's title and description, blanking the others and logging an analytics error event.
 */
package com.mivorio.dev130378.app151528;

final class TrackInfoErrorTask implements Runnable
{
	final Radio113817 owner; 
	
	final AudioItem item;
	
	TrackInfoErrorTask( Radio113817 ownerArg, AudioItem itemArg )
	{
		owner = ownerArg;
		item = itemArg;
	}
	
	@Override
    public final void run()
    {
		// Dialog 3 is the streaming track info dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
			"Error (AssetFileDescriptor)");
    }
}
