/*
 * Runs a playback screen that lists tracks in a RecyclerView and drives them through a bound
 * AudioService, with local broadcasts carrying updates in both directions. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio117429_PlaylistManager, whose
 * broadcasts swap a new list in and merge the service's current track into it. onStart binds the
 * service and registers three receivers and onStop undoes each step, so the two must stay paired.
 * Context-menu actions carry the track position in the menu item id, and sound-setting requests
 * survive permission screens through pendingType and pendingIndex. Track details use managed
 * dialogs 3 (loading) and 2 (result).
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
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * its own PlaylistAdapter rows, so every user action lands in a method of this class. The
 * receivers, service connections and posted Runnables below share its fields on the main thread;
 * only CacheSyncTask.doInBackground runs elsewhere.
 */
public class Radio117429 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Static, so one helper instance serves every Radio117429; only isParentReachable uses it,
	 * asking whether this activity has the material theme.
	 */
	private static MivorioActivity.ThemeHelper reachabilityChecker = new MivorioActivity.ThemeHelper();

	/**
	 * Background colour from the toolbar swatch, kept only when onToolbarSwatchReady gets a value
	 * other than -1 and painted onto the music_controls layout.
	 */
	private int toolbarColor;

	/**
	 * Last text given to the track title, kept even when the title view is missing. It is saved as
	 * StatusText and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
	 * compare it with R.string.no_track to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * -1 means not chosen yet; onCreate replaces it with ColorNames.getDefault, and its name
	 * becomes the fallback text of share messages.
	 */
	int themeColor = -1;

	/**
	 * Set from the binder in audioConnection and cleared only in onDestroy, so it can outlive the
	 * binding; its uses are guarded by null checks because playback calls may come before the
	 * connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection; audioCacheService beside it is the bound cache service
	 * or null, in which case cache actions fall back to startService intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Group id (GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM) and track position of a sound
	 * request waiting on a permission dialog or the system settings screen; -1 in both means
	 * nothing is pending. Both are saved and restored with instance state, so a rotation during
	 * the dialog keeps the request.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Local broadcasts stay inside the app process; every receiver registered through it in
	 * onStart is unregistered through it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a sync in progress does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so quick repeated toggles replace the text of the visible
	 * toast instead of queueing new ones.
	 */
	private Toast toast = null;

	/**
	 * As an ARGB int this is 0xDFFFFFFF: 0x20 << 24 is 0x20000000, its negation is 0xE0000000, and
	 * subtracting 1 gives 0xDFFFFFFF. applyToolbarTheme overwrites both fields from the theme or
	 * the swatch; the start value stays only when no toolbar theme is found.
	 */
	private int textColor = - (0x20 << 24) - 1;
	private int tintColor = - (0x20 << 24) - 1;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStart binds only when both are false and onStop unbinds when
	 * either is true, so a bind whose connection has not arrived yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches for the context menu: they decide which entries onItemContextMenu adds and
	 * whether onContextItemSelected acts on the ringtone, notification, alarm and share groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the options-menu share item is pinned to the action bar with its icon; when false
	 * the item is removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility that the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity; track-info results and error runnables go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * The list this screen shows and edits. It is built in onCreate, replaced by playlist-manager
	 * broadcasts, or swapped for the service's own instance when both describe the same list, so
	 * index changes made by the service show up here too.
	 */
	private Playlist playlist;

	/**
	 * On connect, takes the service from the binder, refreshes the controls, then reconciles
	 * playlists: an empty service receives this list, an equal one replaces this list's instance,
	 * and a different non-empty one is left alone. Pending auto-play runs only after that, so the
	 * track index points into the list the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The service comes from serviceRef on the binder; the checks below allow for it being
			// null.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				// A service already paused on this list starts the blinking time display, as a
				// Paused broadcast would.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				// Missing or empty service list: this one is handed over with auto-play off, so
				// binding alone does not start sound.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentPlaylist))
				{
					// Adopting the service's instance makes the current index and player state
					// shared objects; the adapter is pointed at it too.
					playlist = currentPlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// AutoPlayTrack from the launch intent wins over autoPlayPending, which plays
				// track 0; both are cleared afterwards so a later reconnect does not replay them.
				// Example: AutoPlayTrack 2 plays index 2 and resets the field to -1.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service and selects audio_cache.dat, then loads and merges
	 * Radio117429_cache.dat, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio117429_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// Disconnect also drops pendingTask together with the binding.
			pendingTask = null;
		}
	};

	/**
	 * Builds the control strip, wires the buttons, restores saved dialog and title state, then
	 * obtains a playlist by one of three paths: built from resource arrays when the manager is
	 * idle and the list is not expandable, loaded through the manager when it is expandable, or
	 * left to a manager already at work whose broadcast will deliver it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio117429_activity_title);

		// The controls layout comes from a ViewStub; if inflation yields no view the stub is
		// hidden so it takes no space.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from radio_controls instead of
			// taking a new one.
			controlsStub.setInflatedId(-1);
			final View view = controlsStub.inflate();
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not set yet and get this activity as listener only when
		// found, so a layout lacking one of them skips that button.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept if already set; -1 is the unset marker.
		if (themeColor == -1)
		{
			themeColor = ColorNames.getDefault(this);
		}

		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// A saved trackInfoItem means a track-info fetch was in flight, which also counts as
			// showing track info for the load age chosen below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			// The spinner request made before the menu existed, whether the refresh item is
			// wanted, and whether the list comes from the manager all carry over, so the menu and
			// the reload choice match the previous instance.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// -1 defaults cover bundles saved without a pending sound request.
			pendingType = savedInstanceState.getInt("PendingType", -1);
			pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
		}

		final Intent startIntent = getIntent();
		// Launch extras are read only on a fresh start; after a rotation the bundle path runs
		// instead and the auto-play request is not repeated.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; only the connection and refreshTrackList consume auto-play
		// requests.
		autoPlayPending = false;
		// While the manager is idle, this instance chooses how to obtain the list; while it is
		// loading or expanding, the result arrives later through PlaylistManagerReceiver.
		if (!Radio117429_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Not expandable: the resource arrays alone give the full list, so it is built now
			// with shuffle from getShuffleMode, repeat off and the class name as id, and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio117429_track_types, R.array.Radio117429_track_files);
			if (!playlistExpandable)
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio117429/radio_playlist_151528_130378_117429";
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio117429_track_files, R.array.Radio117429_track_titles, R.array.Radio117429_track_descriptions, R.array.Radio117429_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
			else
			{
				needsRefresh = true;
				// maxAge is 0 when track info is showing or being fetched, otherwise 1000*60*60*24
				// = 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS. needsRefresh keeps the
				// refresh menu item.
				loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 1000 * 60 * 60 * 24);
			}
		}
		else
		{
			// On a fresh start with the manager busy, expandability is worked out here; after a
			// rotation the restored value stands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio117429_track_types, R.array.Radio117429_track_files);
				needsRefresh = playlistExpandable;
			}
			// An expansion in progress shows the spinner now, or marks it pending until the menu
			// exists.
			if (Radio117429_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current orientation
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to read the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Called with swatch colours, where -1 for either means none. The background paints the
	 * control strip, then the text colour goes to applyToolbarTheme, where -1 again falls back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int background, final int text)
	{
		if (background != -1)
		{
			toolbarColor = background;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(text);
	}

	/**
	 * -1 selects the toolbar theme's text colour and any other value is used as given, so an
	 * override of exactly -1 (0xFFFFFFFF as ARGB) also takes the theme path. Without a toolbar
	 * theme textColor keeps its previous value. tintColor starts as textColor and becomes the
	 * theme's active colour when a theme exists; the buttons, title and time receive textColor.
	 */
	private void applyToolbarTheme(final int textColorOverride)
	{
		if (textColorOverride == -1)
		{
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
		{
			textColor = textColorOverride;
		}

		tintColor = textColor;
		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			tintColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), textColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(textColor);
		}
		final TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(textColor);
		}

		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio117429_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared helper whether this activity carries the material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.hasTheme(this, "material");
	}

	/**
	 * Attaches a new PlaylistAdapter on the first call or swaps the list into the existing one,
	 * scrolls to the saved listIndex (written by savePlaybackState, 0 by default), then honours a
	 * pending auto-play.
	 */
	private void refreshTrackList()
	{
		// Check for null, since onCreate() can call us before the list is set up.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio117429));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on a different list, so a
		// list already paused here is not restarted; the request is cleared either way. Example:
		// service paused on this same list with autoPlayTrack 1: nothing plays and autoPlayTrack
		// becomes -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Binds the audio service and registers the three local receivers; each step is guarded so a
	 * second onStart without onStop neither binds nor registers twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The bind intent carries the START action and player type 3, the same value written
			// to audioService.playerType elsewhere in this class.
			final Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Playback broadcasts for state, now-playing text, position, track change and error,
			// all handled by AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Playlist-manager broadcasts for load, failed load, save, expansion and error,
			// handled by PlaylistManagerReceiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing while audioService is null, as on a first start before the connection
		// arrives.
		updatePlaybackUi();
	}

	/**
	 * Coming back from stopped with a manager-backed list: an EXPANDED status expands the
	 * resources again, and a SAVED status reloads the file if it is no older than 24 h (86,400,000
	 * ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			final PlaylistStatus status = Radio117429_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Launch request to play one track (from AutoPlayTrack) and a request to play track 0; each is
	 * consumed once by the connection or by refreshTrackList.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Share is pinned or removed by shareMenuEnabled. The refresh item is kept only when
	 * needsRefresh; if showRefreshSpinner ran before the menu existed, progressPending makes it
	 * run again now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each case sets handled only when it acted; unknown ids, the two shuffle cases and repeat
	 * changes with no playlist also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		final int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
			{
				// This screen always answers this item with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// The scroll position and player state are stored before the list is rebuilt.
				savePlaybackState();

				refreshPlaylist();

				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio117429");
				Analytics.trackDiagnostic("Radio", "Refresh", null);

				handled = true;
			}
			break;

			case R.id.stop:
			{
				// Stop goes through startService with the service's stop action rather than a
				// direct call.
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
			}
			break;

			case R.id.share:
			{
				// Message order: now-playing text wrapped in R.string.listening_to, then the item
				// URL when the item shows it. Example: text "N" and URL "u" give the listening_to
				// string for N, a space, then u. With no service track the selected playlist item
				// is described by buildNowPlayingText; with nothing at all the theme colour name
				// fills listening_to.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					// The service's no_track placeholder is never shared as if it were a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Empty override: the superclass's onUserLeaveHint is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Every pause stores the list scroll position and the current track, and ends any
	 * configuration-change window.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match the reads in onCreate. The scroll offset is read from the live dialog
	 * only while track info is showing; otherwise TrackInfoScrollY is not written and onCreate's
	 * read defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingType", pendingType);
		savedInstanceState.putInt("PendingIndex", pendingIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Persist the modified custom playlist.
		if (playlistExpandable && !Radio117429_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset here after a bind, so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// progressUpdater can be posted to either the time view or the seek bar, so both queues
		// are cleared; the blink also stops and leaves the time visible.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		stopTimeBlink();

		// Forgetting these views makes the next setTitleText and updatePlaybackUi look them up
		// again, and a null titleView lets updatePlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears progressPending.
		hideRefreshSpinner();
	}

	/**
	 * Cancels a running track-info task so its result does not arrive after the activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * "Radio" lowercased gives "radio_event".
	 */
	private static String getEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		final String eventName = getEventName();
		final String activityTitle = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio117429");
	}

	/**
	 * Each entry stores the track position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. Invalid positions add nothing, and the ringtone entry
	 * also needs a phone per hasPhoneService.
	 */
	@Override
	public final void onItemContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Context-menu group ids. The first three also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_DELETE_CACHE = 19;

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
	 * Without it, the request is parked in pendingType and pendingIndex and the permission is
	 * asked for with the type as request code, after a rationale dialog or at once;
	 * onRequestPermissionsResult finishes it. With the permission, the matching type starts and
	 * the pending pair is cleared; other types only clear the pair.
	 */
	private void setAudioAs(final int type, final int position)
	{
		pendingType = type;
		pendingIndex = position;

		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is pendingType, set to type at the top of this
								// method.
								ActivityCompat.requestPermissions(Radio117429.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							}
							break;

							// Negative button: the parked request is dropped.
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch (type)
			{
				case GROUP_RINGTONE:
				{
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case GROUP_NOTIFICATION:
				{
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case GROUP_ALARM:
				{
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index with an item, not a
	 * live stream, and for the ringtone type a phone. Each failure shows its own toast. Success
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
	 * its outcome comes back as RINGTONE_SET or ERROR broadcasts.
	 */
	private void startSetRingtone(final int position, final int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Notification and alarm sounds are allowed without phone service; only
						// TYPE_RINGTONE needs it.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						final String typeString = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String typeString = getRingtoneTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Parks the request and, on OK, opens the system screen that grants write-settings access to
	 * this package; onActivityResult with MY_PERMISSIONS_REQUEST_WRITE_SETTINGS resumes it.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position)
	{
		pendingType = ringtoneType;
		pendingIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
						startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
					}
					break;

					default:
					{
						pendingType = -1;
						pendingIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Write-settings access is a runtime check from API 23 (M) on; earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by its which argument;
	 * dismissing by back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the three types.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
			}
			break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(id);
	}

	/**
	 * The item id is the track position set in onItemContextMenu, and -1 goes straight to the
	 * superclass. Gated groups whose feature switch is off break out of the switch and still
	 * return true, so the click is consumed without action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case GROUP_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						// Settings access comes first; setAudioAs then checks storage permission,
						// so one request can pass through both screens.
						if (canWriteSettings())
						{
							setAudioAs(GROUP_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_RINGTONE, position);
						}
						return true;
					}
				}
				break;

				case GROUP_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setAudioAs(GROUP_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
						}
						return true;
					}
				}
				break;

				case GROUP_ALARM:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setAudioAs(GROUP_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_ALARM, position);
						}
						return true;
					}
				}
				break;

				// Stores the item and shows dialog 3; onPrepareDialog(3) then starts the fetch for
				// it.
				case GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						final AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null)
						{
							currentItem.type.isLiveStream();
							trackInfoItem = currentItem;
							showDialog(3);
						}
					}
					return true;
				}

				case GROUP_SHARE:
				{
					// Sharing a row uses buildNowPlayingText for that item, falling back to the
					// theme colour name.
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							final AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null)
							{
								String message = buildNowPlayingText(currentItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}

						return true;
					}
				}
				break;

				// Builds a PLAY intent for AudioService with the position, player type 3, playlist
				// id, manager prefix, optional title and a PendingIntent that loads the saved
				// playlist, wraps it as a PendingIntent and hands it to the cache service to fire
				// after the download. Live streams and non-downloadable items are skipped, but the
				// click is still consumed.
				case GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						final AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isDownloadable())
						{
							if (!currentItem.type.isLiveStream())
							{
								// Fresh request codes per PendingIntent: intents that differ only
								// in extras count as equal for PendingIntent matching, so a shared
								// code with flags 0 would return an existing PendingIntent
								// carrying an earlier track's extras.
								final int requestCode = RequestCodes.next();

								final Playlist playlist = this.playlist;
								final String titleHint = currentItem.title;

								final Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
								intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
								if (playlist != null)
								{
									intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio117429_PlaylistManager.getActionPrefix());
								if (titleHint != null && !titleHint.isEmpty())
								{
									intent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", titleHint);
								}
								final Intent loadPlaylistIntent = Radio117429_PlaylistManager.createLoadIntent(this, "Radio117429_playlist.json");
								intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

								final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (autoPlayIntent != null)
								{
									// The bound cache service is called directly; otherwise the
									// same download is requested by intent with AUTOPLAY true.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(currentItem.url, false, true, autoPlayIntent);
									}
									else
									{
										final Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", currentItem.url);
										downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(downloadIntent);
									}

									final String eventName = getEventName();
									final String activityTitle = getActivityTitleForAnalytics();
									Analytics.trackEvent("Radio", "Play", "Radio117429");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				return true;

				// Plain download: the same bound-or-intent choice, with auto-play off.
				case GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						final AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isDownloadable())
						{
							if (!currentItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(currentItem.url);
								}
								else
								{
									final Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", currentItem.url);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				return true;

				// Cancelling needs the bound cache service; without it nothing happens.
				case GROUP_CANCEL_DOWNLOAD:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							final AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null)
							{
								audioCacheService.cancelDownload(currentItem.url);
							}
						}
					}
				}
				return true;

				case GROUP_DELETE_CACHE:
				{
					if (playlist != null)
					{
						final AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(currentItem.url);
							}
							else
							{
								final Intent deleteCacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteCacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", currentItem.url);
								startService(deleteCacheIntent);
							}
						}
					}
				}
				return true;

				// Both play groups start the chosen position through playTrack.
				case GROUP_PLAY_TRACK:
				case GROUP_PLAY:
				{
					playTrack(position);

					final String eventName = getEventName();
					final String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio117429");
				}
				return true;

				// Pause and stop act only when the service holds this list and the position is its
				// current track; other rows are ignored.
				case GROUP_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				return true;

				case GROUP_STOP:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				return true;

				// The current track gets its player position reset and, with a cache service, its
				// stored progress set to 0; any other track only has its stored progress reset,
				// which needs the cache service. Rows are redrawn only when something was reset.
				case GROUP_RESET_PROGRESS:
				{
					if (audioService != null && playlist != null)
					{
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							reset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							reset = true;
						}
						if (reset)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Example: title "T", artist "B", year "Y" and uri "u" give "T (B, Y) u". A title alone with
	 * no uri gives "T". With no title, the uri alone is used, or an empty string. A non-empty
	 * result goes through R.string.listening_to; an empty one is returned as is.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Filled parts go inside one pair of brackets, comma-separated, in album, artist,
				// year order; example: title "T", album "A", year "Y" give "T (A, Y)".
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}

				// The URL is appended only when the item allows it; text is never empty here
				// because a title was found.
				if (item.showsUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.url;
				}
			}
			else
			{
				if (item.url != null && item.url.length() > 0)
				{
					text = item.url;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Receives the results of SetRingtoneService; both recognised actions lead to no change on
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Updates the control strip from playback broadcasts, but only while the service holds this
	 * activity's list; broadcasts while it holds another list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final boolean isPlayingMedia = isPlayingThisPlaylist();
			if (!isPlayingMedia)
			{
				return;
			}

			final RecyclerView.Adapter adapter;
			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				final int playerMode = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise,
				// including for null.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Stopped resets seek bar and time to 0:00, shows Play, ends the blink and
					// blanks the title unless it already shows no_track.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						stopTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
					}
					break;

					// Preparing shows the service's now-playing text and the Pause button before
					// any position arrives.
					case Preparing:
					{
						if (audioService != null)
						{
							final String currentTrack = audioService.getNowPlayingText();
							setTitleText(currentTrack);
						}

						updatePlayPauseButtons(true);

						stopTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

					// Playing runs the full refresh, which also restarts the one-second
					// progressUpdater.
					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopTimeBlink();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);

						startTimeBlink();
					}
					break;
				}
				// Rows are redrawn after every state change so each row reflects the new state.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					// The position goes to the seek bar and, formatted, to the time view; without
					// a seek bar only the time changes.
					final int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track. Example: stopped
				// service, title "Song", new text "Song": the title becomes empty.
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message leaves it unchanged.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver whose onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it appears. Dialog 3 starts the fetch
	 * for trackInfoItem: stream info for live streams whose URL is not lastBadHtml, asset metadata
	 * for asset files, and remote metadata for other files.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title shows track_has_no_title instead of a blank line.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						textView.setText(trackInfoTitle);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each hide heading, divider line
				// and text together when empty, and show all three when present.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted Runnable, after the
						// dialog has laid out its text; this happens only when a description is
						// present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A URL equal to lastBadHtml skips the network and shows the dialog with empty
					// metadata.
					if (isNewHtml(item.url))
					{
						trackInfoItem = item;
						final StreamInfoTask.ResultListener listener = new Radio117429_StreamInfoListener(this, item);
						final StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					final MetadataListener listener = new Radio117429_MetadataTrackInfoListener(this, item);
					if (item.isAsset())
					{
						// Show metadata of file stored in assets.
						final MetadataLoader task = new MetadataLoader(listener);
						infoTask = task;
						try
						{
							// The asset path is the playlist folder plus the item URL; example:
							// folder "F" and URL "a.mp3" open "F/a.mp3". A null or empty folder
							// uses the URL alone.
							String path = item.url;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							final AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch (final IOException ioe)
						{
							// On a missing asset the task and item are cleared and the error
							// runnable is posted rather than run inside onPrepareDialog.
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio117429_AssetErrorTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Fall back to see if something is available online.
						final RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// No item to look up: an error runnable is posted and a diagnostic event recorded.
				if (handler != null)
				{
					handler.post(new Radio117429_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * False for a null URL or for the URL last recorded as bad.
	 */
	private boolean isNewHtml(final String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Exactly one of Play and Pause ends up visible: Pause only when start is true and the service
	 * holds this list, Play in every other case.
	 */
	private void updatePlayPauseButtons(final boolean start)
	{
		final boolean specifiedForThisPlaylist = start && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (specifiedForThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (specifiedForThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service holds this list. The title is written only when titleView is
	 * null, as at first or after onStop or playTrack; the time shows the service position or 0:00;
	 * while playing, pending updates are removed from both views before one is posted, so at most
	 * one update chain runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					if (seekBar != null)
					{
						seekBar.removeCallbacks(progressUpdater);
					}
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True when the service's list is the same list as this screen's by isSameAs, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the list to index, reads the item through the adapter, and when both item and service
	 * exist gives the service this list and sends PLAY with TRACK_INDEX; nothing is sent before
	 * the service has connected. titleView is dropped so the next update writes the new title, and
	 * an unbound service is bound again with the play intent.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (currentItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
				startService(playIntent);
				titleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is stored first, so the text survives when the view cannot be found and is saved
	 * with instance state.
	 */
	private void setTitleText(final String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * The time view is looked up once and kept; onStop does not clear it.
	 */
	private void setTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void startTimeBlink()
	{
		if (blinkScheduler != null)
		{
			blinkScheduler.start();
		}
	}

	/**
	 * Stops only when the time view is known, and forces it visible so a blink does not leave it
	 * hidden.
	 */
	private void stopTimeBlink()
	{
		if (blinkScheduler != null && currentTimeView != null)
		{
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick applies timeVisible to the time view and flips it, so the time alternates between
	 * shown and hidden while paused.
	 */
	private PeriodicRunner blinkScheduler = new PeriodicRunner(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reads the service position once; while the service is playing it reposts itself 1000 ms
	 * later on the seek bar if present, else on the time view, and stops rescheduling as soon as
	 * playback stops. A position of -1 shows 0:00 and is passed to the seek bar as is.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Applies playlist-manager results. A loaded or expanded list replaces this one, keeps the
	 * repeat and shuffle modes read from the old list, takes the service's current track through
	 * mergeInto, and is handed to the service when the service had no list or the same list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playAfterLoad = false;

				if (audioService != null)
				{
					final Playlist currentPlaylist = audioService.getPlaylist();
					// playAfterLoad can only become true with a service present, which the later
					// audioService calls rely on.
					playAfterLoad = (currentPlaylist == null || currentPlaylist.isSameAs(playlist));
				}

				// Modes are read before playlist is replaced, because both getters read them from
				// the current playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Radio117429_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeInto(playlist);

					refreshTrackList();
					// The merged list is saved back through the manager.
					savePlaylist();
					if (playAfterLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startTimeBlink();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list: one is expanded from the resource arrays instead.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playAfterLoad = false;

				if (audioService != null)
				{
					final Playlist currentPlaylist = audioService.getPlaylist();
					playAfterLoad = (currentPlaylist == null || currentPlaylist.isSameAs(playlist));
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Radio117429_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeInto(playlist);

					refreshTrackList();

					if (playAfterLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no list arrived.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS names a PlaylistStatus; only ERROR_EXPANDING has an effect, hiding the
				// spinner.
				final String statusName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						{
						}
						break;

						case ERROR_SAVING:
						{
						}
						break;

						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * URL of a stream whose info page was recorded as bad; isNewHtml compares against it and it is
	 * saved as LastBad7Html. Volatile, so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Texts for the track-info dialog, set by showTrackInfo and read by onPrepareDialog(2); all
	 * are saved and restored with instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched or about to be; cleared when the fetch ends, fails or is
	 * cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	Cancelable infoTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * True when the list is managed by Radio117429_PlaylistManager rather than built directly from
	 * resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Refresh menu item, present only when needsRefresh; progressPending remembers a spinner
	 * request made while it was null.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean needsRefresh;

	/**
	 * True while dialog 2 is up; its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;

	private CacheListeners pendingTask;
	/**
	 * Content of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored after the dialog lays out.
	 */
	int trackInfoScrollY;

	/**
	 * Receives stream metadata for item. Task and item are cleared at once; the rest runs on the
	 * handler: remove the loading dialog, build the texts, show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata md)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String infoText = "";
					if (md != null && md != StreamMetadata.empty())
					{
						final String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is added under the item title after a blank line;
						// example: title "R" and song "S" give "R", two line separators, then "S".
						if (md.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + md.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Status, listeners, peak, maximum and bitrate become five lines; status 0
						// reads as offline and any other value as online.
						infoText = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						infoText += getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSeparator;
						infoText += getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSeparator;
						infoText += getString(R.string.metadata_max_listeners, md.maxListeners) + lineSeparator;
						infoText += getString(R.string.metadata_bitrate, md.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = infoText;

					// Artist, album and year are emptied so their sections hide; the stream info
					// goes into the shoutcast section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					final String action = isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackDiagnostic("Radio", "Show Track Info", action);
				}
			});
		}
	}

	/**
	 * Asks the manager to load Radio117429_playlist.json if it is no older than maxAge
	 * milliseconds; the answer is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge)
	{
		final Intent playlistIntent = new Intent("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.LOAD", null, this, Radio117429_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio117429_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * The list is published to the manager's static slot before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		final Intent playlistIntent = new Intent("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.SAVE", null, this, Radio117429_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio117429_playlist.json");
		Radio117429_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Publishes a fresh list with the same folder, source, id, shuffle and repeat settings as
	 * onCreate's build, then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file; PLAYLIST_EXPANDED handling picks up the result.
	 */
	private void refreshPlaylist()
	{
		final Intent listIntent = new Intent("com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio117429_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio117429/radio_playlist_151528_130378_117429";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio117429_PlaylistManager.setCurrentPlaylist(expander.build());
		listIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117429_track_files);
		listIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117429_track_titles);
		listIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117429_track_descriptions);
		listIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117429_track_types);
		listIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio117429_playlist.json");
		listIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(listIntent);

		showRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row (0 when none) in this activity's preferences for
	 * refreshTrackList, plus the list's player state and current index; commit writes
	 * synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * Dialog 2 holds the track-info layout, whose OK or cancel clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog; cancelling it stops infoTask and removes the dialog so the
	 * next show builds a new one, but only when a task is set.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			case 3:
			{
				final ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return loadingDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The request code is the group id passed by setAudioAs, and on grant the parked pendingIndex
	 * is used. The pending pair is cleared afterwards whatever the code or result, so a denial
	 * drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			case GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case GROUP_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case GROUP_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * After the write-settings screen: with access now granted the parked request reruns through
	 * setAudioAs, which may still ask for storage permission; without access it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
					{
						setAudioAs(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play resumes the list's current index (0 with no list) through the service. Previous and
	 * next go to the service when it holds this list; otherwise only the selection in this list
	 * moves and the rows are redrawn. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, back to OFF, each with a toast.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}

		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio117429");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			final Playlist.ShuffleMode currentShuffle = getShuffleMode();
			if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode currentRepeat = getRepeatMode();
			switch (currentRepeat)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	/**
	 * Takes the mode from this list, else from the service, else SEQUENTIAL; shuffle starts null,
	 * so the branch always runs.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * From this list, else from the REPEAT_MODE preference written by setRepeatMode, defaulting to
	 * OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		if (playlist != null)
		{
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Off the main thread, compares each playlist item's cache entry with the files on disk and
	 * with the player, repairs flags and states through the cache service, and reports whether any
	 * changed so onPostExecute can redraw. Both loops check isCancelled before each item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio117429 owner;

		@Override
		protected final Object doInBackground(final Object[] args)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Read once per run; isWiFi gates the file checks and isOnline gates starting
				// queued downloads.
				final boolean isWiFi = NetworkState.isCacheAvailable();
				final boolean isOnline = NetworkState.isDownloadAllowed();

				if (owner.audioService != null)
				{
					final boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For another list, nowPlaying is the empty item, so isPlaying stays false for
					// every row.
					final AudioItem nowPlaying = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String uri = item.url;

						final boolean isPlaying = item.isSameAs(nowPlaying);

						if (owner.audioCacheService.hasCacheEntry(uri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// A pinned entry loses its flag unless isWiFi holds and its file
							// exists in the cache folder; when isWiFi is false the flag is cleared
							// without looking at the file.
							if (cacheItem.cached)
							{
								// Verify that pinned items are actually found in the cache folder if on Wi-Fi.
								boolean cached = isWiFi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (!cached)
								{
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Verify that cache item is actually found in the cache folder if on Wi-Fi.
								final boolean exists = isWiFi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								// Found: the entry becomes pinned; missing: its state goes to
								// NONE. changed is set either way.
								if (exists)
								{
									owner.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// A queued, downloadable, non-stream item starts downloading when
							// isOnline holds.
							if (isOnline && state == CacheItem.CacheState.QUEUED)
							{
								// Start downloading items queued for download if online.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									owner.audioCacheService.download(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
							{
								// An entry left in PLAYING or STREAMING for a row the player is
								// not on is set to STOPPED.
								if (!playingThisPlaylist || !isPlaying)
								{
									// Handle the case where something is marked as playing but isn't related to the current playlist.
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// A stopped player leaves the current row's state as the checks above set
						// it.
						if (playingThisPlaylist && isPlaying)
						{
							// Set the current item's cache status to match the player.
							if (owner.audioService.isPlaying())
							{
								owner.audioCacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned and downloaded checks run.
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String uri = item.url;

						if (owner.audioCacheService.hasCacheEntry(uri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								// Verify that pinned items are actually found in the cache folder if on Wi-Fi.
								boolean cached = isWiFi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (!cached)
								{
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Verify that cache item is actually found in the cache folder if on Wi-Fi.
								final boolean exists = isWiFi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (exists)
								{
									owner.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				final AudioCacheService svc = owner.audioCacheService;
			}

			// Boxed so the untyped AsyncTask can pass it to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// Redraws only when not cancelled and something changed.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
			{
				if (owner.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to this list and to the service's list, which may be the same
	 * object, stores it as PLAYLIST_MODE, and shows toastMessage when non-empty.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets repeat on the service and on this list and stores it as REPEAT_MODE, which
	 * getRepeatMode reads when no list exists.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Preferences file under the AudioActivity name, holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reports true when the telephony service is missing, and false only for PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = false;
		final TelephonyManager m = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (m != null)
		{
			if (m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = true;
			}
		}
		else
		{
			// No telephony service.
			hasPhone = true;
		}

		return hasPhone;
	}

	/**
	 * Loads the content ad again when the superclass signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise sets progressPending so
	 * onCreateOptionsMenu starts it later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Collapses the item if present and always clears progressPending, so a later menu build does
	 * not show a stale spinner.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * Prepares newPlaylist to replace the service's list without losing its position. A service
	 * list equal to the playlist field, which in the receiver's calls is newPlaylist itself, only
	 * passes on the player state. A different list that is not the same as newPlaylist ends the
	 * method and the service keeps it. Otherwise the service's track is located in the new list
	 * and both index and state carry over.
	 */
	private void mergeInto(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Find the track the service is playing in the new list.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new list's index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
}
