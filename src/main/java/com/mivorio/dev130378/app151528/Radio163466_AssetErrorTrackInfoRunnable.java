/*
 * Builds the track info dialog from the item alone when its asset cannot be read. Title and
 * description come from the item, and the other four fields are set to empty strings. It then
 * shows dialog 2 in place of dialog 3 and logs the error label.
 */
package com.mivorio.dev130378.app151528;

final class Radio163466_AssetErrorTrackInfoRunnable implements Runnable {
	final Radio163466 radio;

	final AudioItem audioItem;

	Radio163466_AssetErrorTrackInfoRunnable(Radio163466 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;

	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio163466.clearTrackInfo(radio);
		// The layout is shown here before the fields are assigned, while the metadata listener
		// shows it after binding.
		Radio163466.showTrackInfoLayout(radio);
		radio.trackTitle = audioItem.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = audioItem.description;
		// Called only once all six fields hold this item's values.
		Radio163466.bindTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
