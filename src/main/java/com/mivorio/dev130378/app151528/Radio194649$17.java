package com.mivorio.dev130378.app151528;

final class Radio194649$17 implements Runnable
{
	final Radio194649 owner;
	final AudioItem item;

	Radio194649$17(Radio194649 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the same dialog with only the item's title and description. Every
		// metadata field is blanked first.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Runs after all fields are set, so the text reflects this item.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
