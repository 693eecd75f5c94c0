/*
 * Builds the track info dialog for Radio164217 from the item alone when its asset cannot be read.
 * It resets and prepares the dialog and sets the title and description from the item, with every
 * other field empty. It then fills the fields, shows dialog 2 and logs the error label.
 */
package com.mivorio.dev130378.app151528;

final class Radio164217_AssetErrorTrackInfoRunnable
    implements Runnable
{
    final Radio164217 owner;
    final AudioItem item;

    Radio164217_AssetErrorTrackInfoRunnable(Radio164217 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio164217.resetTrackInfoDialog(owner);
        Radio164217.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after all six fields are assigned, so it sees this item's values.
        Radio164217.fillTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
