package com.mivorio.dev130378.app151528;

import android.content.Intent;

/**
 * The stations of R.array.Radio136563_track_*, kept by Radio136563_PlaylistManager and played through
 * AudioService. A station's context menu shows its track info, gathered by Radio136563_StreamInfoListener and its sibling helpers.
 */
public class Radio136563 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;

	public Radio136563() {
		super(Radio136563_PlaylistManager.class, Radio136563_PlaylistManager.getPreferencePrefix(),
				R.string.Radio136563_activity_title, R.array.Radio136563_track_files, R.array.Radio136563_track_titles,
				R.array.Radio136563_track_descriptions, R.array.Radio136563_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio136563_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio136563_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio136563_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio136563_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio136563_StreamInfoListener(this, item), lastBadHtml);
		} else {
			startTagInfo(item, new Radio136563_MetadataTrackInfoListener(this, item), new Radio136563_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	// The steps Radio136563_MetadataTrackInfoListener and Radio136563_AssetErrorTrackInfoRunnable take around filling the fields.
	void clearTrackInfo() { infoTask = null; }

	void prepareTrackInfo() { trackInfoScrollY = 0; }

	void updateTrackInfoView() { pendingItem = null; }
}
