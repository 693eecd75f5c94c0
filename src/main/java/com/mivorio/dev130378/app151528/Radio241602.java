package com.mivorio.dev130378.app151528;

import android.content.Intent;

/**
 * The stations of R.array.Radio241602_track_*, kept by Radio241602_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by Radio241602_StreamInfoListener
 * and its sibling helpers.
 */
public class Radio241602 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadTrackInfoHtml;

	public Radio241602() {
		super(Radio241602_PlaylistManager.class, Radio241602_PlaylistManager.getActionPrefix(),
				R.string.Radio241602_activity_title, R.array.Radio241602_track_files, R.array.Radio241602_track_titles,
				R.array.Radio241602_track_descriptions, R.array.Radio241602_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio241602_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio241602_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio241602_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio241602_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio241602_StreamInfoListener(this, item), lastBadTrackInfoHtml);
		} else {
			startTagInfo(item, new Radio241602_MetadataTrackInfoListener(this, item), new Radio241602_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	static void showStreamInfo(Radio241602 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

	static void resetTrackInfoScroll(Radio241602 owner) { owner.trackInfoScrollY = 0; }

	static void clearTrackInfoTask(Radio241602 owner) { owner.infoTask = null; }

	static void clearTrackInfoItem(Radio241602 owner) { owner.pendingItem = null; }
}
