package com.mivorio.dev130378.app151528;

/**
 * Shows track info with only title and description when metadata cannot be read. The other fields
 * are blanked so earlier values are not shown.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio71108 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio71108 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void run() {
        owner.removeDialog(3);
        owner.releaseTrackInfoDescriptor();
        owner.setVolumeControlOnForWhilePlaying();
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
