package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.widget.Toast;

/**
 * The stations of R.array.Radio149863_track_*, kept by Radio149863_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by the four
 * TrackInfo classes at the end of this file.
 */
public class Radio149863 extends RadioPage {
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;

	public Radio149863() {
		super(Radio149863_PlaylistManager.class, Radio149863_PlaylistManager.getActionPrefix(),
				R.string.Radio149863_activity_title, R.array.Radio149863_track_files, R.array.Radio149863_track_titles,
				R.array.Radio149863_track_descriptions, R.array.Radio149863_track_types);
	}

	@Override
	protected Intent createLoadIntent() {
		return Radio149863_PlaylistManager.createLoadIntent(this, playlistFilename());
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Radio149863_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Radio149863_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected void startTrackInfo(AudioItem item) {
		if (item == null) {
			handler.post(new TrackInfoToastRunnable(this));
		} else if (item.type.isLiveStream()) {
			startStreamInfo(item, new TrackInfoResultListener(this, item), lastBadHtml);
		} else {
			startTagInfo(item, new TrackInfoMetadataListener(this, item), new TrackInfoErrorRunnable(this, item));
		}
	}

	// TrackInfoMetadataListener and TrackInfoErrorRunnable call these three where the sibling pages
	// call clearTrackInfoTask, resetTrackInfoScroll and clearTrackInfoItem: the task is done, the dialog opens at its top, the item is no
	// longer pending.
	void finishTrackInfoRequest() {
		infoTask = null;
	}

	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	void updateTrackInfoState() {
		pendingItem = null;
	}

final class TrackInfoErrorRunnable
implements Runnable
{
	private final Radio149863 radio;
	private final AudioItem item;

	TrackInfoErrorRunnable(Radio149863 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);

		this.radio.finishTrackInfoRequest();
		// Here updateTrackInfoState runs before showingTrackInfo is set, the reverse of the order
		// in TrackInfoMetadataListener.
		this.radio.updateTrackInfoState();

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}

final class TrackInfoMetadataListener
implements MetadataListener
{
	private final Radio149863 radio;
	private final AudioItem item;

	TrackInfoMetadataListener(Radio149863 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		this.radio.removeDialog(3);

		this.radio.finishTrackInfoRequest();

		this.radio.trackInfoTitle = this.item.title;
		// With no metadata, the fields are set to empty strings so nothing from an earlier track
		// shows. The Shoutcast field is always cleared on this path.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.updateTrackInfoState();
		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}

final class TrackInfoResultListener
implements StreamInfoTask.ResultListener
{
	private final Radio149863 radio;
	private final AudioItem item;

	TrackInfoResultListener(Radio149863 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		this.radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the stream's url. Other errors are ignored.
		if (error == -3 || error == -1) {
			this.radio.lastBadHtml = html;
		}
	}

}

final class TrackInfoToastRunnable
implements Runnable
{
	private final Radio149863 radio;

	TrackInfoToastRunnable(Radio149863 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		// Only dialog 3 is removed. The track info fields stay as they were.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
}
