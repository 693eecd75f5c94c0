package com.mivorio.dev130378.app151528;

import android.content.Intent;

/**
 * The stations of R.array.Radio194486_track_*, kept by Radio194486_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by Radio194486_StreamInfoListener
 * and its sibling helpers.
 */
public class Radio194486 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;

	public Radio194486() {
		super(Radio194486_PlaylistManager.class, Radio194486_PlaylistManager.getPackagePrefix(),
				R.string.Radio194486_activity_title, R.array.Radio194486_track_files, R.array.Radio194486_track_titles,
				R.array.Radio194486_track_descriptions, R.array.Radio194486_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio194486_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio194486_PlaylistManager.getSharedPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio194486_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio194486_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio194486_StreamInfoListener(this, item), lastBadHtml);
		} else {
			startTagInfo(item, new Radio194486_MetadataTrackInfoListener(this, item), new Radio194486_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	/** The info task is over: finished, failed or not started. */
	void clearTrackInfoState() {
		infoTask = null;
	}

	/** New track info opens dialog 2 at its top. */
	void refreshTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/** The item whose track info dialog 3 was getting is done with. */
	void dismissTrackInfoLoading() {
		pendingItem = null;
	}
}
