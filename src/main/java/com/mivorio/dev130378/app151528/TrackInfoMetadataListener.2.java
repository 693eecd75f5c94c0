package com.mivorio.dev130378.app151528;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Radio13321 owner;
	final AudioItem item;

	TrackInfoMetadataListener(Radio13321 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata info)
	{
		this.owner.removeDialog(3);
		this.owner.stopTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.updateLoopSwitch();

		// showingTrackInfo is set before updateActionBar so the action bar reflects the dialog
		// about to open.
		this.owner.showingTrackInfo = true;
		this.owner.updateActionBar();
		this.owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
