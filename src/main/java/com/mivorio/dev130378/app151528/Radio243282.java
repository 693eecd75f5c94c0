package com.mivorio.dev130378.app151528;

import android.content.Intent;

/**
 * The stations of R.array.Radio243282_track_*, kept by Radio243282_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by Radio243282_StreamInfoListener
 * and its sibling helpers.
 */
public class Radio243282 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadTrackHtml;

	public Radio243282() {
		super(Radio243282_PlaylistManager.class, Radio243282_PlaylistManager.getActionPrefix(),
				R.string.Radio243282_activity_title, R.array.Radio243282_track_files, R.array.Radio243282_track_titles,
				R.array.Radio243282_track_descriptions, R.array.Radio243282_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio243282_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio243282_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio243282_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio243282_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio243282_StreamInfoListener(this, item), lastBadTrackHtml);
		} else {
			startTagInfo(item, new Radio243282_MetadataTrackInfoListener(this, item), new Radio243282_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	// Radio243282_MetadataTrackInfoListener and Radio243282_AssetErrorTrackInfoRunnable call these three where the sibling pages call clearTrackInfoTask, resetTrackInfoScroll and
	// clearTrackInfoItem: the task is done, the dialog opens at its top, the item is no longer pending.
	void hideTrackInfo() {
		infoTask = null;
	}

	void loadImageFromUrl() {
		trackInfoScrollY = 0;
	}

	void savePrefsShowingTrackInfo() {
		pendingItem = null;
	}
}
