/*
 * Copies an item's loaded tags into Radio73536's track-info fields and opens dialog 2, after
 * removing dialog 3 and clearing infoTask. Title and description come from the item, and shoutcast
 * is blanked.
 */
package com.mivorio.dev130378.app151528;

final class Radio73536_MetadataTrackInfoListener implements MetadataListener
{
	final Radio73536 outer;
	final AudioItem item;

	Radio73536_MetadataTrackInfoListener(Radio73536 radio73536, AudioItem audioitem)
	{
		outer = radio73536;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata mediametadata)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// With no metadata the three tag fields are emptied, so no earlier track's values remain.
		if (mediametadata != null)
		{
			outer.trackInfoArtist = mediametadata.artist;
			outer.trackInfoAlbum = mediametadata.album;
			outer.trackInfoYear = mediametadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared only after the values are set.
		outer.pendingItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
