package com.mivorio.dev130378.app151528;

import android.content.Intent;

/**
 * The stations of R.array.Radio89957_track_*, kept by Radio89957_PlaylistManager and played through
 * AudioService. A station's context menu shows its track info, gathered by Radio89957_StreamInfoListener and its sibling helpers.
 */
public class Radio89957 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;

	public Radio89957() {
		super(Radio89957_PlaylistManager.class, Radio89957_PlaylistManager.getActionPrefix(),
				R.string.Radio89957_activity_title, R.array.Radio89957_track_files, R.array.Radio89957_track_titles,
				R.array.Radio89957_track_descriptions, R.array.Radio89957_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio89957_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio89957_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio89957_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio89957_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio89957_StreamInfoListener(this, item), lastBadHtml);
		} else {
			startTagInfo(item, new Radio89957_MetadataTrackInfoListener(this, item), new Radio89957_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	// The steps Radio89957_MetadataTrackInfoListener and Radio89957_AssetErrorTrackInfoRunnable take around filling the fields.
	void clearTrackInfo() { infoTask = null; }

	void updateTrackInfoViews() { trackInfoScrollY = 0; }

	void prepareTrackInfoDialog() { pendingItem = null; }
}
