/*
 * Runs a screen that lists radio tracks and mirrors the state of a bound audio playback service in
 * a bar of play, pause and stop controls, an elapsed-time view and the list rows. The playlist
 * either comes from a playlist manager service, which loads saved JSON or expands resource arrays
 * and reports back through local broadcasts, or is built straight from those resource arrays when
 * it cannot be expanded. Each incoming list is reconciled with the list the service holds, so a
 * track that is already playing keeps its place. Row context menus start, pause, stop or restart
 * tracks, manage cache downloads, share text, show a track-info dialog that async loaders fill,
 * and set a track as ringtone, notification or alarm sound after the write-settings and storage
 * permission steps. Scroll position, modes and dialog contents survive restarts through
 * preferences and the saved-instance bundle.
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

public class Radio194477 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Name of the shared preferences file that getPlaylistPrefs opens for the shuffle and repeat
	 * modes; the list index, player state and current track keys below go to the activity's own
	 * getPreferences store instead.
	 */
	static final private String PREFS_AUDIO = "com.mivorio.dev130378.app151528.AudioActivity";
	static final private String PREF_LIST_INDEX = "listIndex";
	static final private String PREF_PLAYER_STATE = "playerState";
	static final private String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Static, so one instance serves all activities of this class; isParentReachable asks it
	 * whether this activity carries the "material" theme.
	 */
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	static private boolean defaultFlag = true;

	/**
	 * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in
	 * onCreate; EXTRA_AUTOPLAY_TRACK is instead read from the launching intent on a fresh start.
	 */
	static private final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	static private final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	static private final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	static private final String EXTRA_LAST_BAD7HTML = "LastBad7Html";
	static private final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static private final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	static private final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static private final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static private final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	static private final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static private final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static private final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static private final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	static private final String EXTRA_HAVE_REFRESH = "NeedRefreshAction";
	static private final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static private final String EXTRA_STATUS_TEXT = "StatusText";

	/**
	 * Fully qualified extras shared with the audio service: the position carried by
	 * POSITION_CHANGED broadcasts, and the player type and track index put on play intents.
	 */
	static private final String EXTRA_POSITION = "com.mivorio.dev130378.app151528.extra.SEEK_POSITION";
	static private final String EXTRA_PLAYER_TYPE ="com.mivorio.dev130378.app151528.extra.PLAYER_TYPE";
	static private final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app151528.extra.TRACK_INDEX";

	/**
	 * Ringtone request types 1 to 3 serve both as the pending type kept in permissionRequestCode
	 * and as the runtime-permission request code, so onRequestPermissionsResult can map a grant
	 * back to a RingtoneManager type; 50 tags the return from the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed dialog ids handed to showDialog and removeDialog and dispatched in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Milliseconds between progressUpdater runs; it only reschedules itself while the service
	 * reports that it is playing.
	 */
	static private final int UPDATE_PROGRESS_PERIOD = 1000;

	/**
	 * Context-menu group ids. Each item's id is the row position, which onContextItemSelected
	 * reads back as the track index. onItemContextMenu adds the track-info, ringtone,
	 * notification, alarm and share groups, while onContextItemSelected also handles the cache and
	 * transport groups.
	 */
	static private final int MENU_GROUP_ID_RINGTONE = 1;
	static private final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	static private final int MENU_GROUP_ID_ALARM_SOUND = 3;
	static private final int MENU_GROUP_ID_SHARE = 4;
	static private final int MENU_GROUP_ID_VIEW_TRACK_INFO = 6;
	static private final int MENU_GROUP_ID_CACHE_PLAY = 11;
	static private final int MENU_GROUP_ID_CACHE_DOWNLOAD = 12;
	static private final int MENU_GROUP_ID_CACHE_CANCEL = 13;
	static private final int MENU_GROUP_ID_CACHE_PLAY2 = 14;
	static private final int MENU_GROUP_ID_PLAY = 15;
	static private final int MENU_GROUP_ID_PAUSE = 16;
	static private final int MENU_GROUP_ID_STOP = 17;
	static private final int MENU_GROUP_ID_RESTART = 18;
	static private final int MENU_GROUP_ID_CACHE_DELETE = 19;

	/**
	 * Looked up in onCreate and dereferenced without null checks by several handlers, so the
	 * audio_main layout must provide R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * May be swapped for the service's own instance when the two lists are isSameAs, after which
	 * changes to index, modes or player state are shared with the service.
	 */
	private Playlist playlist = null;
	/**
	 * Track index requested by the launching intent, or -1. It is consumed once, either in
	 * onServiceConnected or in updateTrackList, and then reset; autoPlayPending instead asks for
	 * playback from track 0.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending = false;
	private CacheListeners cacheListeners;
	private PlaylistCacheTask playlistCacheTask;

	private int displayRotation = -1;
	private Toast toast = null;

	/**
	 * Pending ringtone request carried across the confirm dialogs, the system settings screen and
	 * the permission prompt; -1 in either field means none, and both are saved in the bundle so
	 * the request survives recreation.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance = false;
	private AudioService audioService = null;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is raised as soon as
	 * bindService is called so onStart does not bind twice. onStop unbinds when either flag is set
	 * and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Connection to the audio service. On connect it refreshes the controls, then either gives the
	 * service this playlist or adopts the service's matching list, and finally runs any queued
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference whose get() may return null,
			// which is why the following steps still guard audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// Blink the elapsed time while our playlist is paused
			if ((audioService != null) && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) blinkHelper.start();
			}

			// Three cases. If the service has no list, or an empty one, it receives ours with
			// autoplay off. If it holds a list isSameAs ours, we adopt the service's instance and
			// point the adapter at it so both sides share one object. Any other list is left
			// alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Assign our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service's playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Queued autoplay waits for this point because playTrack only starts playback once
				// audioService is set. An explicit track index wins over the pending
				// play-from-start request.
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
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service. It selects the shared cache file first and only then calls
	 * loadAndMerge with this activity's cache file name, so the merge targets the selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio194477_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping cacheListeners together with the flag means nothing keeps listening to a
			// service that is gone.
			cacheListeners = null;
		}

	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * refreshSpinning records a spinner request made before that item existed, so the menu can
	 * replay it; it is also saved in the bundle.
	 */
	private boolean needRefreshAction;
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	private int toolbarTextColor = -536870913;
	private int toolbarTextColorAlt = -536870913;
	private int toolbarColor;
	/**
	 * -1 means unset; onCreate replaces it with the default from ColorNames, and the share actions
	 * use its name when no track text is available.
	 */
	int accentColor = -1;

	/**
	 * Dialog view inflated in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState; the trackInfo fields below hold the dialog's contents so they can be
	 * saved and restored.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, or null. It is saved as a parcelable so a recreated
	 * activity restarts the fetch, and trackInfoLoader keeps the running task so it can be
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	Cancelable trackInfoLoader;
	/**
	 * isNewBadHtml compares a track URL with this value; a live-stream item whose URL matches it
	 * skips the stream fetch in onPrepareDialog and shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and compared against the no_track string when deciding whether to clear the
	 * title.
	 */
	private String statusText;

	/**
	 * Views are looked up lazily and cached here; onStop clears trackTitleView and progressBar so
	 * they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Assigned only when a Stopped broadcast arrives; while it is null, progress code falls back
	 * to updating the elapsed-time text alone.
	 */
	private SeekBar progressBar;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Each flag gates both adding an entry in onItemContextMenu and acting on it in
	 * onContextItemSelected, so a stale menu item cannot bypass a disabled feature.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareItemVisible = true;

	private boolean timeBlinkVisible = false;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible so the time blinks while
	 * our list is paused. The Paused broadcast starts it; Preparing, Playing, Stopped and onStop
	 * stop it and force the view visible so it never stays hidden.
	 */
	private PeriodicRunner blinkHelper = new PeriodicRunner(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
		
	});

	/**
	 * Created when the activity is constructed, so it posts to the main thread; loader callbacks
	 * use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The pause button replaces the play button only when the argument is true and the service
	 * holds our list. For example, when the service is playing another screen's list,
	 * isPlaylistPlaying is false and play stays visible even though audio is running.
	 */
	private void updatePlayPauseButtons(boolean isStartingPlaylist) {
		boolean isPlaying = isStartingPlaylist && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds our list. The title is fetched only when
	 * trackTitleView is null, which happens after onStop or playTrack cleared it; otherwise the
	 * NOW_PLAYING_TEXT broadcasts keep it current.
	 */
	private void updateNowPlaying() {
		// Update the transport controls etc to match the playlist
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means the player has none yet, so the time shows 0:00.
				if (position != -1) {
					setElapsedText(TimeFormatter.format(position));
				} else {
					setElapsedText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps at most one progressUpdater pending on
						// this view, so repeated calls cannot stack ticks.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, UPDATE_PROGRESS_PERIOD);
					}
				}
			} else {
				// Player not active
				setElapsedText("0:00");
			}
			// The button state follows the service's real play state, not the caller's intent.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION for a row that is being removed,
		// are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio194477");
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// The header falls back to a generic title when the row has no item, and in that case the
		// track-info entry is not added.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_ID_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isGsmPhone, which is true for any device with a phone
			// type, so tablets without telephony never see it.
			if (ringtoneEnabled && isGsmPhone()) {
				menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194477_activity_title);
	}

	private static String getAnalyticsEvent()  {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON and passes maxAgeMillis under its
	 * max-age extra; onCreate passes one day, or 0 when a track-info dialog is showing or being
	 * restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.action.LOAD", null,
				this, Radio194477_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194477_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.action.SAVE", null,
				this, Radio194477_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194477_playlist.json");
		// The list travels through the manager's static slot rather than the intent, so it must be
		// set before startService hands off the save action.
		Radio194477_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the current index before anything else so the list given to the service already points
	 * at the track. It returns early when there is no adapter or no item at that index. Without a
	 * service nothing plays, but the index change remains.
	 */
	private void playTrack(int trackIndex) {
		// Play a single track
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play intent carries only the track index; the service reads the list from the
			// setPlaylist call just made.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateNowPlaying fetch the new track's
			// title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the same play intent lets onServiceConnected refresh the controls
				// once the service is up; when already bound, the refresh happens at once.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Called from loader callbacks, possibly off the main thread. The loader and pending item are
	 * cleared at once so onSaveInstanceState stops treating the fetch as running, and the dialog
	 * work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);
				String shoutcast = "";
				// Metadata is compared by identity with StreamMetadata.empty(). With a song title
				// the title becomes the item title, a blank line, then the song title.
				if (metadata != null && metadata != StreamMetadata.empty()) {
					// Example: item "Jazz FM" with song title "Tune" gives "Jazz FM", two line
					// separators, then "Tune". The status line reads online whenever
					// metadata.status is non-zero, followed by listener, peak, maximum and bitrate
					// lines.
					String newline = System.getProperty("line.separator");
					trackInfoTitle = metadata.getSongTitle().length() > 0 ?
							(item.title + newline + newline + metadata.getSongTitle()) : item.title;
					shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
					shoutcast += (getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline);
					shoutcast += (getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline);
					shoutcast += (getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline);
					shoutcast += (getString(R.string.metadata_bitrate, metadata.bitrate));
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcast;
				// Stream metadata carries no artist, album or year, so those sections are emptied
				// and onPrepareDialog hides them.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = item.description;
				// A new dialog always opens at the top of the description.
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);
				Analytics.trackDiagnostic("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String trackUrl) {
		return (trackUrl != null) && (!trackUrl.equals(lastBadHtml));
	}

	/**
	 * Needs the cache service and a non-empty name, then checks the disk at the path that service
	 * resolves; PlaylistCacheTask calls it on its background thread.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True whenever the service holds a list isSameAs ours, whether it is playing, paused or
	 * stopped; receivers and updateNowPlaying use it to ignore other screens' playback.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands a freshly loaded playlist to the audio service, keeping the track it is playing
	private void syncServicePlaylist(Playlist newList) {
		// When the service has no list yet, newList is handed over directly. When the service
		// already holds exactly the playlist object, only the player state is copied. A list that
		// is not isSameAs newList is left in place by the early return.
		if ((audioService != null) && (newList != null)) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				if (!currentList.equals(playlist)) {
					if (!currentList.isSameAs(newList)) {
						return;
					}
					int newListTrack = currentList.getCurrentIndex();
					// The service list's index is trusted only when it still names the service's
					// current item. Otherwise the item is located in newList, first by item and
					// then by URL. Example: the service list says index 4 but the service plays
					// "B", and newList has "B" at 2, so newList's index becomes 2.
					if ((newListTrack == -1) ||
							!AudioItem.areSame(currentList.getItem(newListTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newListTrack = newList.indexOf(item);
							if (newListTrack == -1) {
								newListTrack = newList.indexOfUrl(item.url);
							}
						} else {
							newListTrack = -1;
						}
					}
					if (newList.isValidIndex(newListTrack)) {
						newList.setCurrentIndex(newListTrack);
					}
				}
				// The new list inherits the service's playback state, so rows show paused or
				// playing correctly after a reload.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (an empty list, or a row
	 * taller than the screen), plus the playlist's state and current index; commit writes
	 * synchronously before the activity goes away.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Parks an empty playlist skeleton with folder, source, modes and id in the manager's static
	 * slot, then asks the manager to expand the resource arrays into it and save the result.
	 * Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which hide the spinner
	 * started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio194477_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio194477/radio_playlist_151528_130378_194477";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// onCreate's resource build uses the same id, so lists from either path carry this
		// activity's class name.
		builder.id = getClass().getName();
		Radio194477_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194477_track_files);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194477_track_titles);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194477_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194477_track_types);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194477_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Applies the mode to our list and to the service's list, which may be the same object, then
	 * persists it. A toast appears only for a non-empty message; the options-menu callers pass
	 * null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, repeat goes through the service's setter rather than a direct field write on
	 * its list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * A saved preference always wins; valueOf throws IllegalArgumentException for an unknown name.
	 * Without a preference, the order is our list's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
	}

	/**
	 * First step when settings cannot be written: the pending request is stored and the user
	 * confirms. OK opens the system write-settings screen for this package, and onActivityResult
	 * continues from there; Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}

				});
	}

	/**
	 * Second step, storage permission. When it is missing, the request uses the type as its code,
	 * after a rationale dialog if Android advises one, and onRequestPermissionsResult finishes the
	 * job. When it is already granted, the ringtone is set at once and the pending request
	 * cleared.
	 */
	private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio194477.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// We already have permission
			switch(type) {
			case REQUEST_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 the permission is granted at install time, so the check only applies from 23
	 * on.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a separate
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
		setMessage(message).
		setPositiveButton(android.R.string.ok, listener).
		setNegativeButton(android.R.string.cancel, listener).
		setOnCancelListener(cancelListener).
		create().
		show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone for the ringtone type. The work then goes to SetRingtoneService, whose
	 * outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!(isGsmPhone() || (type != RingtoneManager.TYPE_RINGTONE))) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to a label; any other value throws, and every
	 * caller passes one of those constants.
	 */
	private String getRingtoneTypeName(int type) {
		int resid;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		default:
			throw(new IllegalArgumentException("Invalid type: " + type));
		}
		return getString(resid);
	}

	/**
	 * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", followed by a
	 * space and the url when the item has one. With no title, the url is used alone. With neither,
	 * an empty string is returned.
	 */
	private String getListeningToText(AudioItem item) {
		String msg = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			msg = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean showArtist = (artist != null) && (artist.length() > 0);
			boolean showAlbum = (album != null) && (album.length() > 0);
			boolean showYear = (year != null) && (year.length() > 0);
			// The parenthesised part joins whichever fields exist with commas; album "X" alone
			// gives "Song (X)", and year alone gives "Song (1999)".
			if (showArtist || showAlbum || showYear) {
				msg = msg + " (";
				if (showArtist) {
					msg = msg + artist;
					if (showAlbum) msg = msg + ", " + album;
					if (showYear) msg = msg + ", " + year;
				} else if (showAlbum) {
					msg = msg + album;
					if (showYear) msg = msg + ", " + year;
				} else if (showYear) {
					msg = msg + year;
				}
				msg = msg + ")";
			}
			if (item.showsUrl()) {
				if (msg.length() > 0) msg = msg + " ";
				msg = msg + item.url;
			}
		} else if ((item != null) && (item.url != null) && (item.url.length() > 0)) {
			msg = item.url;
		}
		// The text is wrapped in the listening_to format string; an empty result stays empty so
		// callers can pick their own fallback.
		return (msg.length() > 0) ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * Refreshes the position once a second and reposts itself only while the service is playing,
	 * so the ticks end on their own after a pause or stop. It posts on progressBar when that view
	 * is known, otherwise on currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setElapsedText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, UPDATE_PROGRESS_PERIOD);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setElapsedText(TimeFormatter.format(position));
					} else {
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, UPDATE_PROGRESS_PERIOD);
					}
				}
			}
		}
	};

	private void applyThemeColors(int textColor) {
		// A text color of -1 means derive it from the toolbar theme; if the theme attribute
		// resolves to 0, the previous color stays.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarTextColor = textColor;
		}
		toolbarTextColorAlt = toolbarTextColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColorAlt = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarTextColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape and replaces its colors with the toolbar text color.
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks up the view on first use and quietly does nothing if the layout lacks it.
	 */
	private void setElapsedText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded before the view check so the text can be saved and restored even
		// when no title view exists.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * row saved in onPause.
	 */
	private void updateTrackList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio194477);
			recyclerView.setAdapter(adapter);
		} else {

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Queued playback starts only when the service is stopped, or paused on another list; it
		// never interrupts audio that is playing or our own paused list. The request is dropped
		// either way.
		if (playlist != null && audioService != null) {
			// Deal with play items that were queued waiting for the manager to load the playlist
			if (autoPlayTrack >= 0) {
				boolean listMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !listMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning here skips the reset below, which is harmless because the flag is
				// already false.
				if (!autoPlayPending) {
					return;
				}
				boolean listMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !listMatches)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// After the settings screen, a pending request continues to the storage step only if
		// writing settings is now allowed; otherwise it is dropped.
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
					requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}
		// The base class sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch(view.getId()) {
			case R.id.play:
				// Hands our list to the service and plays its current index, or 0 without a
				// playlist, which also switches the service away from another screen's list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio194477");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// With our list in the service, the service moves to the previous track. Otherwise
			// only the list's selection moves and the rows refresh, without any audio starting.
			case R.id.prev:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						// Update the status of the rows
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_repeat:
				// A null playlist counts as OFF. Taps cycle OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF, each with a toast.
				switch((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the effective mode through getPlaylistMode, so a saved
				// preference decides before the list's own field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
		}
	}

	/**
	 * One Toast is reused so quick taps replace its text instead of queueing a line of toasts.
	 */
	private void showToast(String toastString) {
		if ((toastString != null) && (toastString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onItemContextMenu; -1 goes straight to the base
		// class.
		int position = item.getItemId();
		if (position != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
			// When settings are writable, the flow goes straight to the storage step; otherwise it
			// begins with the system settings screen.
			case MENU_GROUP_ID_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
					return true;
				}
				break;
			case MENU_GROUP_ID_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case MENU_GROUP_ID_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case MENU_GROUP_ID_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// When the item yields no text, the accent color's name fills the
							// listening_to format instead.
							String msg = getListeningToText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Only the item is recorded here; showing the progress dialog triggers
			// onPrepareDialog, which chooses and starts the loader.
			case MENU_GROUP_ID_VIEW_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_ID_CACHE_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Start the audio service on the track once its download is under way
						int reqCode = RequestCodes.next();
						Playlist pl = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
						if (pl != null) {
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio194477_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio194477_PlaylistManager.createLoadIntent(this, "Radio194477_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

						PendingIntent scheduleIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
						if (scheduleIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// When the cache service is bound it is called directly; otherwise the
						// same request goes out as a DOWNLOAD intent with autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, scheduleIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", scheduleIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio194477");
						return true;
					}
				}
				break;
			case MENU_GROUP_ID_CACHE_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay off starts it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case MENU_GROUP_ID_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			// Both groups just play the row's track.
			case MENU_GROUP_ID_CACHE_PLAY2:
			case MENU_GROUP_ID_PLAY:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio194477");
				return true;
			case MENU_GROUP_ID_PAUSE:
				// Pause and stop act only when the row is the current track of our list inside the
				// service, so another screen's playback is never touched.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_GROUP_ID_STOP:
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// For the track that is playing, the player rewinds and the cached progress resets;
			// for any other row, only the cached progress resets. The rows are then refreshed to
			// show the new state.
			case MENU_GROUP_ID_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						// Update the status of the rows
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_GROUP_ID_CACHE_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				// Unknown groups go to the base class. A known group that does nothing still
				// reaches the final return true, so the selection counts as handled.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the screen in order: toolbar, inflated control bar, button listeners and list.
		// It then restores the bundle, reads autoplay from the intent on a fresh start, and
		// finally obtains the playlist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194477_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);     // So stub's id won't override the one in the layout
			// inflate returns the new view; the stub is hidden when nothing results.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = ColorNames.getDefault(this);

		boolean restoringTrackInfo;

		// A parcelled pendingTrackItem means a fetch was running, so it counts as restoring track
		// info even if no dialog was showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_HAVE_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Autoplay is taken only on a fresh start; after recreation, the extra would otherwise
		// play the track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// When the manager is not busy, an expandable list is loaded from its saved JSON, which
		// may not be older than one day (24*60*60*1000 = 86,400,000 ms) unless a dialog is
		// involved. A list that cannot be expanded is built from the resource arrays right here.
		if (!Radio194477_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio194477_track_types, R.array.Radio194477_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used when a track-info dialog is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio194477/radio_playlist_151528_130378_194477";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Radio194477_track_files,
						R.array.Radio194477_track_titles,
						R.array.Radio194477_track_descriptions,
						R.array.Radio194477_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateTrackList();
			}
		} else {
			// While the manager is still busy, no second request is sent. Only a fresh start
			// recomputes the flags, since the bundle already holds them, and the spinner reappears
			// if a load or expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio194477_track_types, R.array.Radio194477_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio194477_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Plug up the Media (music) volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation at creation is recorded for later comparison.
		if (display != null) displayRotation = display.getRotation();

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position. Both OK and cancel clear showingTrackInfo so it is not
			// reopened after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
			setTitle(R.string.track_info_dialog_title).
			setView(trackInfoView).
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}

			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).
			create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the wait stops the loader and removes the dialog so a new instance is
			// built next time; without a loader, cancelling leaves the state alone.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share item is pinned to the toolbar while shareItemVisible holds, and removed
		// otherwise.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Disable the share option if necessary
		if (shareItemVisible) {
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

		// The refresh item is kept only while a refresh is possible. A spinner requested before
		// the menu existed is replayed now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the loader stops its callback from posting dialogs to a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Repeat items count as handled only with a playlist. Shuffle items never set handled, so
		// the base class also receives them.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row and state are stored before the list is rebuilt, so updateTrackList
			// can return to the same row.
			savePlaybackState();
			refreshPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio194477");
			Analytics.trackDiagnostic("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			handled = true;
			String msg = "";
			// Text comes from the service's now-playing title unless it equals no_track, plus the
			// item's URL when the item shows one. Without a track, the playlist's current item is
			// used, and the accent color's name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				msg = getListeningToText(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the stored scroll row current before the activity can be
		// killed.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
		case DIALOG_TRACK_INFO:
			// Fills the dialog only while showingTrackInfo holds. Each section's heading, divider
			// and text are shown together when its value is non-empty and hidden together when it
			// is empty.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View labelView, lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				// The artist bit is its own set of labels/text/lines

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if ((textView != null)) textView.setVisibility(View.GONE);
				}

				// The album bit is its own set of labels/text/lines

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if ((textView != null)) textView.setVisibility(View.GONE);
				}

				// The album-year bit is its own set of labels/text/lines

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if ((textView != null)) textView.setVisibility(View.GONE);
				}

				// The shoutcast bit is its own set of labels/text/lines

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if ((textView != null)) textView.setVisibility(View.GONE);
				}

				// The description bit is its own set of labels/text/lines

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll back to where we were in the description
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if ((textView != null)) textView.setVisibility(View.GONE);
				}
			}
			break;
		// Chooses a loader for the pending item. A live stream with a new URL gets StreamInfoTask,
		// while a repeated URL shows empty metadata at once; an asset gets MetadataLoader, and any
		// other item gets RemoteInfoTask. Results come back through showTrackInfo.
		case DIALOG_GET_TRACK_INFO:
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						pendingTrackItem = item;
						PlaybackListener listener = new PlaybackListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoLoader = task;
						task.execute(item.url);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						// Load the contents of the asset as Id3 metadata
						MetadataLoader loader = new MetadataLoader(callback);
						trackInfoLoader = loader;
						AssetFileDescriptor afd;
						try {
							String fileName = item.url;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// With folder "f" and URL "a.mp3", the asset opened is "f/a.mp3";
							// without a folder, the URL is used as the asset path.
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							afd = this.getAssets().openFd(fileName);
							loader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) handler.post(new TrackInfoErrorRunnable(this, item));
						}
					} else {
						// Load the contents of the remote URL
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoLoader = task;
						task.execute(item.url);
					}
				}
			} else {
				// With no pending item, for example after a cancelled fetch, a runnable is posted
				// that reports the info as unavailable.
				if (handler != null) handler.post(new TrackInfoUnavailableRunnable(this));
				Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant sets the stored track as the matching sound; a denial does nothing. The pending
		// request is cleared in every case, including codes handled by the base class.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private boolean isGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True for every phone type except PHONE_TYPE_NONE, and also when the telephony service is
		// missing.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, the manager's status decides the step: EXPANDED means expand again, SAVED
		// means reload with the one-day limit, and any other status needs nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio194477_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A running fetch is saved so onCreate can resume it; the scroll position is read from the
		// live dialog only while it is showing.
		if (pendingTrackItem != null) {
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(EXTRA_LAST_BAD7HTML, lastBadHtml);
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, refreshSpinning);
		outState.putBoolean(EXTRA_HAVE_REFRESH, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
		outState.putInt("PermissionRequestCode", permissionRequestCode);
		outState.putInt("PermissionTrackIndex", permissionTrackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Make sure we're linked up to the audio player so we can show the progress status
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field so the next start registers again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding, which
		// would race with this write.
		if (playlistExpandable && !Radio194477_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbinding covers a binding that is still in progress; both flags are cleared so onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister for broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again and updateNowPlaying the progress.
		if (blinkHelper != null) blinkHelper.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Ticks may be queued on either view, so both are cleared.
		if (progressBar != null) progressBar.removeCallbacks(progressUpdater);

		// Dropping cached views forces fresh lookups after restart, and updateNowPlaying
		// re-fetches the title.
		trackTitleView = null;
		progressBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color, so the background stays as it is; the text color still passes
		// through, where -1 means use the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void showRefreshProgress() {
		// With the refresh item present, its action view is expanded to show the spinner.
		// Otherwise the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * playback. It reads owner's fields from a worker thread, and owner must be assigned before
	 * execute because there is no constructor. onPostExecute refreshes the rows when anything
	 * changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Boolean, Boolean> {

		Radio194477 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// A cached entry counts as present only when isCacheAvailable holds and its file
				// exists; isDownloadAllowed gates starting queued downloads.
				boolean isWifi = NetworkState.isCacheAvailable();
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isOurList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, the empty item makes isOurTrack false
					// for every row, so stale PLAYING or STREAMING entries are all reset.
					AudioItem serviceTrack = isOurList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track) {
						AudioItem playItem = owner.playlist.getItem(track);
						if (playItem == null) continue;
						String url = playItem.url;
						boolean isOurTrack = playItem.isSameAs(serviceTrack);
						if (owner.audioCacheService.hasCacheEntry(url)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								if (!(isWifi && owner.isCachedFilePresent(cacheItem.fileName))) {
									// There isn't a cache file, so flag it as a fail
									owner.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Marked as downloaded but not flagged good: confirm or roll back
								if (isWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.audioCacheService.setItemFlag(url, true);
								} else {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only when allowed, and never for
							// live streams or items that cannot be downloaded.
							if (isOnline && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
									owner.audioCacheService.download(playItem.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) {
								if (!isOurList || !isOurTrack) {
									// No longer playing or streaming this track
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets its live state; a stopped service
						// matches neither branch and the track is skipped.
						if (isOurList && isOurTrack) {
							CacheItem.CacheState newState;
							if (owner.audioService.isPlaying()) {
								newState = owner.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (owner.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else continue;
							owner.audioCacheService.setItemStatus(url, newState);
							changed = true;
						}
					}
				} else {
					// Without the service, only file presence is reconciled and playback states
					// are left as they are.
					int trackCount = owner.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track) {
						AudioItem playItem = owner.playlist.getItem(track);
						if (playItem == null) continue;
						String url = playItem.url;
						if (!owner.audioCacheService.hasCacheEntry(url)) continue;
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
						if (cacheItem.cached) {
							if (isWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
								continue;
							}
							// There isn't a cache file, so flag it as a fail
							owner.audioCacheService.setItemFlag(url, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							// Marked as downloaded but not flagged good: confirm or roll back
							if (isWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
								owner.audioCacheService.setItemFlag(url, true);
							} else {
								owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Rows refresh only for an uncancelled run that changed something and while the list
			// view exists.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Mirrors service broadcasts into the controls and ignores all of them unless the service
	 * holds our list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts that don't concern our playlist
			if (!isPlaylistPlaying()) return;

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing loads the new title, shows the pause button, stops the blink and
				// resets progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) progressBar.setProgress(0);
					setElapsedText("0:00");
					break;
				case Playing:
					// Playing re-arms the progress ticks through updateNowPlaying and stops the
					// blink.
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) blinkHelper.start();
					break;
				// Stopped resets progress and buttons and clears the title, unless the title is
				// already the no_track text.
				case Stopped:
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) progressBar.setProgress(0);
					setElapsedText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear the track info
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				}
				// Rows are refreshed after every state change so they show which track is playing
				// or paused.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A position extra defaults to 0, which shows as 0:00.
					int position = intent.getIntExtra(EXTRA_POSITION, 0);
					progressBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(EXTRA_POSITION, 0);
					setElapsedText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped is blanked, unless the title already reads no_track, so the Stopped
				// branch's cleared title is not overwritten.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			} 
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Ownership is judged against the old playlist before it is replaced: a service
				// with no list, or with one isSameAs ours, counts as ours.
				boolean isOurList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				// Repeat comes from the stored preference on a freshly loaded list, and shuffle from
				// getPlaylistMode, whatever the saved file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// getPlaylistMode runs before the swap, so without a saved preference it falls
				// back to the old list's shuffle mode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio194477_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Use the repeat and shuffle mode the user has selected
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before updateTrackList lets queued autoplay see the service's
					// current list, and the list is then saved so the next load finds it.
					syncServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();
					if (isOurList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// Blink the elapsed time while our playlist is paused
					if ((audioService != null) && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) blinkHelper.start();
					}
				}
			} else if ("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Could not load, so expand it instead
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving again because the expand request already
				// asked the manager to save; the refresh spinner is hidden even when no list
				// arrived.
				boolean isOurList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio194477_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Use the repeat and shuffle mode the user has selected
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (isOurList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status; only ERROR_EXPANDING needs the spinner
					// hidden.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}

	}

	/**
	 * Static helpers that reach instance members for code outside the activity's own methods.
	 * resetTrackInfo clears the loader, updateTrackInfoViews resets the dialog scroll to 0, and
	 * prepareTrackInfoDialog clears the pending item.
	 */
	static void showTrackInfo(Radio194477 radio, AudioItem item, StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	static void resetTrackInfo(Radio194477 radio) {
		radio.trackInfoLoader = null;
	}

	static void updateTrackInfoViews(Radio194477 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void prepareTrackInfoDialog(Radio194477 radio) {
		radio.pendingTrackItem = null;
	}

/**
 * Posted when an asset cannot be opened. It repeats showTrackInfo's clearing steps, then shows the
 * dialog with only the item's title and description and every other section empty.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio194477 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio194477 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        Radio194477 radio = this.outer;
        radio.removeDialog(DIALOG_GET_TRACK_INFO);
        Radio194477.resetTrackInfo(radio);
        Radio194477.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio194477.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(DIALOG_TRACK_INFO);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
}
