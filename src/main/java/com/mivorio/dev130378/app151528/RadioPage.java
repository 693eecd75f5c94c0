package com.mivorio.dev130378.app151528;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * What the radio pages written for their PlaylistManagers share: the page's stations in a list, kept
 * by its PlaylistManager and played through AudioService, and a station's track info from the
 * context menu (dialog 3 while it is fetched, dialog 2 to show it). Each page names its manager,
 * title and arrays, and runs its own track-info helpers, which fill the track info fields here.
 */
abstract class RadioPage extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static final String EXTRA = "com.mivorio.dev130378.app151528.extra.";
	private static final String MANAGER_EXTRA = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
	private static final String AUDIO_BROADCAST = "com.mivorio.dev130378.app151528.broadcast.";

	private final Class<? extends IntentService> manager;
	/** The manager's action prefix; its broadcasts are this prefix + "broadcast.". */
	private final String managerPrefix;
	private final int titleRes;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int typesRes;

	final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private AudioService audioService;
	View trackInfoView;
	int trackInfoScrollY;
	AudioItem pendingItem;
	Cancelable infoTask;
	// Track info, filled by the page's helpers and shown in dialog 2.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	RadioPage(Class<? extends IntentService> manager, String managerPrefix, int titleRes, int filesRes, int titlesRes,
			int descriptionsRes, int typesRes) {
		this.manager = manager;
		this.managerPrefix = managerPrefix;
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
	}

	/** The manager's LOAD of playlistFilename(). */
	protected abstract Intent createLoadIntent();

	/** The playlist the manager holds: the one it loaded or expanded last. */
	protected abstract Playlist getManagerPlaylist();

	protected abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * Runs the page's helpers for dialog 3: the toast runnable when item is null, else
	 * startStreamInfo or startTagInfo with the page's listeners.
	 */
	protected abstract void startTrackInfo(AudioItem item);

	/** Dialog 2's title, artist, album, year, shoutcast and description, as the helpers filled them. */
	protected String[] getTrackInfo() {
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription};
	}

	String playlistFilename() {
		return getClass().getSimpleName() + "_playlist.json";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleRes);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		stub.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio107141));
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(AUDIO_BROADCAST + "STATE_CHANGED");
		filter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);
		startService(createLoadIntent());
	}

	@Override
	protected void onStop() {
		broadcastManager.unregisterReceiver(receiver);
		unbindService(playbackConnection);
		audioService = null;
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return new MivorioActivity.ThemeHelper().hasTheme(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.options_menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The manager expands the playlist it holds, so an empty one of this page's id is handed to it
	 * first; it fills it from the arrays and saves it.
	 */
	private void expandPlaylist() {
		setManagerPlaylist(new Playlist.PlaylistExpander(getClass().getName(), getString(titleRes)).build());
		Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, manager);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesRes);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesRes);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesRes);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFilename());
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if (action.startsWith(managerPrefix)) {
				playlist = getManagerPlaylist();
				((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
			}
			updatePlaybackUi();
		}
	};

	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder<?>)service).serviceRef.get();
			updatePlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	/**
	 * The controls follow the service while it plays this page's playlist: pause while a station is
	 * preparing or playing, play otherwise, and the station's name.
	 */
	private void updatePlaybackUi() {
		boolean ours = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.hasTrack();
		boolean running = ours && !audioService.isPaused();
		findViewById(R.id.play).setVisibility(running ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(running ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.track_title)).setText(ours ? audioService.getNowPlayingText() : "");
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void playTrack(int index) {
		if (audioService == null || playlist == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", managerPrefix);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		playTrack(index);
	}

	/**
	 * Previous and next go to the service while it plays this page's playlist, else they move the
	 * page's selection; shuffle and repeat set the page's playlist and the service's copy of it.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		boolean ours = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		if (id == R.id.play) {
			playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
		} else if (id != R.id.pause && id != R.id.stop && playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			boolean on = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
			playlist.shuffleMode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			if (ours) {
				audioService.getPlaylist().shuffleMode = playlist.shuffleMode;
			}
			Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
		} else if (id == R.id.indicator_repeat) {
			// OFF, ONE_TRACK and ALL_TRACKS, in the order the button goes through them.
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
			playlist.repeatMode = mode;
			if (ours) {
				audioService.setRepeatMode(mode);
			}
			Toast.makeText(this, new int[] {R.string.repeat_is_off, R.string.repeating_current_song,
					R.string.repeating_all_songs}[mode.ordinal()], Toast.LENGTH_SHORT).show();
		} else if (!ours && (id == R.id.prev || id == R.id.next)) {
			if (id == R.id.prev) {
				playlist.previous();
			} else {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			}
			recyclerView.getAdapter().notifyDataSetChanged();
		} else if (audioService != null) {
			startService(new Intent(id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop
					? audioService.getStopAction() : id == R.id.prev ? audioService.getPreviousAction()
					: audioService.getNextAction(), null, this, AudioService.class));
		}
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 6 && playlist != null) {
			pendingItem = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
					}
					infoTask = null;
					pendingItem = null;
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			String[] info = getTrackInfo();
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(info[0]);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, info[1]);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, info[2]);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, info[3]);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, info[4]);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, info[5]);
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		} else if (id == 3) {
			startTrackInfo(pendingItem);
		}
	}

	private void showSection(int heading, int line, int text, String value) {
		int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView)trackInfoView.findViewById(text)).setText(value);
	}

	/** A live stream's 7.html, unless its page could not be read before: then the empty result. */
	void startStreamInfo(AudioItem item, StreamInfoTask.ResultListener listener, String badStreamUrl) {
		if (item.url.equals(badStreamUrl)) {
			listener.onResult(StreamMetadata.empty());
			return;
		}
		StreamInfoTask task = new StreamInfoTask(listener);
		infoTask = task;
		task.execute(item.url);
	}

	/** A file's tags; assetError runs when the app's own file can't be opened. */
	void startTagInfo(AudioItem item, MetadataListener listener, Runnable assetError) {
		if (item.isAsset()) {
			try {
				MetadataLoader task = new MetadataLoader(listener);
				infoTask = task;
				task.execute(openAsset(item));
			} catch (IOException e) {
				infoTask = null;
				handler.post(assetError);
			}
		} else {
			RemoteInfoTask task = new RemoteInfoTask(listener);
			infoTask = task;
			task.execute(item.url);
		}
	}

	AssetFileDescriptor openAsset(AudioItem item) throws IOException {
		return getAssets().openFd(item.url);
	}

	/** The station's name, and the song on the air after it when the stream names one. */
	String getStationTitle(AudioItem item, StreamMetadata result) {
		String eol = System.getProperty("line.separator");
		return result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
	}

	/** The station's status in five lines, or "" for the empty result. */
	String getStationStatus(StreamMetadata result) {
		String eol = System.getProperty("line.separator");
		return result == StreamMetadata.empty() ? ""
				: getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
				+ getString(R.string.metadata_bitrate, result.bitrate);
	}

	/** A stream's track info: the song on the air after the station's name, and the station's status. */
	void showTrackInfo(AudioItem item, StreamMetadata result) {
		trackInfoTitle = getStationTitle(item, result);
		trackInfoShoutcast = getStationStatus(result);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		showingTrackInfo = true;
		showStreamInfoDialog();
	}

	/** A stream's track info is filled: dialog 3 gives way to dialog 2, from its top. */
	void showStreamInfoDialog() {
		removeDialog(3);
		infoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
		showDialog(2);
	}
}
