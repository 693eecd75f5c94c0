package com.mivorio.dev130378.app151528;

/**
 * Shows the track info dialog without metadata when it could not be retrieved
 *
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio234268 owner;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Radio234268 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        // Unlike the metadata listener, the dialog is prepared here before the track fields are
        // set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Without metadata, the fields are cleared so a previous track's details are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        EventTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
