/*
 * Sets up a RadioPage over its own playlist manager and resource arrays and picks how track info
 * is fetched. startTrackInfo takes one of three paths: a null item posts
 * UnableToGetTrackInfoRunnable to handler, a live stream runs startStreamInfo with
 * TrackInfoResultListener and lastBadHtml, and any other item runs startTagInfo with
 * TrackInfoMetadataListener and TrackInfoErrorRunnable. The tag and error paths fill the page's
 * trackInfo fields before opening dialog 2. The helper classes are non-static inner classes, so
 * each also keeps an implicit reference to the page besides its owner field.
 */
package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.widget.Toast;

/**
 * The stations of R.array.Radio243283_track_*, kept by Radio243283_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by the helper
 * classes nested at the end of this file.
 */
public class Radio243283 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;

	public Radio243283() {
		super(Radio243283_PlaylistManager.class, Radio243283_PlaylistManager.getPrefsName(),
				R.string.Radio243283_activity_title, R.array.Radio243283_track_files, R.array.Radio243283_track_titles,
				R.array.Radio243283_track_descriptions, R.array.Radio243283_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio243283_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio243283_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio243283_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		// A null item starts no lookup; the toast runnable is posted to handler instead.
		if (item == null) {
			handler.post(new UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			// lastBadHtml, set by TrackInfoResultListener.onError, is handed to each new stream
			// lookup.
			startStreamInfo(item, new TrackInfoResultListener(this, item), lastBadHtml);
		} else {
			startTagInfo(item, new TrackInfoMetadataListener(this, item), new TrackInfoErrorRunnable(this, item));
		}
	}

	/**
	 * Called by both tag-path helpers right after closing dialog 3, dropping the finished task.
	 */
	void clearTrackInfoState() {
		infoTask = null;
	}

	/**
	 * Only clears pendingItem; TrackInfoErrorRunnable calls it before filling fields,
	 * TrackInfoMetadataListener after setting showingTrackInfo.
	 */
	void refreshTrackInfoDialog() {
		pendingItem = null;
	}

	/**
	 * Only zeroes trackInfoScrollY, so each new track's info starts from scroll position 0.
	 */
	void bindTrackInfo() {
		trackInfoScrollY = 0;
	}

/**
 * Error path given to startTagInfo: keeps the item's title and description and blanks artist,
 * album, year and shoutcast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio243283 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable(final Radio243283 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

final class TrackInfoMetadataListener implements MetadataListener {

	final Radio243283 owner;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Radio243283 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final MediaMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so a previous track's values are not shown.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Radio243283 owner;
	final AudioItem item;
	
	TrackInfoResultListener(final Radio243283 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Hands the stream result to owner.showTrackInfo together with the item fixed at construction.
	 */
	@Override
	public final void onResult(final StreamMetadata mediaResult) {
		owner.showTrackInfo(item, mediaResult);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Only response codes -3 and -1 keep the stream's url in lastBadHtml; other errors are
		// ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}

/**
 * Posted by startTrackInfo for a null item: closes dialog 3 and shows a long toast, leaving
 * track-info fields unchanged.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio243283 owner;

	UnableToGetTrackInfoRunnable(final Radio243283 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
