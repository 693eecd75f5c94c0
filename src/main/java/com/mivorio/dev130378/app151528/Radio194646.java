/*
 * startTrackInfo chooses how to gather info for a selected item, and four inner classes write the
 * outcome back onto the page. A null item gets a posted Toast runnable. A live stream goes to
 * startStreamInfo along with lastBadHtml. Any other item goes to startTagInfo with a metadata
 * listener and an error runnable. Three small helpers each reset one shared field (infoTask,
 * pendingItem, trackInfoScrollY), and the tag handlers call them before showing dialog 2.
 */
package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.widget.Toast;

/**
 * The stations of R.array.Radio194646_track_*, kept by Radio194646_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by the helper
 * classes nested at the end of this file.
 */
public class Radio194646 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;

	public Radio194646() {
		super(Radio194646_PlaylistManager.class, Radio194646_PlaylistManager.getActionPrefix(),
				R.string.Radio194646_activity_title, R.array.Radio194646_track_files, R.array.Radio194646_track_titles,
				R.array.Radio194646_track_descriptions, R.array.Radio194646_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio194646_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio194646_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio194646_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		// A null item cannot be queried, so UnableToGetInfoRunnable is posted to handler and no
		// lookup starts.
		if (item == null) {
			handler.post(new UnableToGetInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			// lastBadHtml is passed along; TrackInfoResultListener sets it when the lookup reports
			// code -1 or -3.
			startStreamInfo(item, new TrackInfoResultListener(this, item), lastBadHtml);
		} else {
			// Other items are read for tags, with TrackInfoErrorRunnable as the failure path that
			// still opens dialog 2 from the item's own title and description.
			startTagInfo(item, new TrackInfoMetadataListener(this, item), new TrackInfoErrorRunnable(this, item));
		}
	}

	/**
	 * Only clears infoTask; no dialog is touched here, since the handlers call removeDialog(3)
	 * themselves.
	 */
	void removeTrackInfoDialog() {
		infoTask = null;
	}

	/**
	 * Only clears pendingItem; the error runnable calls it before filling fields, the metadata
	 * listener after.
	 */
	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	/**
	 * Resets trackInfoScrollY to 0 before each new track info is shown.
	 */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

/**
 * Tag failure path: item title and description with blank tag fields, then dialog 2 and an 'Error
 * (AssetFileDescriptor)' event.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/**
 * Copies loaded tags, or blanks when metadata is null, next to the item's title and description,
 * then shows dialog 2.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/**
 * Hands stream results to owner.showTrackInfo for the item it was built with.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 fall through to store the stream's url on owner; any other code is
     * ignored.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        owner.lastBadHtml = url;
    }
}

/**
 * Removes dialog 3 and shows the unable_to_get_track_info Toast.
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Radio194646 owner;

    UnableToGetInfoRunnable(Radio194646 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
