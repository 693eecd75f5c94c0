package com.mivorio.dev130378.app151528;

/**
 * Fallback that shows only the item's title and description. The analytics label tells it apart
 * from the metadata path.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Radio241603 owner;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Radio241603 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.invalidateOptionsMenuCompat();

        // Artist, album, year and shoutcast fields are always cleared here.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
