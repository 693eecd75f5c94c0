/*
 * Error-path track info for Radio73536. After removing dialog 3 and clearing infoTask, it shows
 * the item's title and description with artist, album, year and shoutcast emptied, resets the
 * scroll to 0 and opens dialog 2.
 */
package com.mivorio.dev130378.app151528;

final class Radio73536_AssetErrorTrackInfoRunnable
	implements Runnable
{

	final Radio73536 outer;
	final AudioItem item;

	Radio73536_AssetErrorTrackInfoRunnable(Radio73536 radio73536, AudioItem audioitem)
	{
		outer = radio73536;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		// Cleared before the fields are filled, unlike the metadata path.
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// The label marks the error path in analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
