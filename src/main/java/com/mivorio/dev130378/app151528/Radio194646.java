package com.mivorio.dev130378.app151528;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 * The stations of R.array.Radio194646_track_*, kept by Radio194646_PlaylistManager and played
 * through AudioService. A station's context menu shows its track info, gathered by the helper
 * classes nested at the end of this file.
 */
public class Radio194646 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static final String PLAYLIST_FILENAME = "Radio194646_playlist.json";
	private static final String EXTRA = "com.mivorio.dev130378.app151528.extra.";
	private static final String MANAGER_EXTRA = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
	private static final String MANAGER_BROADCAST = Radio194646_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String AUDIO_BROADCAST = "com.mivorio.dev130378.app151528.broadcast.";

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private AudioService audioService;
	private View trackInfoView;

	// Track info, filled by the nested helpers and shown in dialog 2.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/** The stream whose 7.html could not be read: it is not asked again. */
	String lastBadHtml;
	AudioItem pendingItem;
	Cancelable infoTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194646_activity_title);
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
		IntentFilter filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(AUDIO_BROADCAST + "STATE_CHANGED");
		filter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);
		startService(Radio194646_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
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
		return getString(R.string.Radio194646_activity_title);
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
		Radio194646_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander(getClass().getName(), getString(R.string.Radio194646_activity_title)).build());
		Intent intent = new Intent(Radio194646_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				Radio194646_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio194646_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio194646_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio194646_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio194646_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if (action.startsWith(MANAGER_BROADCAST)) {
				playlist = Radio194646_PlaylistManager.getCurrentPlaylist();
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
		intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio194646_PlaylistManager.getActionPrefix());
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		playTrack(index);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.play) {
			playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
		} else if (audioService != null) {
			startService(new Intent(v.getId() == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(),
					null, this, AudioService.class));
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

	/**
	 * Dialog 3 starts the pending item's task: a live stream's 7.html, or the tags of a file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item == null) {
				handler.post(new UnableToGetInfoRunnable(this));
			} else if (item.type.isLiveStream()) {
				if (item.url.equals(lastBadHtml)) {
					showStreamInfo(item, StreamMetadata.empty());
					return;
				}
				StreamInfoTask task = new StreamInfoTask(new TrackInfoResultListener(this, item));
				infoTask = task;
				task.execute(item.url);
			} else if (item.isAsset()) {
				try {
					MetadataLoader task = new MetadataLoader(new TrackInfoMetadataListener(this, item));
					infoTask = task;
					task.execute(getAssets().openFd(item.url));
				} catch (IOException e) {
					infoTask = null;
					handler.post(new TrackInfoErrorRunnable(this, item));
				}
			} else {
				RemoteInfoTask task = new RemoteInfoTask(new TrackInfoMetadataListener(this, item));
				infoTask = task;
				task.execute(item.url);
			}
		}
	}

	private void showSection(int heading, int line, int text, String value) {
		int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView)trackInfoView.findViewById(text)).setText(value);
	}

	/**
	 * A stream's track info: the song on the air after the station's name, and the station's
	 * status. An empty result shows the station alone.
	 */
	void showStreamInfo(AudioItem item, StreamMetadata result) {
		removeDialog(3);
		infoTask = null;
		pendingItem = null;
		String eol = System.getProperty("line.separator");
		trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
		trackInfoShoutcast = result == StreamMetadata.empty() ? ""
				: getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
				+ getString(R.string.metadata_bitrate, result.bitrate);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	void removeTrackInfoDialog() {
		infoTask = null;
	}

	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

final class TrackInfoErrorRunnable implements Runnable {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

final class TrackInfoMetadataListener implements MetadataListener {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Null metadata gives empty strings, not nulls, for artist, album and year. All fields are
     * filled and updateTrackInfo runs before the dialog is prepared and shown.
     */
    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio194646 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio194646 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showStreamInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 fall through to store the stream's url on owner; any other code is
     * ignored.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        owner.lastBadHtml = url;
    }
}

final class UnableToGetInfoRunnable implements Runnable {
    final Radio194646 owner;

    UnableToGetInfoRunnable(Radio194646 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Owner doubles as the toast's context, so it must still be valid when this runs.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
}
