package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The stations of R.array.Radio84298_track_*, kept by Radio84298_PlaylistManager and played through
 * AudioService. A station's context menu shows its track info, gathered by Radio84298_StreamInfoListener and its sibling helpers.
 */
public class Radio84298 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;
	/** The asset whose tags the info task reads. */
	AssetFileDescriptor assetFileDescriptor;

	public Radio84298() {
		super(Radio84298_PlaylistManager.class, Radio84298_PlaylistManager.getActionPrefix(),
				R.string.Radio84298_activity_title, R.array.Radio84298_track_files, R.array.Radio84298_track_titles,
				R.array.Radio84298_track_descriptions, R.array.Radio84298_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio84298_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio84298_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio84298_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio84298_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio84298_StreamInfoListener(this, item), lastBadHtml);
		} else {
			startTagInfo(item, new Radio84298_MetadataTrackInfoListener(this, item), new Radio84298_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	@Override
	AssetFileDescriptor openAsset(AudioItem item) throws IOException {
		assetFileDescriptor = super.openAsset(item);
		return assetFileDescriptor;
	}

	/** The info task is done: the asset it read, if any, is closed, and the task let go. */
	void closeAssetFileDescriptor() {
		if (assetFileDescriptor != null) {
			try {
				assetFileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			assetFileDescriptor = null;
		}
		infoTask = null;
	}

	/** The track info fields are new: dialog 2 shows them from the top. */
	void populateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/** The request is answered: no item waits for its track info any more. */
	void refreshTrackInfoState() {
		pendingItem = null;
	}
}
