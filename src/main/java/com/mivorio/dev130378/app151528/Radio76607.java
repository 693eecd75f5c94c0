package com.mivorio.dev130378.app151528;

import android.content.Intent;

/**
 * The stations of R.array.Radio76607_track_*, kept by Radio76607_PlaylistManager and played through
 * AudioService. A station's context menu shows its track info, gathered by Radio76607_StreamInfoListener and its sibling helpers.
 */
public class Radio76607 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadInfoHtml;

	public Radio76607() {
		super(Radio76607_PlaylistManager.class, Radio76607_PlaylistManager.getPreferencesName(),
				R.string.Radio76607_activity_title, R.array.Radio76607_track_files, R.array.Radio76607_track_titles,
				R.array.Radio76607_track_descriptions, R.array.Radio76607_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio76607_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio76607_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio76607_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio76607_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio76607_StreamInfoListener(this, item), lastBadInfoHtml);
		} else {
			startTagInfo(item, new Radio76607_MetadataTrackInfoListener(this, item), new Radio76607_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	static void showStreamInfo(Radio76607 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

	static void resetTrackInfoScroll(Radio76607 owner) { owner.trackInfoScrollY = 0; }

	static void clearTrackInfoTask(Radio76607 owner) { owner.infoTask = null; }

	static void clearTrackInfoItem(Radio76607 owner) { owner.pendingItem = null; }
}
