package com.mivorio.dev130378.app151528;

/**
 * Fills the owner's track-info fields from stream metadata and opens dialog 2.
 */
final class TrackInfoMetadataListener implements MetadataListener
{
	final Radio113817 owner;
	
	final AudioItem item;
	
	TrackInfoMetadataListener( Radio113817 ownerArg, AudioItem itemArg )
	{
		owner = ownerArg;
		item = itemArg;
	}
	
    @Override
	public final void onMetadata( TrackMetadata metadata )
	{
		// Dialog 3 is the streaming track info dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		
		// Reset first so no field from the previous track survives.
		Radio113817.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// With null metadata the fields are blanked rather than left with earlier values.
		if ( null != metadata )
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio113817.updateTrackInfoFields(owner);

		owner.showingTrackInfo = true;
		Radio113817.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
