/*
 * Runs a radio-style track list screen. It builds the playlist from resource arrays, or has the
 * playlist-manager service load, expand and save it, shows it in a RecyclerView, and drives
 * playback by binding to AudioService and sending it action intents. Results from the playlist
 * manager, the audio service and the ringtone service arrive as local broadcasts; inner receivers
 * apply them to the shared `playlist` field, the controls and the list adapter. A track-info
 * dialog fetches stream or file metadata with async tasks. Context-menu actions can set a track as
 * ringtone, notification or alarm sound once the settings-write and storage permissions are
 * granted. onStart binds the service and registers the receivers, and onStop undoes all of it.
 */
package com.mivorio.dev130378.app151528;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the play, pause and stop buttons and any other views wired to it in
 * onClick, and row clicks and context-menu requests from PlaylistAdapter.
 */
public class Radio194648 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	/**
	 * Becomes the playlist's folder. Asset tracks are opened as folder + "/" + url in
	 * onPrepareDialog, and SetRingtoneService receives the same folder.
	 */
	private final static String PLAYLIST_KEY = "Radio194648/radio_playlist_151528_130378_194648";
	/**
	 * Playlist file name given to the playlist manager for every load, save and expand, and to the
	 * load intent carried inside download-and-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Radio194648_playlist.json";
	/**
	 * Merged into the cache service by loadAndMerge right after the service selects its main cache
	 * file in cacheConnection.
	 */
	private final static String CACHE_FILENAME = "Radio194648_cache.dat";
	/**
	 * Key for the first fully visible row, written by saveScrollState and read by updateTrackList
	 * in the activity's own preferences.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Shuffle and repeat modes are stored under these keys in getAudioPrefs as enum names and read
	 * back with valueOf, so renaming an enum constant breaks saved values.
	 */
	private static final String SHUFFLE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_KEY = "REPEAT_MODE";

	// context menu groups, also used as permission request codes:
	private final static int RINGTONE_REQUEST = 1;
	/**
	 * Each of these doubles as the item group id in onItemContextMenu and the permission request
	 * code, so onRequestPermissionsResult can map a result straight back to the sound type.
	 */
	private final static int NOTIFICATION_REQUEST = 2;
	private final static int ALARM_REQUEST = 3;
	private final static int SHARE_GROUP = 4;
	private final static int TRACK_INFO_GROUP = 6;

	// dialogs:
	private final static int TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog. They share values with the group
	 * constants above, but dialog ids and menu groups are separate namespaces, so they do not
	 * collide.
	 */
	private final static int GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound assignment.
	 */
	private final static int WRITE_SETTINGS_CODE = 50;

	// player type passed to the audio service
	private final static int PLAYER_TYPE = 3;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one helper serves every instance. isParentReachable asks it whether the
	 * "material" theme is in use.
	 */
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	/**
	 * Last toolbar swatch color from onToolbarSwatchReady, also used as the music controls
	 * background.
	 */
	private int toolbarColor;

	/**
	 * Text last shown as the track title. It is kept even when the view is missing so
	 * onSaveInstanceState can store it, and AudioServiceReceiver compares it with no_track to
	 * decide whether to blank the title.
	 */
	private String statusText;

	// audio service:
	private AudioService audioService;
	/**
	 * Each receiver field is null while unregistered. onStart registers only when the field is
	 * null, and onStop unregisters and nulls it, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	// cache service:
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Most cache actions in onContextItemSelected fall back
	 * to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so its background loop stops reading activity state.
	 */
	private CacheSyncTask cacheSyncTask;

	// track info dialog:
	private View trackInfoView;
	/**
	 * Track-info dialog content. These fields survive restarts through onSaveInstanceState so
	 * onPrepareDialog can refill a recreated dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. A non-null value after a restart means the fetch was
	 * interrupted, and it is saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it.
	 */
	Cancelable pendingTask;
	/**
	 * URL for which isNewHtml returns false, so a live stream with this URL skips the stream-info
	 * fetch and shows empty metadata. Declared volatile so a write from another thread is seen
	 * here.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist-manager service, which loads, expands and
	 * saves it, rather than being built inline in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Starts track 0 once both the playlist and the service are available. onCreate resets it to
	 * false, and an explicit autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance while the activity is torn down for a
	 * configuration change, and reset in onPause.
	 */
	private boolean configChanging;

	// track list:
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation when this is true.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private Cancelable infoTask;

	// player controls:
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet chosen. onCreate replaces it with ColorNames.getDefault, and share text
	 * uses its color name as a fallback.
	 */
	int accentColor = -1;

	/**
	 * Sound type (one of the request constants) and row position held across the settings and
	 * storage permission steps. -1 means nothing pending. Both are saved so a restart mid-flow can
	 * still finish.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused, so quick successive mode messages replace each other instead of
	 * queuing.
	 */
	private Toast toast = null;

	/**
	 * ARGB control colors. applyThemeColors overwrites them from the theme or the toolbar swatch.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set and clears both, which prevents a double bind or an
	 * unbind without a bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility phase of the paused-time blink, flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so posted runnables such as the dialog work in
	 * showTrackInfo run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Row to play once the service connects, taken from the "AutoPlayTrack" extra only on first
	 * creation. -1 means none, and it is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the two playlists when the service connects. If the service already holds a
	 * non-empty playlist that isSameAs ours, the service's object is adopted so index and state
	 * stay shared. If the service's playlist is empty or null, ours is handed over. A different
	 * non-empty playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder)
		{
			// The service comes from the binder's serviceRef. Later checks guard against
			// audioService being null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerState();

			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				// Compared only when the activity already has a playlist. Otherwise a playlist
				// broadcast later hands it over through syncServicePlaylist.
				Playlist playlist1 = audioService.getPlaylist();

				if (playlist1 != null && playlist1.size() != 0)
				{
					// Replacing the field with the service's instance means later index changes
					// made here are seen by the service too.
					if (playlist.isSameAs(playlist1))
					{
						playlist = playlist1;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist1);
					}
				} else
				{
					// A null or empty service playlist is treated as free to take ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play row wins. The early return skips the track-0 start below
				// so only one play request is sent.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service to its cache file, then merges this screen's own cache data file
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");

			cacheService.loadAndMerge(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// Clearing infoTask on disconnect stops a later caller from using a task tied to the
			// lost service.
			infoTask = null;
		}
	};

	// Blinks the current time while playback is paused.
	private PeriodicRunner progressBlinker = new PeriodicRunner(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Visibility alternates on each tick: the first tick shows the time, the next
				// hides it, and so on. stopBlinking forces it visible again.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position once a second and reschedules itself only while the service
	 * reports playing. A pause or stop therefore ends the loop without an explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seek = audioService.getPosition();

					// getPosition returns -1 when there is no position. The bar then gets -1,
					// which ProgressBar clamps to its minimum, and the time reads 0:00.
					if (seek != -1)
					{
						seekBar.setProgress(seek);
						setTimeText(TimeFormatter.format(seek));
					} else
					{
						seekBar.setProgress(seek);
						setTimeText("0:00");
					}

					// Posting on whichever view exists ties the callback to that view. onStop
					// removes it from both views.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				} else
				{
					int seek = audioService.getPosition();

					if (seek != -1)
					{
						setTimeText(TimeFormatter.format(seek));
					} else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation is allowed only when the theme helper reports the "material" theme.
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns true if this is a detail activity.
	 *
	 * @return True if this is a detail class, false if it is a home class.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Radio194648_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Android delivers an empty grantResults array when the request is interrupted, which is why
	 * the length is checked before reading index 0. Each granted request code maps to its
	 * RingtoneManager type, for example NOTIFICATION_REQUEST (2) to TYPE_NOTIFICATION.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending fields are cleared whatever the outcome, including denial, so a later unrelated
		// result cannot replay an old request.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings screen's result code does not say whether access was granted, so
	 * canWriteSettings is checked again. On success the flow moves to the storage-permission step
	 * with the saved type and row.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data)
	{
		if (requestCode == WRITE_SETTINGS_CODE)
		{
			// If either pending value was lost, for example by a restart that did not restore it,
			// nothing runs.
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
			} else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Setup order matters: controls are inflated before the buttons are looked up, saved state is
	 * read before the playlist decision, and the playlist decision needs showingTrackInfo from the
	 * saved state.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194648_activity_title);

		// Replaces the stub with radio_controls. NO_ID makes the inflated root keep its own id,
		// and the stub is hidden if inflation yields nothing.
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View controlsView = musicControlsView.inflate();

			if (controlsView == null)
				musicControlsView.setVisibility(View.GONE);
		}

		// Looked up only after the stub has been inflated, because the buttons live in the
		// inflated layout.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The list rows are given a fixed size, so adapter content changes do not force the
		// RecyclerView itself to resize.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ColorNames.getDefault(this);

		// True if track info was being shown or fetched before a restart.
		boolean trackInfoPending;

		// The key names here must match those written in onSaveInstanceState.
		if (state != null)
		{
			trackInfoPending = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrack = (AudioItem)state.getParcelable("GettingTrackInfo");

			// An unfinished metadata fetch counts as pending track info, just like an open info
			// dialog.
			if (pendingTrack != null)
				trackInfoPending = true;

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			// The title view exists after inflation, so the restored text appears immediately.
			statusText = state.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");

			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
			pendingSoundType = state.getInt("PendingSoundType", -1);
			pendingTrackIndex = state.getInt("PendingTrackIndex", -1);
		} else
		{
			trackInfoPending = false;
		}

		// Read only on first creation, so a rotation or restore does not start the same track
		// again.
		Intent intent = getIntent();

		if (intent != null && state == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always false on creation. Any auto play comes from autoPlayTrack.
		autoPlayFirst = false;

		// Starts work only when the playlist manager is idle. If it is already loading or
		// expanding, its broadcast will deliver the playlist instead.
		if (!Radio194648_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194648_track_types, R.array.Radio194648_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Maximum age of the saved playlist: 24*60*60*1000 = 86,400,000 ms, one day. It is
				// 0 when track info was showing or being fetched before the restart.
				long maxSavedPlaylistAge = (!showingTrackInfo && !trackInfoPending ? 24l*60l*60l*1000l : 0);
				loadPlaylist(maxSavedPlaylistAge);
			} else
			{
				// For a non-expandable playlist, the list is built synchronously from the resource
				// arrays with the saved shuffle mode and repeat OFF, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_KEY;
				expander = expander.withResources(this, R.array.Radio194648_track_files, R.array.Radio194648_track_titles,
						R.array.Radio194648_track_descriptions, R.array.Radio194648_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlayMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				updateTrackList();
			}
		} else
		{
			// While the manager is busy, only a fresh start recomputes the expandable flag. A
			// restore keeps the saved value, and an expansion in progress resumes the refresh
			// spinner.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194648_track_types, R.array.Radio194648_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio194648_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// screen rotation:

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyThemeColors to derive the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialogs are created once by the managed-dialog mechanism and refilled in onPrepareDialog on
	 * each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(Radio194648.this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(Radio194648.this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both the OK button and a cancel clear the flag, so a closed dialog is
						// not reopened after a restart.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case GETTING_TRACK_INFO:
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);

				// Cancelling the spinner cancels the fetch and removes the dialog, so the next
				// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
				p.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});

				return p;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the action bar menu. Share is pinned as an always-visible action or removed. Refresh
	 * is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The item is configured twice in a row with the same show-as-action setting, then given
		// the share icon.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// If a refresh started before this menu existed, progressRunning is true and the animation
		// starts on the newly found item.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressRunning)
				startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument overload comes from MivorioActivity.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on every showDialog. TRACK_INFO fills the view from the saved fields, and
	 * GETTING_TRACK_INFO starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id,
			Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO:
				// Each section (artist, album, year, stream info, description) has a heading, a
				// line and a text view, shown only when its string is non-empty and hidden with
				// GONE otherwise. The variables named for artist are reused for every section.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (text != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text.setText(trackInfoTitle);
						else
							text.setText(getString(R.string.track_has_no_title));
					}

					// An empty artist string, as setTrackInfo always writes, hides all three
					// artist views.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					artistHeading = trackInfoView.findViewById(R.id.album_heading);
					artistLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					artistHeading = trackInfoView.findViewById(R.id.year_heading);
					artistLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					// Shoutcast info:

					artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					artistHeading = trackInfoView.findViewById(R.id.description_heading);
					artistLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied through post, so it runs after
							// the description text has been set rather than immediately.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;

			// Selects a fetcher by track kind. Live streams use StreamInfoTask unless their URL
			// matches lastBadHtml, asset files use MetadataLoader on an asset descriptor, and
			// other files use RemoteInfoTask. The listener later calls showTrackInfo.
			case GETTING_TRACK_INFO:
				if (pendingTrack != null)
				{
					final AudioItem item = pendingTrack;

					// A stream whose URL matches lastBadHtml goes straight to the dialog with
					// StreamMetadata.empty(), which setTrackInfo treats as no metadata.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.url))
						{
							pendingTrack = item;

							StreamInfoTask task = new StreamInfoTask(new Radio194648_StreamInfoListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.url});
						} else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else
					{
						pendingTrack = item;

						Radio194648_MetadataTrackInfoListener listener = new Radio194648_MetadataTrackInfoListener(this, item);

						// Example: folder "f" and url "a.mp3" open the asset "f/a.mp3". An empty
						// or null folder opens the url as is.
						if (item.isAsset())
						{
							MetadataLoader task = new MetadataLoader(listener);

							pendingTask = task;

							try
							{
								String fileName = item.url;
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e)
							{
								e.printStackTrace();

								// A missing asset clears the pending state before posting the
								// error runnable, so a restart will not retry the fetch.
								pendingTask = null;
								pendingTrack = null;

								if (handler != null)
									handler.post(new Radio194648_AssetErrorTrackInfoRunnable(this, item));
							}
						} else
						{
							// Non-asset files are fetched by URL through RemoteInfoTask with the
							// same listener.
							RemoteInfoTask task = new RemoteInfoTask(listener);

							pendingTask = task;
							task.execute(new String[]{item.url});
						}
					}
				} else
				{
					// A null pendingTrack reaches here when the dialog is prepared without a
					// selected track. The error is posted and logged.
					if (handler != null)
						handler.post(new Radio194648_UnableToGetTrackInfoRunnable(this));

					Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Marks that the activity is being torn down for a configuration change. onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(Radio194648.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch so its listener does not call back into a destroyed activity. The
	 * service was already unbound in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;

		// Only the reference is dropped. The service keeps running independently.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles action bar items. Unhandled items fall through to the superclass, and the shuffle
	 * cases leave handled false, so those items also reach the superclass after setPlayMode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Always shows the no_current_track message, without scrolling.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Refresh stores the scroll position, then asks the manager to rebuild the playlist
			// and starts the spinner.
			case R.id.refresh:
				saveScrollState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio194648");
				Analytics.trackDiagnostic("Radio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;

			// Share text is built from the service's now-playing text, then the playlist's current
			// item, then the accent color name. Example: now-playing "Song" with a URL-showing
			// track gives listening_to("Song") + " " + the url.
			case R.id.share:
				String shareText = "";

				// A now-playing text equal to no_track is treated as empty, so the placeholder is
				// never shared.
				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();

					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, text);
					}

					AudioItem track = audioService.getCurrentItem();

					if (track != null && track.showsUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track. describeTrack already wraps its result
					// in listening_to.
					shareText = describeTrack(playlist.getCurrentItem());
				}

				// Last fallback, so the share text is never empty.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;

			// Shuffle changes made from the menu pass no message, so no toast is shown.
			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Stop goes to the service as a start command carrying its stop action, which needs an
			// existing service reference.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
		}

		// Gives the superclass any item this switch did not handle.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled = true;
		}

		return handled;
	}

	/**
	 * The list position and player state are stored here because onPause always runs before the
	 * activity can be killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveScrollState();
		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return from the background, an expandable playlist is refreshed based on the manager's
	 * stored status. EXPANDED triggers a new expansion, SAVED triggers a load with one-day maximum
	 * age, and any other status leaves it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio194648_PlaylistManager.readStatus(this);

			// The return skips the load below, so only one manager request is sent.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24l*60l*60l*1000l);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the dialog and playlist flags that onCreate restores. The key names must stay in step
	 * with onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrack != null)
			state.putParcelable("GettingTrackInfo", pendingTrack);

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressRunning);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
		state.putInt("PendingSoundType", pendingSoundType);
		state.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	/**
	 * Binds the audio service, registers the three local receivers and refreshes the controls.
	 * onStop reverses each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reread on each start so a preference change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not already bound or binding.
		if (!serviceBound && !serviceStarting)
		{
			// Set before bindService so another call before the connection arrives does not bind
			// again.
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, Radio194648.this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, matching the nulling in onStop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Has effect only if the service reference is already set and serves this playlist.
		refreshPlayerState();
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds, unregisters the receivers, and stops
	 * blinking and polling. View references are cleared so they are looked up again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, because that work already produces a
		// saved file.
		if (playlistExpandable && !Radio194648_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds after a completed or pending bind and clears both flags so onStart binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// A null title view makes refreshPlayerState reload the title from the service after a
		// restart.
		trackTitleView = null;

		if (progressBlinker != null)
			progressBlinker.stop();

		// The view is forced visible in case the blinker stopped while it was hidden, and its
		// polling callback is removed.
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch. The background is then left alone, but the accent color is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor)
	{
		if (toolbarSwatchColor != -1)
		{
			toolbarColor = toolbarSwatchColor;

			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Plays the clicked row and logs a play event.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio194648");
	}

	/**
	 * Builds a row's context menu. Each item's group id selects the action and its item id carries
	 * the row position, which onContextItemSelected reads back with getItemId.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu,
			int position)
	{
		AudioItem track;

		// An invalid position leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			track = playlist.getItem(position);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone, following hasPhoneService.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the row position in the item id. Sound assignments go
	 * through the settings-write permission first, then the storage permission. Groups 11 to 19
	 * are cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		AudioItem track;

		// A -1 item id carries no row, so the item goes to the superclass.
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Without settings-write access, the type and row are parked in the pending fields and
			// the user is sent to the system screen. onActivityResult picks the flow up again.
			case RINGTONE_REQUEST:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(RINGTONE_REQUEST, trackIndex);
					else
						requestSettingsPermission(RINGTONE_REQUEST, trackIndex);
				}
				break;

			case NOTIFICATION_REQUEST:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(NOTIFICATION_REQUEST, trackIndex);
					else
						requestSettingsPermission(NOTIFICATION_REQUEST, trackIndex);
				}
				break;

			case ALARM_REQUEST:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(ALARM_REQUEST, trackIndex);
					else
						requestSettingsPermission(ALARM_REQUEST, trackIndex);
				}
				break;

			case SHARE_GROUP:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						track = playlist.getItem(trackIndex);

						if (track != null)
						{
							String shareText = describeTrack(track);

							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			// Parks the track in pendingTrack and shows the spinner. onPrepareDialog then starts
			// the fetch.
			case TRACK_INFO_GROUP:
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);

					if (track != null)
					{
						track.type.isLiveStream();
						pendingTrack = track;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;

			// Queues a download whose completion fires a PendingIntent that starts the service's
			// PLAY action with the row index, player type, playlist id, manager prefix and an
			// optional title. The playlist load intent is attached so the playlist can be
			// reloaded.
			case 11: // (Cache) Download and play when done
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents with equal intents and request codes would otherwise
						// resolve to one shared instance.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = track.title;
						// When the download completes, start the player.
						Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE);

						if (p != null)
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", p.id);

						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio194648_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);

						// A separate PendingIntent for loading the playlist file is wrapped inside
						// the play intent.
						Intent playlistIntent = Radio194648_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// If the PendingIntent cannot be created, the user is told and the
						// download is not started.
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Uses the bound cache service directly when it is available, or starts
						// AudioCacheService with a DOWNLOAD intent that carries the same autoplay
						// intent.
						if (cacheService != null)
						{
							cacheService.startDownload(track.url, false, true, pendingIntent);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio194648");
					}
				}
				break;

			case 12: // (Cache) Download only
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(track.url);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13: // (Cache) Cancel download
				if (playlist != null && cacheService != null)
				{
					track = playlist.getItem(trackIndex);

					if (track != null)
						cacheService.cancelDownload(track.url);
				}
				break;

			case 14: // (Play) Play cached
			case 15: // (Play) Play uncached
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio194648");
				break;

			case 16: // (Play) Pause
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (isCurrent && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // (Play) Stop
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (isCurrent && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets the saved playback progress for a row. For the currently playing row the
			// service position is also reset, and any reset refreshes the list.
			case 18: // (Play) Cancel playback and reset cache progress
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

					// Progress is reset only when the row is the current track of the playlist the
					// service is using.
					if (isCurrent && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);

						reset = true;
					} else if (cacheService != null)
					{
						// For any other row only the cache progress is zeroed, and only when the
						// cache service is bound.
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // (Cache) Delete from cache
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);

					if (track != null)
					{
						if (cacheService != null)
						{
							String uri = track.url;
							cacheService.deleteCache(uri);
						} else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every recognized group returns true, even when its feature flag is off and nothing
		// happened.
		return true;
	}

	/**
	 * Handles the control buttons. Play, pause and stop need a service reference. Prev and next
	 * act through the service when it plays this playlist and otherwise move the local index.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio194648");
				}
			} else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev)
			{
				// When the service is not on this playlist, only the highlighted row moves and
				// nothing plays.
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next)
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle)
			{
				// Example: the mode is SEQUENTIAL, so shuffle turns on with the
				// audio_shuffle_is_on toast.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat)
			{
				// Example: ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Colors the play, pause and stop icons and the title and time text. -1 means no explicit
	 * color: the text color of the toolbar theme is used if the theme defines one, and otherwise
	 * the previous controlColor is kept.
	 */
	private void applyThemeColors(int color)
	{
		// Without an explicit color, derive the control color from the toolbar theme.
		if (color == -1)
		{
			int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (resourceId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
				controlColor = color;
			}
		} else
		{
			controlColor = color;
		}

		// tintColor starts as the control color and is replaced by the theme's active color when a
		// toolbar theme exists. The views below are colored with controlColor.
		tintColor = controlColor;
		int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resourceId != 0)
			tintColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, resourceId), controlColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(controlColor);

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(controlColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Converts a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, and callers pass only the three types handled here.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Returns "radio_event", the lower-cased "Radio" with "_event" appended.
	 */
	private static String getEventName()
	{
		final String appType = "Radio";
		return appType.toLowerCase() + "_event";
	}

	/**
	 * True only when the service reference and local playlist both exist and the service's
	 * playlist isSameAs ours. Most playback-driven UI updates are gated on it.
	 */
	private boolean isCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null URL counts as not new. Any other URL is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the path is null or empty. Otherwise checks
	 * whether the cache service's path for this entry exists on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	private void startBlinking()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}

	/**
	 * Visibility is restored only when both objects exist, because stopping the blinker may leave
	 * the time hidden.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setTimeText("0:00");
	}

	/**
	 * Second permission stage, needing storage write access. The type and row are stored first,
	 * then the user sees a rationale dialog, is asked directly, or the sound is set at once if
	 * access is already granted. The request code equals the sound type, so
	 * onRequestPermissionsResult can finish the job.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex)
	{
		pendingSoundType = requestType;
		pendingTrackIndex = trackIndex;

		// Granting or denying in the system dialog is handled in onRequestPermissionsResult.
		// Declining the rationale clears the pending values here.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// A rationale is shown when Android reports the user denied the request before.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// The result is handled in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio194648.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingSoundType);
									break;

								default:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else
			{
				// The request code is the sound type, for example ALARM_REQUEST (3), matching the
				// cases in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else
		{
			// The permission has already been granted.
			switch (requestType)
			{
				case RINGTONE_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist no older than the given age. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent loadIntent = new Intent("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.action.LOAD",
				null, Radio194648.this, Radio194648_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * If the refresh item exists its action view is expanded. If not, progressRunning stays true
	 * so onCreateOptionsMenu can start the animation when the item appears.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

		progressRunning = (refreshItem == null);
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressRunning = false;
	}

	/**
	 * Called by the metadata listeners. It clears the pending fetch at once and posts the dialog
	 * work to the main-thread handler, so it may be called from any thread.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			// The spinner dialog is removed before the info dialog is shown. The scroll offset is
			// reset so a new track starts at the top.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);

					String label = (isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
					Analytics.trackDiagnostic("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Fills the info fields from the track and optional stream metadata. Artist, album and year
	 * are always set to empty strings, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String info;

		// Compared by reference, so only the object returned by StreamMetadata.empty() counts as
		// no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Example: item "Station" with song title "Tune" gives the title "Station", a blank
			// line, then "Tune". A non-zero status picks the online string, followed by listener
			// counts and bitrate, each on its own line.
			info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
					getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else
		{
			trackInfoTitle = item.title;
			info = "";
		}

		// The stream-info section is empty whenever there is no metadata, so onPrepareDialog hides
		// it.
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the new playlist to the audio service, keeping the current track if it is the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist is a different list, the service is left untouched. When it
		// is the same list in another object, the current index is carried over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// If the service's playlist equals the one held here, no index mapping is needed,
				// and only the player state is copied.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only if it still points at the track the service
					// is playing. Otherwise the track is looked up in the new list, first as an
					// item and then by URL, giving -1 if it is absent.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = newPlaylist.indexOf(current);

							if (index == -1)
								index = newPlaylist.indexOfUrl(current.url);
						} else
						{
							index = -1;
						}
					}

					// Invalid indexes such as -1 leave the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The playback state is copied into the new playlist so the rows can show it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant. Cancelling
	 * by back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API level 23 this always returns true. From 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		// On older devices the permission is automatically granted. On Marshmallow permission must be obtained.
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= 23)
			hasPermission = Settings.System.canWrite(this);

		return hasPermission;
	}

	/**
	 * Stores the pending type and row, then asks for confirmation before opening the system
	 * write-settings screen for this package. The result arrives in onActivityResult under
	 * WRITE_SETTINGS_CODE.
	 */
	private void requestSettingsPermission(int requestType, int trackIndex)
	{
		pendingSoundType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// The system screen is opened for this app's own package.
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
							startActivityForResult(permissionIntent, WRITE_SETTINGS_CODE);
							break;

						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty. For example, title
	 * "Song", album "A" and year "1999" give "Song (A, 1999)". A named track gets its uri
	 * appended. Without a title, the uri is used alone. A non-empty result is wrapped in
	 * listening_to, and an empty one is returned as is.
	 */
	private String describeTrack(AudioItem track)
	{
		String shareText = "";

		if (track != null)
		{
			String text = track.title;

			if (text != null && text.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title "Song" with only artist "B" gives "Song (B)". With no album,
				// artist or year, the title stands alone.
				if (hasAlbum || hasArtist || hasYear)
				{
					shareText = text + " (";

					if (hasAlbum)
					{
						shareText += album;

						if (hasArtist)
						{
							shareText += ", ";
							shareText += artist;
						}

						if (hasYear)
						{
							shareText += ", ";
							shareText += year;
						}
					} else if (hasArtist)
					{
						shareText += artist;

						if (hasYear)
						{
							shareText += ", ";
							shareText += year;
						}
					} else if (hasYear)
					{
						shareText += year;
					}

					shareText += ")";
				} else
				{
					shareText = text;
				}

				if (track.showsUrl())
				{
					if (shareText.length() > 0)
						shareText += " ";

					shareText += track.url;
				}
			} else
			{
				// A track without a title falls back to its URL, whatever showsUrl returns.
				text = track.url;

				if (text != null && text.length() > 0)
					shareText = track.url;
			}
		}

		return (shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText));
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and persists it. The toast is
	 * shown only for a non-empty message, and menu actions pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored as the enum name and committed synchronously, so getRepeatMode sees the
				// value immediately.
				editor.putString(REPEAT_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the shuffle mode on the local playlist and separately on the service's playlist object,
	 * which can differ from the local one, then persists it.
	 */
	private void setPlayMode(Playlist.ShuffleMode shuffleMode,
			String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist pl = null;

		if (audioService != null)
			pl = audioService.getPlaylist();

		// The service's playlist is changed in place, so playback picks up the mode without being
		// handed a new playlist.
		if (pl != null)
			pl.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Ignores null or empty messages. The single toast is created lazily with empty text, then
	 * updated and shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives a restart.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Shows pause and hides play only while running and the service is on this playlist. In every
	 * other case play is shown and pause is hidden.
	 */
	private void updatePlayControls(boolean running)
	{
		boolean playing = (running && isCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Syncs the title, time and buttons from the service. It does nothing unless the service is on
	 * this playlist.
	 */
	private void refreshPlayerState()
	{
		if (audioService == null || !isCurrentPlaylist())
			return;

		if (audioService.hasTrack())
		{
			// The title is reloaded only when the view reference was cleared, as onStop and
			// playTrack do. This keeps a title set by a broadcast, such as an error message.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int seek = audioService.getPosition();

			if (seek == -1)
			{
				setTimeText("0:00");
			} else
			{
				setTimeText(TimeFormatter.format(seek));
			}

			// The polling loop is removed before it is reposted, so repeated refreshes do not
			// stack several loops.
			if (audioService.isPlaying() && timeCurrentView != null)
			{
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}

		} else
		{
			setTimeText("0:00");
		}

		updatePlayControls(audioService.isPlaying());
	}

	/**
	 * Stores the first fully visible row and, if a playlist exists, its player state and current
	 * index in the activity's own preferences.
	 */
	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, and it is stored as 0.
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat, separate from the activity's own
	 * getPreferences file that holds the scroll state.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins over the playlist's mode, and OFF is the final default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		String savedMode = (prefs != null ? prefs.getString(REPEAT_KEY, null) : null);

		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
		// name.
		if (savedMode != null)
			return Playlist.RepeatMode.valueOf(savedMode);

		return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	/**
	 * Returns the saved shuffle mode, otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAudioPrefs();
		String savedMode = (prefs != null ? prefs.getString(SHUFFLE_KEY, null) : null);

		if (savedMode != null)
			result = Playlist.ShuffleMode.valueOf(savedMode);

		// valueOf never returns null, so this branch runs only when nothing was saved. The
		// playlist's mode is returned as is, which may be null.
		if (result == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;

			if (audioService != null)
				return audioService.getShuffleMode();

			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so it is set before
	 * the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.action.SAVE",
				null, Radio194648.this, Radio194648_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Replaces whatever playlist the manager held, for example one from an expansion.
		Radio194648_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Makes the row current, hands the playlist to the service and starts playing that row. If the
	 * service is not bound, the same play intent is used to bind.
	 */
	private void playTrack(int trackIndex)
	{
		AudioItem track;

		// The index is set even when the row cannot be played, so the list highlight still moves.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

		if (adapter != null)
		{
			track = (AudioItem)adapter.getItem(trackIndex);
		}
		else
		{
			track = null;
		}

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio194648.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;

			// Binding with the play intent makes onServiceConnected run, which finishes the state
			// sync.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
			{
				refreshPlayerState();
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, either of
	 * which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio194648_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The seed playlist carries the folder, id, saved shuffle mode and repeat OFF for the
		// manager to fill in.
		Radio194648_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio194648_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio194648_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio194648_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio194648_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist.
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates or updates the adapter, restores the saved scroll row and starts any pending auto
	 * play.
	 */
	private void updateTrackList()
	{
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio194648));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Start a pending auto play once the playlist is available.
		if (playlist != null && audioService != null)
		{
			// An explicit row plays if the service is stopped, or if it is paused on a different
			// playlist, because && binds tighter than ||. Example: paused on this same playlist
			// means no play, and autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else
			{
				// Without a pending auto play the method returns here, and the flag reset below is
				// skipped.
				if (!autoPlayFirst)
					return;

				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a phone exists when a ringtone is requested. Each failure
	 * shows its own toast, and success hands the work to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex,
			int soundType)
	{
		String state;

		state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				} else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if ((hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE))
					{
						// Notification and alarm sounds are allowed without a phone. Only
						// TYPE_RINGTONE needs one.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Registered for both ringtone result actions, and takes no action on either.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String received = intent.getAction();

			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(received))
			{
				// Do nothing.
			} else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(received))
			{
				// Do nothing.
			}
		}
	}

	/**
	 * Applies playlist-manager results. A loaded or expanded playlist replaces the field, receives
	 * the saved modes and is passed to the service. A failed load triggers an expansion, and
	 * expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String received = intent.getAction();

			// A loaded playlist is saved again at once, and the paused blink resumes if the
			// service is on this playlist.
			if ("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(received))
			{
				// Computed against the previous playlist before it is replaced. A service without
				// a playlist also counts.
				boolean	isPlaying = false;

				if (audioService != null)
					isPlaying = (audioService.getPlaylist() == null ||
								 audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist loadedPlaylist = Radio194648_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					// Re-saving through the manager writes the file again with the applied modes.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					refreshPlayerState();

					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(received))
			{
				// Nothing usable was saved, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(received))
			{
				// Same handling as a load, except the manager already saved the playlist and the
				// spinner stops even if no playlist came back.
				boolean	isPlaying = false;

				if (audioService != null)
					isPlaying = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist loadedPlaylist = Radio194648_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				// Stopped outside the null check, so the spinner never stays on after an
				// expansion.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(received))
			{
				// Ignore.
			} else if ("com.mivorio.dev130378.app151528.Radio194648.PlaylistManager.broadcast.ERROR".equals(received))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name. Load and
					// save errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives cache-service broadcasts and ignores them.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles broadcasts from the audio service.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Turns playback broadcasts into UI changes. Everything is ignored unless the service's
		 * playlist is this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String received = intent.getAction();

			// A service playing another screen's playlist must not overwrite this screen's
			// controls.
			if (!isCurrentPlaylist())
				return;

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(received))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown. Each state sets the
				// buttons and the blink, then the list is redrawn so row indicators match.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayControls(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Stopped:
						// A stop zeros the bar and time, and clears any leftover title such as an
						// error message, unless the title is already no_track.
						resetProgress();

						updatePlayControls(false);

						stopBlinking();

						// Clear any title set by an error message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						refreshPlayerState();
						updatePlayControls(true);

						stopBlinking();

						break;

					case Paused:
						updatePlayControls(false);

						startBlinking();

						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(received))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(received))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While stopped, a new text blanks the title
				// unless the title is already no_track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				} else
				{
					// A stopped service should not show a track name, so the title is cleared
					// instead.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(received))
			{
			} else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(received))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");

				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	/**
	 * Background task that reconciles cache entries with files on disk and the player's state, and
	 * returns true when anything changed so onPostExecute redraws the list. The activity field
	 * must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Read on the worker thread. The task reaches the activity's playlist and services only
		 * through this field.
		 */
		Radio194648 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;

			// Runs only when both a playlist and a bound cache service exist, and checks
			// isCancelled between rows so onStop's cancel ends the loop.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean wifi = NetworkState.isCacheAvailable();
				boolean online = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// player item.
					final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playerItem;

					if (isSamePlaylist)
					{
						playerItem = activity.audioService.getCurrentItem();
					} else
					{
						playerItem = AudioItem.empty();
					}

					int size = activity.playlist.size();
					boolean hasCacheEntry;
					boolean isPlayerItem;

					// Example: a row in PLAYING state that is not the player's item becomes
					// STOPPED, and the player's own row is set to PLAYING, STREAMING or PAUSED
					// from the service.
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String itemKey = item.url;

							isPlayerItem = item.isSameAs(playerItem);
							hasCacheEntry = activity.cacheService.hasCacheEntry(itemKey);

							// A cached entry keeps its flag only if caching is available and its
							// file exists. A DOWNLOADED entry is flagged as cached when its file
							// exists and is otherwise reset to NONE.
							if (hasCacheEntry)
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
								boolean useSaveFromNetwork = false;

								// Kept entries are dropped when their cached file is gone.
								if (cacheItem.cached)
								{
									// The flag needs both cache availability and an existing
									// non-empty file path.
									useSaveFromNetwork = wifi &&
											(activity.cacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (!useSaveFromNetwork)
									{
										activity.cacheService.setItemFlag(itemKey, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Both outcomes change the entry, so result becomes true
									// either way.
									useSaveFromNetwork = wifi &&
											(activity.cacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (useSaveFromNetwork)
									{
										activity.cacheService.setItemFlag(itemKey, true);
									} else
									{
										activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}

									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Reads the state captured before the updates above. A queued,
								// downloadable, non-stream item starts downloading when downloads
								// are allowed.
								if (online && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.url);
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// A row still marked playing or streaming is stopped unless it
									// is the player's current item on this playlist.
									if (!isSamePlaylist || !isPlayerItem)
									{
										activity.cacheService.setItemStatus(itemKey,
												CacheItem.CacheState.STOPPED);

										result = true;
									}
								}
							}

							// The player's row follows the service. A stopped service leaves the
							// row unchanged through continue.
							if (isSamePlaylist && isPlayerItem)
							{
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								} else
								{
									// Neither playing nor paused, so the entry is not updated.
									continue;
								}

								activity.cacheService.setItemStatus(itemKey, state);
								result = true;
							}
						}
					}
				} else
				{
					// Without an audio service only the file checks run. Rows without a cache
					// entry, or whose cached file is fine, are skipped.
					int size = activity.playlist.size();

					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String itemKey = item.url;

							boolean hasCacheEntry = activity.cacheService.hasCacheEntry(itemKey);

							if (hasCacheEntry)
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
								boolean useSaveFromNetwork;

								// Rows that skip both branches continue, so result is set only
								// when an entry changed.
								if (cacheItem.cached)
								{
									useSaveFromNetwork = wifi &&
											(activity.cacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (useSaveFromNetwork)
										continue;

									activity.cacheService.setItemFlag(itemKey, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									useSaveFromNetwork = wifi &&
											(activity.cacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (useSaveFromNetwork)
									{
										activity.cacheService.setItemFlag(itemKey, true);
									} else
									{
										activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
								} else
								{
									continue;
								}

								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.cacheService;
			}

			return new Boolean(result);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. The list is redrawn only when the task finished uncancelled and
		 * reported a change.
		 */
		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
