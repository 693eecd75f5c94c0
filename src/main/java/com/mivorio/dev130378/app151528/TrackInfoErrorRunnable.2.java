package com.mivorio.dev130378.app151528;

final class TrackInfoErrorRunnable
implements Runnable {
    final Radio136562 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio136562 radio136562, AudioItem audioItem) {
        this.owner = radio136562;
        this.item = audioItem;
    }

    /**
     * This gives the same result as the listener with null metadata, but it is logged under an
     * error label. Here the dialog is reset before the fields are filled.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoading();
        this.owner.resetTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
