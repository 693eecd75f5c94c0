/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The list comes from one of two places. It is built directly from
 * four resource arrays, or it is loaded or expanded by the Radio113817_PlaylistManager service,
 * which reports back through local broadcasts. AudioServiceReceiver keeps the title, time, seek
 * bar and buttons in step with the service, but only while the service is playing this activity's
 * playlist (see isPlayingPlaylist). Context menu groups encode the action and item ids encode the
 * list position. These selections lead to ringtone setting behind the write-settings and storage
 * permission flows, sharing, cache downloads and a two-stage track info dialog.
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

import com.mivorio.dev130378.app151528.Playlist.AdvanceReason;
import com.mivorio.dev130378.app151528.Playlist.PlaylistSource;
import com.mivorio.dev130378.app151528.Playlist.RepeatMode;
import com.mivorio.dev130378.app151528.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio browser main activity
 */
@SuppressWarnings("deprecation")
public class Radio113817 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
																PlaylistAdapter.ItemClickListener {
	/**
	 * Dialog ids for showDialog and removeDialog. The wait dialog is shown first, and its
	 * onPrepareDialog starts the metadata fetch. When the fetch finishes, the wait dialog is
	 * removed and TRACK_INFO_DIALOG is shown with the collected fields.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_WAIT_DIALOG = 3;

	private static boolean enabled = true;

	/**
	 * Lowercases the literal before appending the suffix, so the result is always "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Assigned as the expander's folder whenever this activity builds a playlist, both in onCreate
	 * and in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Radio113817/radio_playlist_151528_130378_113817";
	/**
	 * One file name is shared by the load, save, expand and autoplay-load requests sent to the
	 * playlist manager, so all of them act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio113817_playlist.json";
	/**
	 * The cache connection first selects CACHE_FILENAME, then merges in the file named from this
	 * base plus "_cache.dat", which gives "Radio113817_cache.dat".
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME_BASE = "Radio113817";

	/**
	 * Static, so every instance of this activity shares one helper. It is consulted only to decide
	 * whether the parent activity is reachable (a "material" theme must be present).
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * A backgroundColor of -1 means no swatch colour, so the controls bar keeps its colour. The
	 * text colours are still recomputed, and a textColor of -1 makes applyThemeColors read them
	 * from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	private int toolbarColor;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Preferences file that holds only the shuffle and repeat modes. List position and player
	 * state go to getPreferences instead, which is a separate per-activity file.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev130378.app151528.AudioActivity";

	/**
	 * -1 marks "not chosen yet". onCreate replaces it with the default colour, and the share texts
	 * fall back to the name of this colour when nothing else is available.
	 */
	int accentColor = -1;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * in instance state and compared with the no_track string by the receiver.
	 */
	private String statusText;

	// Ringtone types passed to SetRingtoneService
	private static final int CONTENT_TYPE_RINGTONE = 1;
	/**
	 * Content type codes are 1, 2 and 4, while the request codes below are 1, 2 and 3.
	 * saveWithPermission therefore maps each code to its type explicitly, for example 3 to
	 * CONTENT_TYPE_ALARM_SOUND (4).
	 */
	private static final int CONTENT_TYPE_NOTIFICATION_SOUND = 2;
	private static final int CONTENT_TYPE_ALARM_SOUND = 4;

	/**
	 * These request codes equal the context menu group ids 1 to 3. The group id can therefore be
	 * passed straight to saveWithPermission and later come back through
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, started with startActivityForResult and
	 * handled in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The save action and list position that wait on a permission dialog or a settings screen; -1
	 * means nothing is pending. Both are saved in instance state so a recreated activity can
	 * finish the request.
	 */
	private int pendingTypeCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so each visible period has its own registrations.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reconciles cache entries with files on disk and with the service's playback. onStop cancels
	 * it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Item whose track info is being fetched, or is still to be fetched. It is saved as the
	 * parcelable "GettingTrackInfo", so a recreated activity treats info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled in onDestroy and when the wait dialog is cancelled,
	 * and cleared once results arrive.
	 */
	Cancelable infoTask;
	/**
	 * Volatile because TrackInfoResultListener.onError writes it from the fetch callback.
	 * isNewHtml compares live-stream URLs against it to skip a repeat fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist resources need expansion by the playlist manager. This enables
	 * loading and saving through that service and keeps the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once the playlist and the service are both ready. It is consumed by
	 * the service connection or by refreshList.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * True when the refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressPending;

	private Playlist playlist;
	private CacheListeners pendingLoadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Read from podcast preferences on each onStart. The service itself is always given player
	 * type 3 in this activity.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * ARGB value of white with alpha 0xDF. It is used until applyThemeColors reads the toolbar
	 * theme or a swatch supplies a colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentTextColor = textColor;

	/**
	 * serviceBindRequested is set before bindService and serviceBound only when the connection
	 * arrives. onStop unbinds if either is set, so a bind that has not connected yet is still
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context menu entries are added and whether a selected ringtone,
	 * notification, alarm or share entry is acted on. With the initial values, only sharing is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity. Dialog changes posted from fetch results
	 * and error paths therefore run there.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. The first of the service connection or refreshList to find both playlist and
	 * service consumes it.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds the service through serviceRef, so get() may return null. Every
			// later use in this callback is guarded against that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// When the service is already paused on this playlist, the blinking time display
			// resumes as it was before the activity stopped.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState()==AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}

			Playlist svcPlaylist;
			// Reconciles the two playlists. If the service has none, it receives the activity's
			// list without starting playback. If it holds an equivalent list, the activity adopts
			// the service's instance so both share the same current index and state. A different
			// playlist in the service is left alone.
			if (playlist!=null && audioService!=null) {
				svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist==null || svcPlaylist.size()==0) {
					// Service has no playlist yet, so hand it the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// The service already has this playlist; use its instance from now on
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Make sure the list adapter has the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A pending autoplay runs here when the connection arrives after the playlist was
				// built. An explicit track wins over track 0, and both flags are cleared so
				// refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Once connected, the cache service selects its working cache file and merges in this
			// activity's own saved cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache(CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME_BASE+"_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoadTask = null;
		}
	};

	/**
	 * Performs the blinking when service is paused
	 */
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible, so the paused time
			// blinks once per blinker period.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the progress bar and current time display while playing
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Without a service there is no position to show, so the chain of posts ends here.
			if (audioService==null)
				return;
			SeekBar bar;
			int pos;

			if (seekBar!=null) {
				bar = seekBar;
				pos = audioService.getPosition();
				// A position of -1 means the service has none, and the time text shows "0:00".
				if (pos!=-1) {
					bar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					bar.setProgress(pos);
					setCurrentTime("0:00");
				}
				// The runnable re-posts itself every 1000 ms only while the service reports
				// playing. Pausing or stopping ends the chain until updateNowPlaying starts it
				// again.
				if (audioService.isPlaying())
					bar.postDelayed(progressUpdater, 1000);
			} else {
				pos = audioService.getPosition();
				if (pos!=-1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113817_activity_title);

		final Intent intent;

		// The controls layout is inflated into the stub. With an inflated id of -1 (View.NO_ID),
		// the inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate()==null)
				stub.setVisibility(View.GONE);
		}

		// The three buttons route their clicks to onClick. Each is looked up only if not already
		// cached.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor==-1) {
			accentColor = ColorNames.getDefault(this);
		}

		// True while a track info dialog is shown or its info is being fetched
		boolean trackInfoPending;
		// Restores the state written by onSaveInstanceState, using the same keys. A saved
		// pendingItem alone is enough to mark track info as pending, even when the info dialog was
		// not yet showing.
		if(savedInstanceState!=null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingTypeCode = savedInstanceState.getInt("PendingTypeCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
		} else {
			trackInfoPending = false;
		}

		intent = getIntent();
		// Intent extras are read only on a fresh start. After recreation the saved state decides,
		// so an autoplay request is not repeated on rotation.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the playlist manager is idle, the playlist is either requested from it or built
		// here directly. While the manager is busy, its broadcast will deliver the playlist
		// instead.
		if (!Radio113817_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113817_track_types, R.array.Radio113817_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age of the stored playlist: 24*60*60*1000 = 86,400,000 ms, one day. It
				// is 0 while track info is shown or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24*60L * 60L * 1000L : 0L);
			} else {
				// Non-expandable resources are turned into a playlist synchronously from the
				// files, titles, descriptions and types arrays. It uses the saved shuffle mode
				// with repeat off, and the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_KEY;
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio113817_track_files,
						R.array.Radio113817_track_titles,
						R.array.Radio113817_track_descriptions,
						R.array.Radio113817_track_types);
				trackExpander.source = PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();
				refreshList();  // must come after setting playlist
			}
		} else {
			// The manager is already busy, so no request is sent. On a fresh start the expandable
			// flag is recomputed; after recreation the saved value is kept. A running expansion
			// restarts the refresh animation, which is deferred until the menu exists.
			if (savedInstanceState==null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113817_track_types, R.array.Radio113817_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio113817_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Initialize control colors
		applyThemeColors(-1);
	}

	/**
	 * A textColor of -1 takes the text colour from the toolbar theme's context; any other value is
	 * used as given. The play, pause and stop icons are tinted and the title and time texts
	 * recoloured with the result.
	 */
	private void applyThemeColors(final int textColor) {
		if (textColor==-1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			this.textColor = textColor;
		}

		// Determine the best accent color to use with the selected background (toolbar) color
		accentTextColor = this.textColor;
		// accentTextColor starts as the text colour and is replaced by the theme's active colour
		// only when a toolbar theme resource is found.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentTextColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), this.textColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.textColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.textColor);

		img = (ImageView) findViewById(R.id.stop);
		if (img != null)
			img.setColorFilter(this.textColor,PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Each start binds the audio service once and registers the three local broadcast receivers.
	 * The START intent carries player type 3. updateNowPlaying does nothing until the connection
	 * callback has set audioService.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested guards against a second bindService while the first connection is
		// still on its way.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The filter lists the five service broadcasts that AudioServiceReceiver handles. It is
		// registered with the local broadcast manager, so it receives only in-process broadcasts.
		if (audioServiceReceiver == null) {
			// Register broadcast receiver to detect changes in the service
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			// Register broadcast receiver to detect changes in the playlist manager
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateNowPlaying();
	}

	/**
	 * After a restart, an expandable playlist is refreshed from the manager's recorded status.
	 * EXPANDED triggers a new expansion and skips the load; SAVED loads the stored file if it is
	 * no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio113817_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24*60L * 60L * 1000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the list scroll position and the playlist's state every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is neither saving nor expanding. Otherwise a
		// save could overlap a write already in progress.
		if (playlistExpandable && !Radio113817_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask !=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding here pairs with the bind in onStart. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinker and the progress updater are halted; the next onStart binds the service
		// again, which starts them as the playback state needs.
		if (blinker != null) blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

		// Dropping the cached views forces fresh lookups, and a null trackTitleView also lets
		// updateNowPlaying set the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// A fetch still running would call back into this destroyed activity to show dialogs, so
		// it is cancelled first.
		if(infoTask!=null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem!=null)
			state.putParcelable("GettingTrackInfo", pendingItem);

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
		state.putInt("PendingTypeCode", pendingTypeCode);
		state.putInt("PendingItemIndex", pendingItemIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled, the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh makes sense. If an animation was requested
		// before the menu existed, it starts now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result;
		result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio113817_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * pass_through stays true for items not handled here and for the shuffle entries, so those
	 * also reach the parent class. Repeat entries are handled here only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean pass_through = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist!=null) {
					pass_through = false;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist!=null) {
					pass_through = false;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist!=null) {
					pass_through = false;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				pass_through = false;
				if (audioService!=null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				pass_through = false;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh first stores the scroll position, then asks the manager to rebuild the
			// playlist from resources, which also starts the refresh animation.
			case R.id.refresh:
				pass_through = false;
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio113817");
				Analytics.trackDiagnostic("Radio", "Refresh", null);
				break;
			case R.id.share:
				pass_through = false;
				// Share text is chosen in order: the service's now-playing text plus the item's
				// URL when it shows one; else the label of the playlist's current item; else
				// listening_to wrapped around the accent colour's name. Example: now-playing "Song
				// A" gives listening_to("Song A").
				String shareText = "";
				if (audioService!=null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length()>0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem!=null && currentItem.showsUrl()) {
						if (shareText.length()>0)
							shareText += " ";
						shareText += currentItem.url;
					}
				} else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length()==0) {
					shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
		}
		if (!pass_through)
			return true;
		else if (super.onOptionsItemSelected(item))
			return true;
		return false;
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one. Most UI updates depend on it so that another activity's playback does not change
	 * this screen.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;

		if (audioService!=null && playlist!=null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(audioServicePlaylist);
		}
		return result;
	}

	/**
	 * From Android 6.0 (API 23) changing system settings needs a user grant checked with
	 * Settings.System.canWrite; earlier versions need no grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, a
	 * device without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refreshes title, time and buttons from the service, but only for this playlist. The title is
	 * set only when trackTitleView is null, which happens after onStop or playTrack has cleared
	 * it.
	 */
	private void updateNowPlaying() {
		if (audioService==null) return;
		if (!isPlayingPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView==null)
				setTrackTitle(audioService.getNowPlayingText());
			int time = audioService.getPosition();
			if (time!=-1)
				setCurrentTime(TimeFormatter.format(time));
			else
				setCurrentTime("0:00");
			// Removing before posting keeps a single progressUpdater chain running, even when this
			// method is called repeatedly.
			if (audioService.isPlaying()) if (currentTimeView!=null) {
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTime("0:00");
		}
		updateControls(audioService.isPlaying());
	}

	@Override
	public void onClick(final View view) {
		if (view==null) return;
		switch(view.getId()) {
			case R.id.play:
				if (audioService==null)
					return;
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio113817");
				break;
			case R.id.stop:
				if (audioService==null)
					return;
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case R.id.pause:
				if (audioService==null)
					return;
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			// When the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local current index moves and the list is redrawn, with no playback
			// started.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist!=null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter!=null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist!=null){
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter!=null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				break;
			// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
			// OFF, with a toast naming the new mode.
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * The current index is set before the item is read, so the service receives a playlist already
	 * pointing at the chosen track. Nothing is played unless the adapter returns an item for that
	 * position and the service is connected.
	 */
	private void playTrack(int position) {
		if (playlist!=null)
			playlist.setCurrentIndex(position);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter!=null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			@SuppressWarnings("deprecation")
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view makes the next updateNowPlaying rewrite the title. If the service
			// is not bound yet, the same play intent is used to bind, and the connection callback
			// then refreshes the screen.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position<0)
			return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio113817");
	}

	/**
	 * Each entry uses its group id for the action and its item id for the list position, so
	 * onContextItemSelected can recover both. The info entry is added only for a non-null item,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item!=null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Only an item id of -1 and unknown groups go to the parent class. Every other path, including
	 * each break, ends at the final return true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AudioItem audioItem;
		Intent intent;
		// Note the position value is embedded in the menu ident
		int i = item.getItemId();
		if (i==-1) return super.onContextItemSelected(item);
		switch(item.getGroupId()) {
			// Groups 1 to 3 first need the write-settings grant. Without it, the settings screen
			// is requested and onActivityResult resumes the save; with it, saveWithPermission goes
			// on to the storage permission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(1, i);
					} else {
						requestWriteSettingsPermission(1, i);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(2, i);
					} else {
						requestWriteSettingsPermission(2, i);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(3, i);
					} else {
						requestWriteSettingsPermission(3, i);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent webIntent = null;
					if (playlist!=null) {
						audioItem = playlist.getItem(i);
						if (audioItem!=null) {
							String shareText = buildTrackLabel(audioItem);
							if (shareText.length()==0) {
								shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
							}
							webIntent = new Intent();
							webIntent.setAction(Intent.ACTION_SEND);
							webIntent.setType("text/plain");
							webIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (webIntent!=null) {
						startActivity(webIntent);
						return true;
					}
				}
				break;
			// Selecting track info only records the item and shows the wait dialog.
			// onPrepareDialog for that dialog starts the actual fetch.
			case 6:
				audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(i);
				}

				if (audioItem!=null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(TRACK_INFO_WAIT_DIALOG);
				}
				return true;
			// Downloads a cacheable, non-live item and plays it afterwards. The play intent is
			// wrapped in a PendingIntent that the cache service fires when the download finishes.
			// It also carries a PendingIntent to reload the stored playlist, and each
			// PendingIntent gets its own request code from RequestCodes.next().
			case 11:
				if (playlist==null)
					break;
				audioItem = this.playlist.getItem(i);
				if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int reqId = RequestCodes.next();
					Playlist playlist = Radio113817.this.playlist;
					String trackTitle = audioItem.title;

					Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, Radio113817.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

					if (playlist != null)
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);

					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio113817_PlaylistManager.getActionPrefix());
					if (trackTitle!=null && !trackTitle.isEmpty())
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);

					Intent loadIntent = Radio113817_PlaylistManager.
							createLoadIntent(Radio113817.this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Radio113817.this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(Radio113817.this, reqId, playIntent, 0);
					if (autoPlayIntent != null) {
						// With the cache service bound, it is called directly; otherwise an
						// explicit DOWNLOAD intent with the same URI and autoplay intent starts
						// it.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url,
									false, true, autoPlayIntent);
						} else {
							intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio113817");
					return true;
				}
				break;
			case 12:
				if (playlist==null)
					break;
				audioItem = playlist.getItem(i);
				if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService!=null) {
						audioCacheService.download(audioItem.url);
					} else {
						intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
						startService(intent);
					}
				} else {
					break;
				}
				return true;
			case 13:
				if (playlist==null)
					break;
				if (audioCacheService != null) {
					audioItem = playlist.getItem(i);
					if (audioItem!=null) {
						audioCacheService.cancelDownload(audioItem.url);
					} else {
						break;
					}
				} else {
					break;
				}
				return true;
			case 14:
			case 15:
				playTrack(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio113817");
				return true;
			// Pause and stop from the menu act only when the service is playing this playlist and
			// the chosen row is its current track; otherwise nothing happens.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (!playlist.isSameAs(svcPlaylist) || !playlist.isCurrentIndex(i)) {
						break;
					}
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				} else {
					break;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (!playlist.isSameAs(svcPlaylist) || !playlist.isCurrentIndex(i)) {
						break;
					}
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				} else {
					break;
				}
				return true;
			// Resets the saved progress. For the current track of this playlist the service's
			// position is reset too; for other rows only the cache's stored progress is set to 0.
			// The list is redrawn when a reset happened and an adapter exists.
			case 18:
				if (audioService != null && playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean validate = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(i);
					boolean reset = false;
					if (validate) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService!=null) {
							audioCacheService.setProgress2(playlist.getUri(i), 0);
						}
						reset = true;
					} else if (audioCacheService!=null) {
						audioCacheService.setProgress2(playlist.getUri(i), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist==null)
					break;
				audioItem = playlist.getItem(i);
				if (audioItem!=null) {
					if (audioCacheService!=null) {
						audioCacheService.deleteCache(audioItem.url);
					} else {
						intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				} else {
					break;
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The code and position are stored first because the permission dialog and the system request
	 * finish asynchronously. They are cleared once the save runs or is declined.
	 */
	private void saveWithPermission(int code, int position) {
		pendingTypeCode = code;
		pendingItemIndex = position;
		// Without the storage permission, either an explanation dialog is shown, whose OK button
		// requests with pendingTypeCode as the request code, or the permission is requested at
		// once. onRequestPermissionsResult then continues the save.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again
				// once the user accepts it.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio113817.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingTypeCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingTypeCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingTypeCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
				// result of the request is handled in onRequestPermissionsResult() callback
			}
		} else {
			// We already have permission to write to external storage
			switch (code) {
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtone(position, CONTENT_TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtone(position, CONTENT_TYPE_NOTIFICATION_SOUND);
					break;
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtone(position, CONTENT_TYPE_ALARM_SOUND);
					break;
			}
			pendingTypeCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int resultCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the stored type code. A grant sets the sound for pendingItemIndex.
		// Any outcome, including codes passed to the parent class, clears both pending values.
		switch (resultCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, CONTENT_TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, CONTENT_TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, CONTENT_TYPE_ALARM_SOUND);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(resultCode, permissions, grantResults);
				break;
			}
		}
		pendingTypeCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, the pending save resumes only if the grant now
		// exists and both values are still set; otherwise the pending request is dropped.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingTypeCode != -1 && pendingItemIndex != -1)
						saveWithPermission(pendingTypeCode, pendingItemIndex);
				} else {
					pendingTypeCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request and shows an explanation. OK opens the system's manage-write-settings
	 * screen for this app's package with request code 50; cancel, dismissal or the negative button
	 * clear the request.
	 */
	private void requestWriteSettingsPermission(final int code, final int position) {
		pendingTypeCode = code;
		pendingItemIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
								startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingTypeCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingTypeCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		// Dismissing the dialog any other way goes to cancelListener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Refuses the request, with a toast naming the sound type, when external storage is not
	 * mounted or the item is a live stream. A ringtone also needs telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the content type.
	 */
	private void setRingtone(int position, int contentType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// we can read/write external storage.
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(contentType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(contentType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && contentType == CONTENT_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// Start setting ringtone
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", contentType);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a content type to its display name, for example 4 to alarm_sound. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int contentType) {
		int msg;
		switch (contentType) {
			case CONTENT_TYPE_RINGTONE:
				msg = R.string.ringtone;
				break;
			case CONTENT_TYPE_NOTIFICATION_SOUND:
				msg = R.string.notification_sound;
				break;
			case CONTENT_TYPE_ALARM_SOUND:
				msg = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + contentType);
		}
		return getString(msg);
	}

	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, then persisted
	 * by name so getPlaylistMode returns it later. Menu callers pass null, so no toast is shown
	 * for them.
	 */
	private void setPlaylistMode(ShuffleMode mode, String msg) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The service is updated through setRepeatMode rather than through its playlist. The mode name
	 * is persisted so that getRepeatMode has it when no playlist exists.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The saved preference comes first; valueOf throws if the stored name is not a ShuffleMode
	 * constant. Without a preference the mode comes from the playlist, then from the service, and
	 * finally SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		// Init mode from current playlist if there is one
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Unlike getPlaylistMode, the playlist's own mode comes before the preference. The preference,
	 * or OFF, is used only when no playlist exists.
	 */
	private RepeatMode getRepeatMode() {
		if (playlist != null)
			return playlist.repeatMode;
		return RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
	}

	/**
	 * Play and pause are never both visible. Pause shows only when the service is playing and its
	 * playlist is this activity's.
	 */
	private void updateControls(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton!=null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton!=null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives the service's broadcasts and mirrors them on screen. Every broadcast is ignored
	 * unless isPlayingPlaylist holds when it arrives.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// valueOf requires the state extra to name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						if (blinker!=null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar!=null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// On stop, the seek bar and time reset and the blinking ends with the time
					// visible. The title is blanked unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar!=null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updateControls(false);
						if (blinker!=null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updateControls(true);
						if (blinker!=null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// On pause, the play button returns and the time starts blinking; blinking
					// stops again on Preparing, Playing or Stopped.
					case Paused:
						updateControls(false);
						if (blinker!=null) blinker.start();
						break;
					default:
						break;
				}
				// The list is redrawn after any state change so rows can show the current track's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A real text is blanked while the
				// service is stopped and the title shows something other than no_track, matching
				// the Stopped case above.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (trackTitle != null)
					setTrackTitle(trackTitle);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlists delivered by the playlist manager. Load and expand both install the
	 * manager's current playlist; a failed load falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is decided before this.playlist is replaced. It is true when the
				// service has no playlist or holds one equivalent to the old list, so the service
				// then receives the new one.
				boolean autoPlay = false;
				if (audioService!=null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSameAs(playlist))
						autoPlay = true;
				}

				// Read before the replacement, so the new playlist inherits the repeat mode of the
				// outgoing playlist (or the preference) and the saved shuffle mode.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playbackOrder = getPlaylistMode();
				Playlist playlist = Radio113817_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio113817.this.playlist = playlist;
					Radio113817.this.playlist.repeatMode = repeatMode;
					Radio113817.this.playlist.shuffleMode = playbackOrder;

					syncServicePlaylist(Radio113817.this.playlist);

					refreshList();
					// A loaded playlist is saved again right away, now carrying the service's
					// index and state from syncServicePlaylist.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(Radio113817.this.playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a stored playlist to load, one is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case except that nothing is saved here, because the expand
				// request already asked the manager to save after expanding. The refresh animation
				// ends.
				boolean autoPlay = false;
				if (audioService!=null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSameAs(playlist))
						autoPlay = true;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playbackOrder = getPlaylistMode();
				Playlist playlist = Radio113817_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio113817.this.playlist = playlist;
					Radio113817.this.playlist.repeatMode = repeatMode;
					Radio113817.this.playlist.shuffleMode = playbackOrder;

					syncServicePlaylist(Radio113817.this.playlist);

					refreshList();
					if (autoPlay) {
						audioService.setPlaylist(Radio113817.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, carrying over the service's
	 * current track and playback state when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist currentList) {
		// Both callers assign this.playlist to currentList first. The equals check therefore
		// compares the service's list with the new one, and the service's own instance skips the
		// index repair. A service playing an unrelated playlist keeps it, and the method returns
		// without handing over.
		if (audioService != null && currentList != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				if (!svcPlaylist.equals(playlist)) {
					if (!svcPlaylist.isSameAs(currentList))
						return;
					int idx = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only when it still points at the item the
					// service is playing. Otherwise that item is searched in the new list, by item
					// first and then by URL. Example: index 2 holding a different item, but the
					// playing URL found at 5, gives index 5.
					if (idx == -1 || !AudioItem.areSame(
							svcPlaylist.getItem(idx), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null) {
							idx = currentList.indexOf(currentItem);
							if (idx == -1)
								idx = currentList.indexOfUrl(currentItem.url);
						} else {
							idx = -1;
						}
					}
					if (currentList.isValidIndex(idx))
						currentList.setCurrentIndex(idx);
				}
				// Keep the playback state of the service
				currentList.playerState = audioService.getState();
			}
			// Reached either when the service had no playlist or after the repair, so the service
			// always ends up holding currentList.
			audioService.setPlaylist(currentList);
			audioService.playerType = 3;
		}
	}

	/**
	 * With the refresh item available, its action view is expanded at once. Without it,
	 * progressPending tells onCreateOptionsMenu to start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean startOnActionReady = false;
		if (refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startOnActionReady = true;
		}
		progressPending = startOnActionReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem!=null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * The manager receives the shared file name and the maximum age. Its result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.LOAD", null, this, Radio113817_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.SAVE", null, this, Radio113817_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed to the manager through its static current playlist before the
		// service starts, since the intent carries only the file name.
		Radio113817_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// A bare playlist with the folder, automatic source, saved shuffle mode and this class's
		// id is set as the manager's current playlist. The four resource array ids in the intent
		// tell the manager what to expand it with.
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113817_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_KEY;
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio113817_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113817_track_files);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113817_track_titles);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113817_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113817_track_types);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist. It then scrolls
	 * back to the stored "listIndex" (0 by default).
	 */
	private void refreshList() {
		if (recyclerView==null) {
			return;
		}

		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio113817));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previous list position
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int index = state.getInt("listIndex", 0);
			if (layoutManager!=null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist!=null && audioService!=null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Operator precedence makes this isStopped() || (isPaused() && !isSamePlaylist). A
				// stopped service, or one paused on a different list, starts the requested track.
				// A service paused on this list keeps its place, and the request is still
				// consumed.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row (-1, an empty or partial view, becomes 0) with the
	 * playlist's player state and current index. refreshList restores the row later.
	 */
	private void saveListState() {
		if (layoutManager==null)
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist!=null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text survives into saved
	 * instance state.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView == null)
			return;
		trackTitleView.setText(trackTitle);
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	// Track info

	String trackInfoTitle;
	/**
	 * Fields of the track info dialog. They are filled by showTrackInfo or
	 * TrackInfoMetadataListener, read in onPrepareDialog and carried across recreation in the
	 * instance state.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The content view inflated for the info dialog, kept so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	View trackInfoView;
	int trackInfoScrollY;

	/**
	 * The info dialog keeps its inflated view for later filling; OK and cancel both clear
	 * showingTrackInfo. The wait dialog is an indeterminate progress dialog whose cancel stops a
	 * running fetch and forgets the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				View textEntryView = factory.inflate(R.layout.audio_track_info, null);
				trackInfoView = textEntryView;
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(textEntryView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case TRACK_INFO_WAIT_DIALOG:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask !=null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_WAIT_DIALOG);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Nothing is filled unless the info is meant to be showing and the view exists. A
				// missing title shows track_has_no_title.
				if (!showingTrackInfo || trackInfoView==null)
					return;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				TextView textView;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, line and text only when the value is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
					if (artistLine!=null) artistLine.setVisibility(View.GONE);
					if (textView!=null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
					if (albumLine!=null) albumLine.setVisibility(View.GONE);
					if (textView!=null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0) {
					if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
					if (yearLine!=null) yearLine.setVisibility(View.GONE);
					if (textView!=null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
					if (textView!=null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if (descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null) {
							// The scroll is posted so it runs after the new description text is
							// laid out. It restores the saved offset, which is 0 for freshly
							// fetched info.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
					if (textView!=null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			// The fetch starts here, each time the wait dialog is prepared. It reads the item
			// recorded by the context menu or restored from saved state.
			case TRACK_INFO_WAIT_DIALOG:
				final AudioItem info = pendingItem;
				if (info == null) {
					// The dialog is removed through a post rather than during its own preparation.
					// The toast follows the removal.
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_WAIT_DIALOG);
								showToast(getString(R.string.error_getting_track_info));
							}
						});

					Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
					return;
				}
				// A live stream whose URL matches lastBadHtml is shown with empty metadata at once
				// instead of being fetched again. Other live streams go to StreamInfoTask.
				if (info.type.isLiveStream()) {
					if (!isNewHtml(info.url)) {
						showTrackInfo(info, StreamMetadata.empty());
						return;
					}
					pendingItem = info;
					final StreamInfoTask task = new StreamInfoTask(new TrackInfoResultListener(this, info));
					infoTask = task;
					task.execute(info.url);
				} else {
					pendingItem = info;
					MetadataListener callback = new TrackInfoMetadataListener(this, info);
					if (info.isAsset()) {
						final MetadataLoader task = new MetadataLoader(callback);
						infoTask = task;
						AssetFileDescriptor afd;
						try {
							String path = info.url;
							// Asset items live under the playlist's folder when one is set, so
							// "a.mp3" in folder "f" opens "f/a.mp3". A failed open clears the
							// pending fetch and reports the error.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								path = playlist.folder + '/' + path;
							afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_WAIT_DIALOG);
										showToast(getString(R.string.error_getting_track_info));
									}
								});
						}
					} else {
						// Items that are neither live nor assets have their metadata read from
						// their URL by RemoteInfoTask.
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(info.url);
					}
				}
		}
	}

	/**
	 * False for a null URL or one equal to the last bad HTML recorded. An unset lastBadHtml (null)
	 * never equals a URL.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once and posts the dialog switch to the handler. The wait dialog
	 * is removed, the fields filled, then the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_WAIT_DIALOG);
					String metadata;
					// StreamMetadata.empty() is compared by identity, so only that shared instance
					// counts as "no stream data". With a song title, the title becomes the item
					// title, a blank line and the song, for example "Station" and "Tune" give
					// "Station", empty line, "Tune".
					if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
						String eolChars = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + eolChars + eolChars
									+ streamInfo.getSongTitle();
						} else
							trackInfoTitle = audioItem.title;
						// The stream section gets five lines: online or offline from status
						// (non-zero means online), current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						metadata =
								getString(streamInfo.status != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline)
						+ eolChars +
						getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
										streamInfo.uniqueListeners)
						+ eolChars +
						getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
						+ eolChars +
						getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
						+ eolChars +
						getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						metadata = "";
					}

					trackInfoShoutcast = metadata;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					String state = isNewHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackDiagnostic("Radio", "Show Track Info", state);
				}
			});
	}

	/**
	 * Example: title "Song", artist "Band", year "2001" and a url give "Song (Band, 2001) "
	 * followed by the url, wrapped in listening_to. An untitled item uses its url or "", and a
	 * null item gives "". An empty text is returned unwrapped.
	 */
	private String buildTrackLabel(AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title;
			String album, artist, year;
			boolean hasAlbum, hasArtist, hasYear;
			if (item.title != null && item.title.length()>0) {
				title = item.title;
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				// Album, artist and year follow the title in that order inside one pair of
				// brackets, separated by ", ". For example, album "Best" and year "2001" without
				// an artist give "Song (Best, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}
				if (item.showsUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
			} else {
				if (item.url != null && item.url.length() > 0)
					title = item.url;
				else
					title = "";
			}
			shareText = title;
		}
		if (shareText.length() > 0)
			shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}

	/**
	 * Walks the playlist in the background and updates cache entries to match the files on disk
	 * and the service's playback. It returns whether any row changed, and onPostExecute then
	 * redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio113817 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The list is not redrawn after cancellation, even if entries changed before the
			// cancel.
			boolean invalidate = (Boolean) result;
			if (!isCancelled() && invalidate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean invalidate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean hasWifi = NetworkState.isCacheAvailable();
				boolean hasNetwork = NetworkState.isDownloadAllowed();
				// Without a service only files are reconciled. A flagged entry loses its flag when
				// its file is gone or hasWifi is false. An unflagged DOWNLOADED entry gains the
				// flag when its file exists, or falls back to NONE.
				if (activity.audioService == null) {
					invalidate = false;
					int size = activity.playlist.size();
					String url;
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						url = item.url;
						if (activity.audioCacheService.hasCacheEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								// A flagged item keeps its flag only while its cached file exists
								boolean foundFile;
								foundFile = hasWifi &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (foundFile)
									continue;
								activity.audioCacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (hasWifi && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							invalidate = true;
						}
					}
				} else {
					Playlist audioServicePlaylist = activity.audioService.getPlaylist();
					boolean foundPlaylist = activity.playlist.isSameAs(audioServicePlaylist);
					// For another activity's playlist, the current-item branches below never run,
					// because each requires foundPlaylist. Any PLAYING or STREAMING entry is then
					// reset to STOPPED.
					AudioItem audioServiceItem = foundPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					invalidate = false;
					String url;
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						url = item.url;
						boolean sameAudioItem = item.isSameAs(audioServiceItem);
						if (activity.audioCacheService.hasCacheEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							CacheItem.CacheState state;
							if (cacheItem.cached) {
								// A flagged item keeps its flag only while its cached file exists
								boolean foundFile;
								foundFile = hasWifi &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (!foundFile) {
									activity.audioCacheService.setItemFlag(url, false);
									invalidate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasWifi && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								invalidate = true;
							}
							state = cacheItem.state;
							// Queued downloads restart only when downloading is allowed and the
							// item is downloadable and not live. A PLAYING or STREAMING entry that
							// is not the service's current item becomes STOPPED.
							if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
								// Restart queued downloads of cacheable items that aren't live streams
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.url);
							} else if (
									(state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) &&
											(!foundPlaylist || !sameAudioItem)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								invalidate = true;
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused. In any other state it is skipped with continue.
						if (foundPlaylist && sameAudioItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else
								continue;
							activity.audioCacheService.setItemStatus(url, newState);
							invalidate = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(invalidate);
		}

		@Override
		protected final void onCancelled() {
		}

	}

/**
 * Receives file metadata for a non-live item and fills the activity's info fields. The title and
 * description come from the item; artist, album and year come from the metadata, or are empty when
 * it is null. It then swaps the wait dialog for the info dialog.
 */
final class TrackInfoMetadataListener implements MetadataListener
{
	final Radio113817 owner;
	
	final AudioItem item;
	
	TrackInfoMetadataListener( Radio113817 ownerArg, AudioItem itemArg )
	{
		owner = ownerArg;
		item = itemArg;
	}
	
    @Override
	public final void onMetadataLoaded( MediaMetadata metadata )
	{
		// Dialog 3 is the streaming track info dialog, dialog 2 the track info dialog.
		owner.removeDialog(TRACK_INFO_WAIT_DIALOG);
		
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if ( null != metadata )
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(TRACK_INFO_DIALOG);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

/**
 * Bridges StreamInfoTask to the activity. A result goes to showTrackInfo with the item that was
 * asked about.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio113817 owner;
	
	final AudioItem item;
	
	TrackInfoResultListener( Radio113817 ownerArg, AudioItem itemArg )
	{
		owner = ownerArg;
		item = itemArg;
	}
	
    @Override
	public final void onResult(StreamMetadata mediaResult)
    {
    	owner.showTrackInfo(item, mediaResult);
	}
    
    @Override
    public final void onError( String html, int errorReason )
    {
    	// Only reason codes -3 and -1 record the HTML. isNewHtml then compares later live-stream
    	// URLs against it, and a matching URL is shown without fetching again.
    	if (errorReason == -3
    			|| errorReason == -1)
    	{
    		owner.lastBadHtml = html;
    	}
	}
}
}
