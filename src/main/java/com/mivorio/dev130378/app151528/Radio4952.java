package com.mivorio.dev130378.app151528;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

/**
 * The stations of R.array.Radio4952_track_*, kept by Radio4952_PlaylistManager and played through
 * AudioService. A station's context menu shows its track info, gathered by Radio4952_StreamInfoListener and its sibling helpers; the
 * genre shows in the year's place and the address in the description's.
 */
public class Radio4952 extends RadioPage {
	// Track info beside RadioPage's title, artist and album, filled by Radio4952_StreamInfoListener and its sibling helpers.
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoUrl;
	/** The stream whose 7.html could not be read: it is not asked again. */
	String streamInfoError;

	public Radio4952() {
		super(Radio4952_PlaylistManager.class, Radio4952_PlaylistManager.getActionPrefix(),
				R.string.Radio4952_activity_title, R.array.Radio4952_track_files, R.array.Radio4952_track_titles,
				R.array.Radio4952_track_descriptions, R.array.Radio4952_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio4952_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio4952_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio4952_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new Radio4952_UnableToGetTrackInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new Radio4952_StreamInfoListener(this, item), streamInfoError);
		} else {
			startTagInfo(item, new Radio4952_MetadataTrackInfoListener(this, item), new Radio4952_AssetErrorTrackInfoRunnable(this, item));
		}
	}

	@Override
	protected String[] getTrackInfo() {
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
				trackInfoComment, trackInfoUrl};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (id == 2) {
			((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre_heading);
			((TextView)trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_url_heading);
		}
		return dialog;
	}

	/** A stream's track info: the song on the air after the station's name, and the station's status. */
	@Override
	void showTrackInfo(AudioItem item, StreamMetadata result) {
		trackInfoTitle = getStationTitle(item, result);
		trackInfoComment = getStationStatus(result);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoGenre = "";
		trackInfoUrl = item.url;
		showingTrackInfo = true;
		showStreamInfoDialog();
	}

	static void showStreamInfo(Radio4952 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

	static void resetTrackInfoScroll(Radio4952 owner) { owner.trackInfoScrollY = 0; }

	static void clearTrackInfoTask(Radio4952 owner) { owner.infoTask = null; }

	static void clearTrackInfoItem(Radio4952 owner) { owner.pendingItem = null; }
}
