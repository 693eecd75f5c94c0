/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives playback through a bound AudioService, with an AudioCacheService used for downloads and
 * cache state. The playlist is either built at once from array resources or requested from
 * Radio241603_PlaylistManager, which loads it from a file or expands it from resources and answers
 * with local broadcasts; PlaylistManagerReceiver then installs it, syncs it with the service and
 * redraws the list. Player broadcasts reach AudioServiceReceiver, which updates the title, time
 * label, seek bar and buttons only while the service plays this activity's playlist. A long press
 * opens a context menu for track info, sharing, caching, and setting a track as ringtone,
 * notification or alarm sound after the needed permission steps. onStart binds the audio service
 * and registers the receivers, onStop undoes both, and dialog and permission state survive
 * recreation through the saved instance bundle.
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

public class Radio241603
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * File name handed to the playlist manager for every load, save and expand request made here,
	 * so all three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio241603"
			+ "_playlist.json";
	/**
	 * Merged into the cache service's selected cache each time the cache connection is made.
	 */
	private static final String CACHE_FILENAME = "Radio241603"
			+ "_cache.dat";
	/**
	 * Preference key for the first fully visible list row; savePlaylistState writes it and
	 * refreshList scrolls back to it.
	 */
	private static final String LISTIDX = "listIndex";
	/**
	 * Key in the audio preferences under which setRepeatMode stores the RepeatMode constant name;
	 * getRepeatMode turns it back with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Playlist state
	public static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	// Context menu groups
	public static final int RINGTONE_ENABLED = 1;
	/**
	 * Group ids 1 to 3 use the same numbers as the request codes given to
	 * requestRingtonePermission and handled in onRequestPermissionsResult, where 1 is ringtone, 2
	 * notification sound and 3 alarm sound.
	 */
	public static final int NOTIFICATION_ENABLED = 2;
	public static final int ALARM_ENABLED = 3;
	public static final int SHARE_ENABLED = 4;

	// State save
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * These keys name the bundle entries written in onSaveInstanceState and read back in onCreate;
	 * the key text and the constant name need not match.
	 */
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Holds refreshSpinning, so a spinner that was running before recreation is shown again once
	 * onCreateOptionsMenu has the refresh item.
	 */
	private static final String PROGRESS_SHOWING = "StartProgressWhenActionReady";
	/**
	 * Holds refreshVisible, which decides whether onCreateOptionsMenu keeps the refresh item at
	 * all.
	 */
	private static final String REFRESH_ACTION_SHOWING = "NeedRefreshAction";
	private static final String LIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Dialog ids
	protected static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it in
	 * or starts the lookup it waits for.
	 */
	protected static final int PROGRESS_DIALOG = 3;

	private static boolean sDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the material theme is in use.
	 */
	private static MivorioActivity.ThemeHelper appHelper = new MivorioActivity.ThemeHelper();

	// User interface
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a spinner is asked for before refreshItem exists; onCreateOptionsMenu replays the
	 * request once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * True when the playlist can be refreshed from resources; only then does the options menu keep
	 * the refresh item.
	 */
	private boolean refreshVisible;
	/**
	 * True from the moment the track info dialog is shown until OK or cancel clears it; it is
	 * saved across recreation and makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListeners cacheServiceHolder;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no accent color yet; onCreate fills in a default, and its color name is the
	 * fallback text for sharing when nothing is playing.
	 */
	int accentColor = -1;
	/**
	 * -1 means no pending request; otherwise it holds 1, 2 or 3 while a permission dialog, the
	 * system settings screen or a recreation is in progress, together with pendingRingtoneType,
	 * which holds the playlist index.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Toasts
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the swatch text color.
	 */
	private int textColor = -536870913;
	private int toolbarColor = -536870913;
	private int toolbarSwatch;
	/**
	 * Last text given to setTrackTitle; it is kept even when the view is missing so it can be
	 * saved, and it is compared with the no_track string to decide whether the title may be
	 * cleared.
	 */
	private String statusText;

	// Connections
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Null until the audio connection delivers the service and cleared again in onDestroy; nearly
	 * every player action here checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// Context menu options
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blinker tick; starting at false means the first tick hides the time label
	 * and the next one shows it again.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on that thread; result listeners
	 * post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask pendingTask;

	// Variables to keep track of the track information dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; reset to 0 for each new dialog, read from the live
	 * view when saving state, and applied once the dialog's scroll view has been laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; a non-null value is saved across recreation and
	 * makes onCreate treat the progress dialog as showing.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	Cancelable pendingLoader;
	/**
	 * Location whose info could not be read last time; declared volatile so a write made on any
	 * thread is seen by isNewBadHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays can be expanded by the playlist manager; then the playlist is
	 * loaded, saved and refreshed through the manager, otherwise it is built once in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int displayRotation = -1; // Initialize to an invalid rotation

	// Automatic playback
	private int autoPlayTrack = -1;

	/**
	 * On connection, stores the service, refreshes the controls and reconciles playlists: an empty
	 * or missing service playlist is replaced by this one, a service playlist that is the same
	 * playlist replaces this one, and a different non-empty one is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		// ServiceConnection callbacks
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; its serviceRef yields the service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			// Set the service bound flag
			serviceBound = true;

			// Update the user interface
			updateNowPlaying();

			// A paused player on this playlist shows a blinking time label, the same as after a
			// Paused broadcast.
			if ((audioService != null) && isCurrentPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink(Radio241603.this);
			}

			if ((playlist != null) && (audioService != null)) {
				// Check if the audio service has a different (probably
				// previous) playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// Only a null or empty service playlist falls to the else branch; a different
				// non-empty playlist changes nothing here.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Taking the service's copy keeps the current index and player state the
					// service already has, and the adapter is pointed at it so the rows match.
					if (playlist.isSameAs(servicePlaylist)) {
						// If it's the same playlist just refresh the service
						// playlist to get any changes
						playlist = servicePlaylist;
						// The same player type value 3 is sent as the PLAYER_TYPE extra by the
						// play requests in this activity.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Update the view
						PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapt != null) {
							// Set the adapter playlist again
							adapt.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If there is no playlist at all just use this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the start intent wins over the plain auto play flag; both are
				// cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * On connection, selects the cache named audio_cache.dat and then loads and merges
	 * CACHE_FILENAME into the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// ServiceConnection callbacks
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped together with the bound flag when the cache service goes away.
			cacheServiceHolder = null;
		}

	};

	/**
	 * Blinks the time label while the player is paused; startTimeBlink and stopTimeBlink control
	 * it, and stopTimeBlink also leaves the label visible.
	 */
	private PeriodicRunner timeBlinker = new PeriodicRunner(
			new Runnable() {
				@Override
				public final void run() {
					if (timeText != null) {
						timeText.setVisibility((titleBlinkVisible) ?
								View.VISIBLE : View.INVISIBLE);
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	/**
	 * Shows the service's playback position and reposts itself every 1000 ms while the service
	 * reports playing, so the chain ends on its own when playback stops; updateNowPlaying starts
	 * it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress again in a second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					// Returning here keeps the label-only branch below from updating the time a
					// second time.
					return;
				}
				// Without a seek bar only the time label is updated, and the next run is posted on
				// that label instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Update the progress again in a second
					timeText.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Format the now playing text
	 * to track (artist, album, year) location
	 */
	private String formatNowPlaying(AudioItem item) {
		// Builds "title (artist, album, year)", leaving out empty parts. For example, title T,
		// artist A and year Y give "T (A, Y)", and title T alone gives "T". With no title only the
		// location is used. A non-empty result is wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = ((artist != null) && (artist.length() > 0));
				boolean showAlbum = ((album != null) && (album.length() > 0));
				boolean showYear = ((year != null) && (year.length() > 0));
				if (showArtist || showAlbum || showYear) {
					text = trackTitle + " (";
					if (showArtist) {
						text = text + artist;
						if (showAlbum) {
							text = text + ", " + album;
						}
						if (showYear) {
							text += ", " + year;
						}
					} else if (showAlbum) {
						text = text + album;
						if (showYear) {
							text += ", " + year;
						}
					} else if (showYear) {
						text = text + year;
					}
					text += ")";
				} else {
					text = trackTitle;
				}
				// When the item asks for its location to be shown it follows after a space, so
				// title T, artist A and location U give "T (A) U".
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text = text + item.url;
				}
			} else {
				// With no title the location alone is used, without parentheses; with neither, the
				// result stays empty.
				String location = item.url;
				if ((location != null) && (location.length() > 0)) {
					text = item.url;
				}
			}
		}
		// An empty result is returned unwrapped so callers can test its length and fall back to
		// other text.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a sound, reached once writing settings is allowed: it stores the
	 * request and index first because the rationale dialog, the permission result and a recreation
	 * all read them from fields. With storage write permission already granted it sets the sound
	 * at once; otherwise it explains and asks, or asks directly, and onRequestPermissionsResult
	 * finishes the job. The pending values are cleared on every path that does not wait for a
	 * result.
	 */
	private void requestRingtonePermission(int request, int index) {
		pendingPermissionRequest = request;
		pendingRingtoneType = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener l =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									// The stored request is used as the request code, so
									// onRequestPermissionsResult sees 1, 2 or 3 and maps it back
									// to a sound type.
									ActivityCompat.requestPermissions(Radio241603.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						};
				DialogInterface.OnCancelListener cl =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						};
				showConfirmDialog(message, l, cl);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					request);
			return;
		}
		// Request 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other value
		// sets nothing but still clears the pending state.
		switch (request) {
		case 1:
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME with the given max age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to expandPlaylist. Callers pass 86400000, which is 24 × 60 × 60 × 1000,
	 * one day, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.action.LOAD",
				null, this, Radio241603_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called from the stream task's listener with the lookup result; the pending fields are
	 * cleared at once, and the dialog work is posted to handler so it runs on the activity's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata res) {
		pendingLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// builds a fresh one and onPrepareDialog runs again.
					removeDialog(PROGRESS_DIALOG);
					setTrackInfo(Radio241603.this, item, res);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// Log an analytics event
					Analytics.trackDiagnostic("Radio", "Show Track Info",
							isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this activity's playlist and to the service's playlist, which
	 * may be a different object, then stores it with commit so the write is finished before
	 * returning. A null or empty message shows no toast, which is how the menu items call it.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode order,
			String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = order;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Same steps as setPlaybackMode for the repeat mode, except that the service is told through
	 * setRepeatMode instead of through its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat,
			String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Fill in the track info dialog fields
	 */
	static void setTrackInfo(Radio241603 activity,
			AudioItem item, StreamMetadata res) {
		String shoutcast;
		// StreamMetadata.empty() is compared by identity, as the "no result" marker. A null result is
		// handled the same way.
		if ((res != null) && (res != StreamMetadata.empty())) {
			String line = System.getProperty("line.separator");

			activity.trackInfoTitle = (res.getSongTitle().length() > 0)
					? item.title + line + line + res.getSongTitle() : item.title;

			// A status of 0 is shown as offline, any other value as online.
			shoutcast = activity.getString((res.status != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + line
					+ activity.getString(R.string.metadata_current_listeners,
							res.currentListeners, res.uniqueListeners) + line
					+ activity.getString(R.string.metadata_peak_listeners, res.peakListeners) + line
					+ activity.getString(R.string.metadata_max_listeners, res.maxListeners) + line
					+ activity.getString(R.string.metadata_bitrate, res.bitrate);
		} else {
			activity.trackInfoTitle = item.title;
			shoutcast = "";
		}
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
		// Create the confirmation dialog
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, l)
				.setOnCancelListener(cl)
				.create()
				.show();
	}

	/**
	 * The pause button shows only while playing and only when the service plays this activity's
	 * playlist, so exactly one of play and pause is visible; buttons are looked up on first use
	 * and then cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show or hide the buttons, depending on whether the track is playing
		boolean showPause = isPlaying && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise true only
	 * when a file exists at the path the cache service gives for that name.
	 */
	static boolean isCachedFile(Radio241603 activity, String fileName) {
		return (activity.cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(activity.cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for a non-null location that differs from the last one whose info failed; with
	 * lastBadHtml still null, every non-null location counts as new.
	 */
	private boolean isNewBadHtml(String s) {
		return (s != null) && !s.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app may not write system settings: after confirmation
	 * it opens the system screen for this package with request code 50, and onActivityResult
	 * continues from there. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int request, int index) {
		pendingPermissionRequest = request;
		pendingRingtoneType = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener l =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
							startActivityForResult(i, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cl =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
		showConfirmDialog(message, l, cl);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. The
	 * receivers assign the new playlist to act.playlist before calling, so the equals test
	 * compares the service's playlist with the new one and skips index matching when they are the
	 * same object. A different logical playlist on the service is left in place and not replaced.
	 */
	static void syncPlaylist(Radio241603 act, Playlist playlist) {
		if ((act.audioService != null) && (playlist != null)) {
			// Get the audio service playlist
			Playlist mpPlaylist = act.audioService.getPlaylist();
			if (mpPlaylist != null) {
				if (!mpPlaylist.equals(act.playlist)) {
					// Make sure that the service has not changed to
					// another playlist
					if (!mpPlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's own index is kept if it still points at the item the service
					// is playing; otherwise the playing item is looked up in the new playlist,
					// first as an item and then by location, and an index that stays -1 leaves the
					// current index unchanged.
					int index = mpPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(mpPlaylist.getItem(index),
							act.audioService.getCurrentItem())) {
						// Look up the current track in the new playlist
						AudioItem logicalItem = act.audioService.getCurrentItem();
						if (logicalItem != null) {
							index = playlist.indexOf(logicalItem);
							if (index == -1) {
								index = playlist.indexOfUrl(logicalItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied only when the service had a playlist; with none, the
				// new playlist goes to the service as it is.
				playlist.playerState = act.audioService.getState();
			}
			act.audioService.setPlaylist(playlist);
			act.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created on first use and reused with new text, so repeated toggles update the
	 * same toast; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Picks the control color and tints the play, pause and stop icons and the title and time text
	 * with it. A color of -1 means derive it from the toolbar theme; if that theme is missing the
	 * previous textColor stays. toolbarColor starts as the text color and is replaced by the
	 * theme's active color when the theme exists.
	 */
	private void applyThemeColors(int color) {
		// Use the toolbar text color for the controls and time_current label
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
			}
		} else {
			textColor = color;
		}
		toolbarColor = textColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, resId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in a fixed order, each ending with a long toast: external storage must be
	 * mounted, a playlist must exist, the index must name an item, the item must not be a live
	 * stream, and a ringtone needs telephony. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the RingtoneManager type; its result comes back to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams cannot be used as ringtones
						String s = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
						return;
					}
					if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		String s = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type));
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the label up on first use and caches it; onStop does not clear it, so the same view is
	 * reused after a restart.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Makes index current in the local playlist and, when the adapter has an item there and the
	 * service exists, hands the playlist to the service and starts it with the play action and the
	 * index. Clearing trackTitleView makes the following updateNowPlaying read the title again. If
	 * the service is not bound yet, the same intent is used to bind and the connection callback
	 * refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ainfo = (adapt != null) ? (AudioItem) adapt.getItem(index) : null;
		if ((ainfo != null) && (audioService != null)) {
			// Start the player service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so it can still be saved
	 * and compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value; setAsRingtone is only called with those three.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Returns "radio_event", the lower-cased activity type with a suffix.
	 */
	private static String getPlaybackEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expand the playlist from the raw resources
	 */
	private void expandPlaylist() {
		// The builder is installed as the manager's current playlist before the service starts, so
		// the expansion starts from this folder, id, source and shuffle mode; repeat starts OFF
		// and the receiver later overwrites both modes from the preferences.
		Intent parseAudioIntent = new Intent("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio241603_PlaylistManager.class);

		// Set up the parameters in an audio playlist builder
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio241603/radio_playlist_151528_130378_241603";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio241603_PlaylistManager.setCurrentPlaylist(builder.build());

		// Use an intent to start the playlist parser
		parseAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio241603_track_files);
		parseAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio241603_track_titles);
		parseAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio241603_track_descriptions);
		parseAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio241603_track_types);
		parseAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Serialize the playlist after successful expansion
		parseAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(parseAudioIntent);
		// The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
		// it.
		showRefreshSpinner();
	}

	/**
	 * Fill the list with the current playlist and start any pending playback
	 */
	private void refreshList() {
		// The list can only be filled once onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}

		// Create the view adapter
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and afterwards only given the new playlist, so the
			// layout manager and scroll position survive a reload.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio241603));
		} else {
			// Set the adapter playlist again
			PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapt != null) {
				adapt.setPlaylist(playlist);
			}
		}
		// Restore the last list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int idx = prefs.getInt(LISTIDX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// Pending auto play starts only when the service is stopped, or paused on another
			// playlist. autoPlayTrack is cleared even when nothing was played.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shared preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of choice: the saved mode name, then this playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		SharedPreferences prefs = getAudioPreferences();
		String saved = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode ret = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (ret == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			ret = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return ret;
	}

	/**
	 * Order of choice: the saved mode name, then a non-null repeat mode on this playlist, then
	 * OFF; the service is not consulted.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String saved = (prefs != null) ? prefs.getString(REPEAT_MODE, null) : null;
		if (saved != null) {
			return Playlist.RepeatMode.valueOf(saved);
		}
		if ((playlist != null) && (playlist.repeatMode != null)) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	// Save the list position and the state of the player
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Default to the first item
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt(LISTIDX, firstItem);
					if (playlist != null) {
						// The player state and current index are saved along with the row, but
						// only while a playlist exists.
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same logical playlist as this
	 * one; most controls and the service broadcast handling depend on it.
	 */
	private boolean isCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stop blinking the time label
	 */
	static void stopTimeBlink(Radio241603 activity) {
		// Does nothing when the time label has not been looked up yet; otherwise it stops the
		// blinker and leaves the label visible in case a tick had just hidden it.
		if ((activity.timeBlinker != null) && (activity.timeText != null)) {
			activity.timeBlinker.stop();
			activity.timeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// From API level 23 writing system settings needs the user's permission; earlier levels
		// always allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE disables
		// the ringtone option.
		return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise refreshSpinning
	 * remembers the request and onCreateOptionsMenu calls this again once the item is found.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// Show the spinner once the menu item is ready
			refreshSpinning = true;
		}
	}

	/**
	 * Reset the state of the seek bar
	 */
	static void resetSeekBar(Radio241603 activity) {
		// The seek bar is looked up again after onStop has cleared it.
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setTimeText("0:00");
	}

	/**
	 * Safe to call before the menu exists; clearing refreshSpinning stops a later
	 * onCreateOptionsMenu from showing the spinner again.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Update the state of the player and its controls
	 */
	private void updateNowPlaying() {
		// Nothing changes while the service plays another playlist, so its state does not
		// overwrite these controls.
		if ((audioService != null) && isCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is read from the service only after trackTitleView was cleared by
				// playTrack, onStop or at start; otherwise the NOW_PLAYING_TEXT_CHANGED broadcasts
				// keep it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (timeText != null)) {
					// Removing any queued updater first means only one chain of one-second updates
					// runs.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the playlist to a file
	 */
	private void savePlaylist() {
		Intent saveAudioIntent = new Intent("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.action.SAVE",
				null, this, Radio241603_PlaylistManager.class);
		saveAudioIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Radio241603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveAudioIntent);
	}

	/**
	 * Start blinking the time label
	 */
	static void startTimeBlink(Radio241603 activity) {
		// Restarts the blinker on each Paused state; stopTimeBlink undoes it.
		if (activity.timeBlinker != null) {
			activity.timeBlinker.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		// Log an analytics event
		getPlaybackEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio241603");
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(RINGTONE_ENABLED, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_ENABLED, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_ENABLED, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_ENABLED, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio241603_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen can be reached only when the material theme is in use.
		return appHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Request 50 is the system write settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed the flow goes on to the storage permission step with the
		// stored request and index; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) &&
						(pendingRingtoneType != -1)) {
					requestRingtonePermission(pendingPermissionRequest,
							pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at the current index, or
					// at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
					startService(intent);
					// Log an analytics event
					getPlaybackEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio241603");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
				// SEQUENTIAL turns shuffle off.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {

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

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Perform an action depending on which item was selected
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
		case RINGTONE_ENABLED:
			if (ringtoneEnabled) {
				// Setting a sound takes two permissions in turn: writing system settings first,
				// then external storage through requestRingtonePermission.
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			break;
		case NOTIFICATION_ENABLED:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			break;
		case ALARM_ENABLED:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			break;
		case SHARE_ENABLED:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem i = playlist.getItem(index);
					if (i != null) {
						// The share text is built as in the menu share action; when the item has
						// no title or location, the accent color name is used instead.
						String msg = formatNowPlaying(i);
						// Set the message
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to,
									ColorNames.getName(this, accentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						int id = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
				} else {
					int id = R.string.error_no_playlist;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// The lookup itself starts in onPrepareDialog, which reads pendingItem once the progress
		// dialog is shown.
		case 6:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					item1.type.isLiveStream();
					pendingItem = item1;
					showDialog(PROGRESS_DIALOG);
				}
			}
			break;
		// Downloads the track and plays it once the download is done: the play request for this
		// index and playlist is wrapped in a PendingIntent, together with a PendingIntent for
		// reloading PLAYLIST_FILENAME, and handed to the cache service. Each PendingIntent gets
		// its own request code from RequestCodes.next(). Live streams and items that are not
		// downloadable are skipped.
		case 11:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist p = playlist;
					String title = item1.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
					if (p != null) {
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
								p.id);
					}
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
							Radio241603_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
					}
					Intent loadIntent = Radio241603_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// A null PendingIntent ends with an error toast, but the event is still
					// reported as handled.
					PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pi != null) {
						// Cache service is asynchronous; could be unbound
						if (cacheService != null) {
							cacheService.startDownload(item1.url, false, true, pi);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
									item1.url);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						// Log an analytics event
						getPlaybackEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio241603");
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Downloads without playing, either through the bound cache service or with a DOWNLOAD
		// intent whose AUTOPLAY extra is false.
		case 12:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if ((item1 != null) && item1.isDownloadable() &&
						!item1.type.isLiveStream()) {
					// Cache service is asynchronous; could be unbound
					if (cacheService != null) {
						cacheService.download(item1.url);
						return true;
					}
					Intent intent = new Intent(
							"com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
							item1.url);
					intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY",
							false);
					startService(intent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent path here.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					cacheService.cancelDownload(item1.url);
					return true;
				}
			}
			break;
		// Both groups play the chosen track, and reaching break still returns true at the end.
		case 14:
		case 15:
			playTrack(index);

			// Log an analytics event
			getPlaybackEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio241603");
			break;
		case 16:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				return true;
			}
			break;
		case 18:
			// For the current track the service position is reset as well as the cached progress;
			// for any other track only the cached progress is reset, which needs the cache
			// service.
			if ((audioService != null) && (playlist != null)) {
				boolean needsUpdate = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// Track is current; restart it and reset its progress
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
					}
					needsUpdate = true;
				} else if (cacheService != null) {
					// Track is not current; reset its progress
					cacheService.setProgress2(playlist.getUri(index), 0);
					needsUpdate = true;
				}
				if (needsUpdate) {
					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Deletes the cached file through the bound service, or with a DELETE intent when the
			// service is not bound.
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					// Cache service is asynchronous; could be unbound
					if (cacheService != null) {
						cacheService.deleteCache(item1.url);
						return true;
					}
					Intent intent = new Intent(
							"com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
							item1.url);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every case that breaks ends here, so a known group whose conditions failed still
		// consumes the event.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio241603_activity_title);

		// Inflate the playback controls
		ViewStub playbackControls = (ViewStub)
				findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout; if inflating yields no view the stub
		// is hidden.
		if (playbackControls != null) {
			playbackControls.setLayoutResource(R.layout.radio_controls);
			playbackControls.setInflatedId(ViewStub.NO_ID);
			if (playbackControls.inflate() == null) {
				playbackControls.setVisibility(View.GONE);
			}
		}

		// Find the player controls and set click listeners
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

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Set the accent color if not yet set
		if (accentColor == -1) {
			accentColor = ColorNames.getDefault(this);
		}

		// Restore the saved state
		boolean dialogShowing = false;
		if (savedInstanceState != null) {
			dialogShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = dialogShowing;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item means the progress dialog was up, which counts as a showing
			// dialog below.
			if (pendingItem != null) {
				dialogShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(PROGRESS_SHOWING);
			refreshVisible = savedInstanceState.getBoolean(REFRESH_ACTION_SHOWING);
			playlistExpandable = savedInstanceState.getBoolean(LIST_EXPANDABLE);
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
		}

		Intent startIntent = getIntent();
		// The auto play index is read only on a fresh start, so a recreation does not start the
		// track again.
		if ((startIntent != null) && (savedInstanceState == null)) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the playlist
		if (!Radio241603_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the current playlist is from the raw resources
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio241603_track_types,
					R.array.Radio241603_track_files);
			if (playlistExpandable) {
				refreshVisible = true;
				// Default max age is 1 day
				loadPlaylist(!showingTrackInfo && !dialogShowing ? 86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built directly from the same four arrays
				// and shown at once, with no manager involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio241603/radio_playlist_151528_130378_241603";
				builder = builder.withResources(this,
						R.array.Radio241603_track_files,
						R.array.Radio241603_track_titles,
						R.array.Radio241603_track_descriptions,
						R.array.Radio241603_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				// Fill the view adapter with data from the raw resources
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Check if the current playlist is from the raw resources
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio241603_track_types,
						R.array.Radio241603_track_files);
				// Only a fresh start works this out here; after recreation the saved values are
				// kept.
				refreshVisible = playlistExpandable;
			}
			if (Radio241603_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Allow adjustment of the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the screen rotation
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the theme colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							showingTrackInfo = false;
						}
					})
					.create();
		case PROGRESS_DIALOG:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					// Cancelling stops the running lookup and removes the dialog so the next
					// lookup gets a fresh one; with no loader running, the dialog just closes.
					if (pendingLoader != null) {
						pendingLoader.cancel(true);
						pendingLoader = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show or remove the share menu item
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshVisible) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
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
		// Cancelling here keeps a late lookup result from reaching this activity after it is
		// destroyed.
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, then a fresh expansion from resources is started.
			savePlaylistState();
			expandPlaylist();

			// Log analytics events
			getPlaybackEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio241603");
			Analytics.trackDiagnostic("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			// Get the current track, if any
			String strLastPlayed = "";
			// With a track on the service the share text is the service's now playing text, unless
			// that text is the no_track string, followed by the location when the item shows it.
			// Otherwise the local playlist's current item is formatted, and with nothing at all
			// the accent color name is shared.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
						(!trackTitle.equals(getString(R.string.no_track)))) {
					strLastPlayed = getString(R.string.listening_to, trackTitle);
				}

				// Add the location, if any
				AudioItem i = audioService.getCurrentItem();
				if ((i != null) && i.showsUrl()) {
					if (strLastPlayed.length() > 0) {
						strLastPlayed += " ";
					}
					strLastPlayed += i.url;
				}
			} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
				strLastPlayed = formatNowPlaying(playlist.getCurrentItem());
			}

			// Set the message
			if (strLastPlayed.length() == 0) {
				strLastPlayed = getString(R.string.listening_to,
						ColorNames.getName(this, accentColor));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, strLastPlayed);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, so a later refreshList
		// scrolls back to the same row.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist line
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album line
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Year line
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// Server line
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description line
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Defer a scrollTo until the scrollview size is set,
						// otherwise it will be ignored
						final ScrollView scrollview = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						// Posting the scroll lets it run after layout, once the scroll view has
						// its size.
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case PROGRESS_DIALOG:
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is queried only when isNewBadHtml is true for its location.
				if (item.type.isLiveStream()) {
					// A live stream is queried only if its location differs from the last one
					// whose 7.html could not be read. A stream that has already failed shows the
					// dialog at once with StreamMetadata.empty().
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						// Live streams use the stream task; it reads the 7.html
						StreamInfoTask t = new StreamInfoTask(new TrackInfoResultListener(this, item));
						pendingLoader = t;
						t.execute(new String[] { item.url });
						break;
					}
					showTrackInfo(item, StreamMetadata.empty());
					break;
				}
				pendingItem = item;
				MetadataTrackInfoListener l = new MetadataTrackInfoListener(this, item);
				// Assets are opened from the playlist folder when it is set, so folder F and file
				// a.mp3 give F/a.mp3; a null or empty folder uses the file name alone.
				if (item.isAsset()) {
					// Get some info about the asset
					MetadataLoader t = new MetadataLoader(l);
					pendingLoader = t;
					try {
						String fileName = item.url;
						String prelude = (playlist != null) ? playlist.folder : null;
						String path = ((prelude != null) && !"".equals(prelude))
								? prelude + "/" + fileName : fileName;
						t.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingLoader = null;
						pendingItem = null;
						if (handler != null) {
							// Show what is known about the track
							handler.post(new TrackInfoFallbackRunnable(this, item));
						}
					}
					break;
				}
				// Get some info about the remote track
				RemoteInfoTask t = new RemoteInfoTask(l);
				pendingLoader = t;
				t.execute(new String[] { item.url });
				break;
			}
			// With no pending item there is nothing to look up, so the progress dialog is
			// removed with a toast.
			if (handler != null) {
				handler.post(new UnableToGetTrackInfoRunnable(this));
			}
			Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {

		case 1:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			// Refresh the playlist if its state changed
			PlaylistStatus status = Radio241603_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Default max age is 1 day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		bundle.putString(LAST_BAD_7HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View s = trackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				trackInfoScrollY = s.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(PROGRESS_SHOWING, refreshSpinning);
		bundle.putBoolean(REFRESH_ACTION_SHOWING, refreshVisible);
		bundle.putBoolean(LIST_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
		bundle.putInt("PendingPermissionRequest", pendingPermissionRequest);
		bundle.putInt("PendingRingtoneType", pendingRingtoneType);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Update the player type from preferences
		playerMode = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the AudioServiceReceiver; unregistered onStop
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up the SetRingtoneReceiver; unregistered onStop
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up the PlaylistManagerReceiver; unregistered onStop
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable &&
				!Radio241603_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any pending cache sync task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBindRequested) {
			// Unbinding also covers a bind that was requested but has not connected yet.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Stop listening for updates from the audio service
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for updates from the SetRingtoneService
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for updates from the PlaylistManager
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopTimeBlink(this);
		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int base, int text) {
		// Use the toolbar swatch for the playback controls background
		if (base != -1) {
			toolbarSwatch = base;
			LinearLayout controls = (LinearLayout)
					findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context cxt, Intent intent) {
			String act = intent.getAction();
			if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(act)) {
				"com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(act);
			}
		}

	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * current one, takes the stored repeat and shuffle modes, is synced with the service and
	 * redrawn; a missing file starts an expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context cxt, Intent intent) {
			String act = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(act)) {
				// Make note of whether the service uses this playlist
				boolean servicePlaylistNotSet = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getPlaybackMode();
				// Retrieve the playlist from the Playlist Manager
				Playlist p = Radio241603_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;

					syncPlaylist(Radio241603.this, playlist);

					// Update the view
					refreshList();
					// A loaded playlist is saved again straight away, carrying the modes and index
					// set above.
					savePlaylist();

					if (servicePlaylistNotSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if ((audioService != null) && isCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink(Radio241603.this);
					}
				}
				return;
			}
			if ("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(act)) {
				// Fetch the playlist from the raw resources
				expandPlaylist();
				return;
			}
			// Same steps as a load, without saving, since the expand request asked the manager to
			// save; the spinner is hidden even when no playlist came back.
			if ("com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(act)) {
				// Make note of whether the service uses this playlist
				boolean servicePlaylistNotSet = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getPlaybackMode();
				Playlist p = Radio241603_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;

					syncPlaylist(Radio241603.this, playlist);
					// Update the view
					refreshList();

					if (servicePlaylistNotSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
				return;
			}
			if (!"com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)
					&& "com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.broadcast.ERROR".equals(act)) {
				String status = intent
						.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus constant name for valueOf to
					// succeed.
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat) {

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache updates need no handling here
		}

	}

	/**
	 * Updates the controls from the audio service's broadcasts, and ignores all of them while the
	 * service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(act)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {

				// Preparing shows the new title and the pause button and resets the progress to
				// 0:00 before playback starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink(Radio241603.this);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar(Radio241603.this);
					updatePlayPauseButtons(false);
					stopTimeBlink(Radio241603.this);
					// Stopped clears the title unless it already shows the no_track string.
					if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopTimeBlink(Radio241603.this);
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink(Radio241603.this);
					break;

				default:
					break;
				}
				// Every state change redraws the rows, so the playing-track marking follows the
				// service.
				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if (adapt != null) {
					// Update the playlist
					adapt.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(act)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
					return;
				}
				int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(pos));
				return;
			}
			if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
				String text = intent
						.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// Empty text is replaced by the no_track string; while stopped, new text is
				// blanked unless the title already shows no_track.
				if ((text != null) && (text.length() != 0)) {
					// Keep the title cleared while the player is stopped
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(act)
					&& "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(act)) {
				String errorMsg = intent
						.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				// An error message replaces the title; an error without a message leaves the title
				// as it is.
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}

	}

	/**
	 * Runs in the background to bring cache entries in line with the files on disk and with the
	 * player; the activity field must be set before execute, since doInBackground reads it at
	 * once. Each loop checks isCancelled between items, and a true result makes onPostExecute
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio241603 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean useWifi = NetworkState.isCacheAvailable();
				boolean online = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Get the current track
					boolean isLogicalTrack = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, and isLogicalTrack stays false, so the current-track branch below
					// never runs.
					AudioItem logicalTrack = isLogicalTrack
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update the playlist track items
					for (int i = 0, n = activity.playlist.size();
							(i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.url;
						boolean isSameTrack = item.isSameAs(logicalTrack);

						if (activity.cacheService.hasCacheEntry(key)) {
							CacheItem ci = activity.cacheService.getCacheItem(key);

							// A cache flag whose file is missing, or when the cache is not
							// available, is cleared; a DOWNLOADED entry without the flag gets it
							// when the file is there and is reset to NONE when it is not.
							if (ci.cached) {
								boolean cached = useWifi && isCachedFile(activity, ci.fileName);
								if (!cached) {
									activity.cacheService.setItemFlag(key, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = useWifi && isCachedFile(activity, ci.fileName);
								if (cached) {
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// This is the state read before the updates above, so an entry just
							// reset to NONE is still judged by its old state.
							CacheItem.CacheState state = ci.state;
							if (online && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.url);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!isLogicalTrack || !isSameTrack)) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (isLogicalTrack && isSameTrack) {
							CacheItem.CacheState newState;
							// The service's current track is marked STREAMING, PLAYING or PAUSED;
							// when it is neither playing nor paused its entry is left alone.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(key, newState);
							changed = true;
						}
					}
				} else {
					// Without a bound audio service only the file flags are reconciled; player
					// states and queued downloads are not touched.
					for (int i = 0, n = activity.playlist.size();
							(i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.url;

						if (!activity.cacheService.hasCacheEntry(key)) {
							continue;
						}

						CacheItem ci = activity.cacheService.getCacheItem(key);

						if (ci.cached) {
							boolean cached = useWifi && isCachedFile(activity, ci.fileName);
							if (cached) {
								continue;
							}
							activity.cacheService.setItemFlag(key, false);
						} else {
							if (ci.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							boolean cached = useWifi && isCachedFile(activity, ci.fileName);
							if (cached) {
								activity.cacheService.setItemFlag(key, true);
							} else {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The rows are redrawn only for an uncancelled run that changed something and while
			// the list still exists.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
				if (adapt != null) {
					adapt.notifyDataSetChanged();
				}
			}
		}

	}

/**
 * Connects the stream task to the activity: a result opens the dialog through showTrackInfo, and
 * codes -1 and -3 record the failed location so later lookups for it skip the task.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio241603 owner;
    final AudioItem audioItem;

    TrackInfoResultListener(Radio241603 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String html, int message) {
        switch (message) {
            default:
                break;

            case -3:
            case -1:
                // The value stored here is what isNewBadHtml compares with item locations; other
                // error codes are ignored.
                owner.lastBadHtml = html;
                break;
        }
    }
}

/**
 * Fills the dialog from loaded media metadata, or blanks artist, album and year when none came
 * back, then swaps the progress dialog for the track info dialog.
 */
final class MetadataTrackInfoListener implements MetadataListener {

    final Radio241603 owner;
    final AudioItem audioItem;

    MetadataTrackInfoListener(Radio241603 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        owner.removeDialog(PROGRESS_DIALOG);
        owner.pendingLoader = null;

        owner.trackInfoTitle = audioItem.title;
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
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.pendingItem = null;

        // showingTrackInfo is set first, because onPrepareDialog fills the fields only while it is
        // true.
        owner.showDialog(TRACK_INFO_DIALOG);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/**
 * Shown when an asset cannot be opened: the progress dialog is replaced by a track info dialog
 * holding only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Radio241603 owner;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Radio241603 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(PROGRESS_DIALOG);
        owner.pendingLoader = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(TRACK_INFO_DIALOG);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/**
 * Posted when the progress dialog opens with no pending item; it removes the dialog and shows a
 * long toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Radio241603 owner;

    UnableToGetTrackInfoRunnable(Radio241603 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
