/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, which
 * it starts with play, pause, stop, previous and next intents. The playlist is either built from
 * resource arrays at once or loaded and expanded by Radio243284_PlaylistManager. The manager's
 * broadcasts replace the playlist field, which is then handed to the service through
 * syncServicePlaylist and attach. onStart binds the player service and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them again; service state broadcasts
 * drive the play and pause buttons, the time text and the blinking of the time view. Context menu
 * entries open a track info dialog fed by a background fetch, share a track, or set a track as
 * ringtone, notification or alarm sound after the write-settings and storage permission steps.
 * Shuffle and repeat choices are stored in shared preferences and written into both the activity's
 * and the service's playlist objects.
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
 * Radio activity: lists the playlist's streams, controls playback, shows track info,
 * shares tracks and can set a track as ringtone, notification sound or alarm sound.
 */
public class Radio243284 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Storage permission request codes. checkPermissionThenSet and onRequestPermissionsResult map
	 * each one to a RingtoneManager type: 1 to ringtone, 2 to notification and 3 to alarm. Context
	 * menu groups 1 to 3 in onContextItemSelected use the same numbers for the same three actions.
	 */
	private static final int PERMISSION_REQUEST_SET_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it before it
	 * resumes the set-as-sound request that was waiting for that screen.
	 */
	private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

	/**
	 * Keys under which setRepeatMode and setPlaybackOrder store the enum name of the chosen mode,
	 * in the preferences file named by PREFERENCES_NAME. Readers turn the stored name back into
	 * the enum with valueOf.
	 */
	private static final String REPEAT_MODE_STRING = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_STRING = "PLAYLIST_MODE";
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app151528.AudioActivity";

	/**
	 * Ids of the managed dialogs. Showing the loading dialog makes onPrepareDialog start the
	 * fetch, and showTrackInfo later swaps it for the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * Context menu group of the track info entry, kept apart from groups 1 to 4 and 11 to 19,
	 * which onContextItemSelected treats as other actions.
	 */
	private static final int TRACK_INFO_GROUP = 6;

	/**
	 * Cache file names handed to AudioCacheService when it connects: the first is selected as the
	 * cache, and the second, this activity's own file, is loaded and merged.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PER_ACTIVITY_CACHE_NAME = "Radio243284_cache.dat";

	/**
	 * Player type put in the play and start intents; the literal 3 that is written into
	 * audioService.playerType in many places is the same value.
	 */
	private static final int PLAYER_TYPE_MEDIA = 3;

	private static boolean enabled = true;

	/**
	 * Shared by every instance of the activity; isParentReachable uses it to check for the
	 * "material" theme.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	private int themeColor;
	/**
	 * Last text given to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string before the title is cleared on stop.
	 */
	protected String statusText;

	/**
	 * Set when playerConnection binds and cleared in onDestroy. Binding is asynchronous, so the
	 * controls check this for null before each use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by audioCacheConnection. While audioCacheService is null, download, delete and
	 * play-after-download requests are sent to AudioCacheService as intents instead of direct
	 * calls.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/* Broadcast manager for local broadcasts */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * Inflated content of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
	 * reads the scroll offset of its scroll view.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is saved across recreation, restored with a
	 * posted scrollTo, and reset to 0 whenever a new result is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. setTrackInfo fills them, and a null or empty one hides
	 * its heading, divider and text view in onPrepareDialog. All six are saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	String
		trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;

	// Track info data being fetched
	AudioItem pendingTrackItem;
	/**
	 * Running fetch behind the loading dialog. Cancelling that dialog or destroying the activity
	 * cancels it, and showTrackInfo clears it once a result arrives.
	 */
	Cancelable trackInfoTask;
	/**
	 * Address that last gave no usable track info; isUsableTrackInfoUrl rejects it, so a live
	 * stream with that address gets empty metadata without a new fetch. Being volatile, a value
	 * written on another thread is seen by the UI thread.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * True when the resource arrays call for the playlist manager to expand the list. It decides
	 * between loading and a static build in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or the service connection to start from track 0 when no autoPlayIndex is
	 * set; onCreate resets it to false.
	 */
	private boolean needsAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, set by onCreateOptionsMenu or null when the menu has no refresh item.
	 * progressWhenReady records a request to expand it that arrived before the menu existed.
	 * needRefreshAction decides whether the menu keeps the item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open. Its OK and cancel handlers clear it,
	 * and when it is saved as true, onCreate loads the playlist with a max age of 0 instead of one
	 * day.
	 */
	boolean showingTrackInfo;

	/* App playlist */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheListeners infoTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not read yet; onCreate fills it from ColorNames.getDefault, and share texts fall
	 * back to ColorNames.getName of this value when nothing else is available.
	 */
	int defaultTextColor = -1;
	/**
	 * Request code and playlist index of a set-as-sound action that is waiting on a dialog, the
	 * settings screen or the permission result, with -1 meaning none. The "type" here is the track
	 * index that later reaches setAsSound as its index. Both are cleared together on every outcome
	 * and kept in the saved state.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Colours for the control icons and texts; applyThemeColors replaces them with values from the
	 * toolbar theme or from the swatch callback.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and a disconnect or onStop.
	 * serviceBindRequested marks a bindService call that has been made, so that onStart and
	 * playTrack do not bind twice and onStop knows it must unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Decide which context menu entries appear and whether the share action stays in the options
	 * menu; with these values only the share entries are added.
	 */
	private boolean
		ringtoneEnabled = false,
		notificationEnabled = false,
		alarmEnabled = false,
		shareEnabled = true,
		shareMenuEnabled = true;
	/**
	 * Flipped on each titleBlinker tick so the time view alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on the
	 * UI thread, including those posted from fetch callbacks.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh start, with -1 meaning none. The
	 * service connection or refreshList plays it once and then sets it back to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * When the service binds, this reconciles playlists. If the service holds the same playlist,
	 * its object is adopted; if it holds none or an empty one, ours is handed over; a different
	 * non-empty list is left as it is. Auto-play is handled afterwards.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder carries a reference to the service object; the null checks below guard
			// audioService before it is used.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			// Show the current state, if it's already playing
			updatePlaybackUi();

			// A paused service playing this playlist makes the time view blink on reconnect, just
			// as a Paused state broadcast would.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					if (titleBlinker != null)
						titleBlinker.start();
			}

			// Nothing below runs until a playlist exists; playlists that arrive later are attached
			// by PlaylistManagerReceiver instead.
			if (playlist != null && audioService != null) {
				// See if the service has a playlist
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's own object means that its current index and state are
					// what the list and adapter show from now on.
					if (playlist.isSameAs(serviceList)) {
						// Use the service's copy of the same list
						playlist = serviceList;
						// 3 equals PLAYER_TYPE_MEDIA; the same value is written everywhere the
						// service receives this playlist.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else {
					// Give the service our list
					audioService.setPlaylist(playlist);
					// The service had no list or an empty one, so ours becomes its list, without
					// auto-play.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit start index wins. The return keeps the needsAutoPlay branch from
				// also starting track 0.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);

					// Get rid of it so it isn't played again
					autoPlayIndex = -1;
					needsAutoPlay = false;
					return;
				}

				// Starts from track 0 only when no explicit index was given.
				if (needsAutoPlay) {
					// Start from the beginning
					playTrack(0);

					needsAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service. Once bound, the activity calls it directly instead of
	 * sending download and delete intents.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The shared cache file is selected before this activity's own cache file is loaded
			// and merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			audioCacheService.loadAndMerge(PER_ACTIVITY_CACHE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// infoTask is dropped together with the binding.
			infoTask = null;
		}
	};

	/**
	 * Periodic task that blinks the time view while playback is paused. The Paused state starts
	 * it; other states and onStop stop it and make the view visible again.
	 */
	private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {

		@Override
		public void run() {
			// Starting from titleBlinkVisible false, the first tick hides the time and sets the
			// flag to true, so the next tick shows it again, and so on.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/* A runnable that updates the playback position display */
	private Runnable progressRunnable = new Runnable() {

		// Refreshes the seek bar and time text from the service position and queues itself again
		// after one second only while the service reports it is playing, so the chain stops by
		// itself on pause or stop. updatePlaybackUi removes any queued copy before it posts a new
		// one.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 from getPosition means there is no position. The text then shows "0:00",
					// and ProgressBar clamps the -1 given to setProgress to its minimum.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// The next run is queued on the seek bar when there is one, and on the time
					// view otherwise.
					if (audioService.isPlaying()) {
						// Queue another one if playing
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else { // No seekbar
					// Without a seek bar only the time text is updated.
					int pos = audioService.getPosition();
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");
					if (audioService.isPlaying()) {
						// Queue another one if playing
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
	 * (A, 1999)". An online item then gets a space and its address. With no title the address
	 * alone is used, and a null item, or one with neither, yields an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String s = "";

		boolean hasTitle, hasAlbum, hasArtist, hasYear;

		if (item != null) {
			hasTitle = item.title != null && item.title.length() > 0;

			if (hasTitle) {
				hasAlbum = item.album != null && item.album.length() > 0;
				hasArtist = item.artist != null && item.artist.length() > 0;
				hasYear = item.year != null && item.year.length() > 0;

				String years = "";
				// Only the parts that are present are joined with ", " inside parentheses; for
				// example, artist "B" and year "2001" with no album give " (B, 2001)", and a track
				// with none of the three gets nothing appended.
				if (hasAlbum || hasArtist || hasYear) {
					years = years + " (";
					if (hasAlbum) {
						years += item.album;
						if (hasArtist)
							years += ", " + item.artist;
						if (hasYear)
							years += ", " + item.year;
					}
					else {
						if (hasArtist) {
							years += item.artist;
							if (hasYear)
								years += ", " + item.year;
						}
						else {
							if (hasYear)
								years += item.year;
						}
					}
					years += ")";
				}

				// The title comes first, so for title "Song" and album "A" alone the text is "Song
				// (A)".
				s = item.title + years;

				// Add the address as well
				if (item.showsUrl()) {
					if (s.length() > 0)
						s = s + " ";
					s = s + item.url;
				}
			}

			else { // No title: use the address
				// With no title the address is used whether or not showsUrl() is true.
				s = item.url;
				if (s == null || s.length() == 0)
					s = "";
			}
		}

		// The listening_to format is applied only to non-empty text, so callers can test for ""
		// and use their own fallback.
		if (s.length() > 0)
			s = getString(R.string.listening_to, s);

		return s;
	}

	/**
	 * Stores the request before anything else, because the rationale dialog,
	 * onRequestPermissionsResult and onActivityResult all read it from the fields. There are three
	 * paths: with the permission held, the sound is set at once and the request is cleared; when a
	 * rationale should be shown, a dialog asks first; otherwise the system request runs and its
	 * answer arrives in onRequestPermissionsResult.
	 */
	private void checkPermissionThenSet(int permissionRequest, int type) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionType = type;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button makes the system request; its Cancel button or a
			// dismissal clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored field rather than the parameter; both hold the
								// same code, because the field was set on entry.
								ActivityCompat.requestPermissions(Radio243284.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};

				// The return leaves the pending fields set, since the dialog callbacks still need
				// them.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					listener, cListener);
				return;
			}
			// The pending fields stay set, because onRequestPermissionsResult reads the track
			// index from pendingPermissionType.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				permissionRequest);
			return;
		}

		// Have permission for write external
		switch (permissionRequest) {
			// Here "type" is the playlist index of the track, passed on as setAsSound's index,
			// while the request code picks the RingtoneManager type.
			case PERMISSION_REQUEST_SET_FOR_RINGTONE:
				setAsSound(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_FOR_NOTIFICATION:
				setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_FOR_ALARM:
				setAsSound(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared so that a later return from the settings screen cannot replay this request.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks Radio243284_PlaylistManager to load the saved JSON playlist no older than maxAgeMillis.
	 * The answer comes back as a PLAYLIST_LOADED broadcast, which installs the list, or as
	 * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent inte = new Intent("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.LOAD", null,
			this, Radio243284_PlaylistManager.class);
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio243284_playlist.json");
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(inte);
	}

	/**
	 * Delivers a fetch result. The fetch state is cleared at once, and the dialog swap is posted
	 * to the UI thread, because callers may be on other threads.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// removeDialog rather than dismiss destroys the managed loading dialog, so the
					// next showDialog for it builds it again and onPrepareDialog starts a new
					// fetch.
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					setTrackInfo(item, metadata);
					// A new result always opens scrolled to the top; only recreation restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The label records whether the item's address is the one stored in
					// lastBadTrackInfoHtml.
					Analytics.trackEvent("Radio", "Show Track Info",
						isUsableTrackInfoUrl(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Writes the order into both the activity's list and the service's list, because after a
	 * reload they can be different objects. It is saved so that getPlaylistMode returns it the
	 * next time the activity starts. A null or empty message shows no toast, which is how the
	 * options menu calls it.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String toastMessage) {
		// Update the current list
		if (playlist != null)
			playlist.shuffleMode = order;

		// Update the service's copy
		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		// No service or no service list means there is no second copy to update.
		if (list != null)
			list.shuffleMode = order;

		// Save it
		SharedPreferences prefs = getPreferences6();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_STRING, order.name());
				// commit writes synchronously, so the mode is stored before any later read in this
				// activity.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Same pattern as setPlaybackOrder, for the repeat mode. The stored name is read again
	 * whenever a loaded or expanded playlist arrives, so it survives reloads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Update the service's copy
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// Update the current list
		if (playlist != null)
			playlist.repeatMode = mode;

		// Save it
		SharedPreferences prefs = getPreferences6();
		// A null preferences object or editor just skips saving.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_STRING, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Fills the track info fields for the dialog. With metadata, the title gets the current song
	 * after a blank line; for example, item "Station" and song "Tune" give "Station", a blank
	 * line, then "Tune". The stream block then has five lines: status, current and unique
	 * listeners, peak, maximum and bitrate.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// Compares by identity with StreamMetadata.empty(), which is what onPrepareDialog passes
		// when a live stream's address was rejected without a fetch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + newline + newline + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(newline)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set empty on this path, so the dialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the "which" argument;
	 * dismissing the dialog runs cancelCallback instead.
	 */
	private void showPermissionDialog(String text,
		DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback)
			.create().show();
	}

	/**
	 * The buttons are looked up lazily and cached in fields. Playing shows pause and hides play,
	 * and the reverse otherwise.
	 */
	private void setPlayingState(boolean playing) {
		// A playing service counts only when it holds this playlist, so another list's playback
		// leaves the play button visible.
		playing = playing && isPlaylistPlaying();

		// Change the play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	// True if the cached file for the path exists
	private boolean cacheFileExists(String path) {
		// Needs a bound cache service and a non-empty path; the path is mapped to a file location
		// by the service before the existence check.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// True unless the address is the last one that gave no usable track info
	private boolean isUsableTrackInfoUrl(String url) {
		// A null address counts as unusable.
		return url != null && !url.equals(lastBadTrackInfoHtml);
	}

	/**
	 * On API 23 and above, setting a system sound needs the write-settings grant, which the user
	 * gives on a settings screen. OK opens that screen, and onActivityResult checks again and
	 * continues into checkPermissionThenSet with the stored request. Cancel or a dismissal clears
	 * it.
	 */
	private void requestWriteSettingsThenSet(int permissionRequest, int type) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionType = type;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the write-settings page for this app rather than
						// a general list.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
						// REQUEST_CODE_CHANGE_SETTINGS lets onActivityResult pick this return out
						// from others.
						startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			listener, cListener);
	}

	// Hands the new playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded or expanded list to the service and keeps its current position.
		// With no service or no list, nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				// Both callers set the playlist field to newPlaylist first, so this branch runs
				// only when the service holds a different object.
				if (!serviceList.equals(playlist)) {
					// A service playing some other playlist is left alone, and the new list is not
					// handed to it.
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// Check that the current list still has the same index
					int index = serviceList.getCurrentIndex();
					// The service list's index is -1, or no longer points at what the service is
					// playing, so the position has to be found again in the new list.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						// See if we can find a new valid one
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// First match by item, then by address; for example, if the playing
							// item is at index 6 of the new list, index becomes 6.
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								// Index not found, try for the address
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else
							index = -1;
					}

					// An index that is not valid, such as -1 when the item is gone, leaves the new
					// list's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copy the playback state
				newPlaylist.playerState = audioService.getState();
			}

			// The new list always replaces the service's list here, with the playback state copied
			// from the service into it just before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text, then updated and shown again for each
			// message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int foreColor) {
		// -1 means derive the colour from the toolbar theme. If that theme resource is 0,
		// textColor keeps its previous value.
		if (foreColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				foreColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				textColor = foreColor;
			}
		} else {
			textColor = foreColor;
		}

		// accentColor starts equal to textColor and is replaced only when the toolbar theme
		// resolves.
		accentColor = textColor;

		// The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
		// text colour.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), textColor);

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(textColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the track at playlist index "index" as the sound of ringtoneType. Checks run in order:
	 * external storage mounted, playlist present, item found, not a live stream, and a phone for
	 * ringtones. Each failure shows its own long toast. The actual work is done by
	 * SetRingtoneService, which receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		// Check for media mounted
		String state = Environment.getExternalStorageState();
		// A storage state other than mounted, such as read-only, also fails this check.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Get the audio item
			if (playlist != null) {
				AudioItem item = null;
				// An index outside the playlist leaves item null and leads to the
				// could-not-get-item toast.
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null) {
					// Check for live stream
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneAvailable()) {
						// Only the ringtone type is refused on devices without telephony;
						// notification and alarm sounds still go ahead.
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
							return;
						}
					}

					// Pass to service
					Intent inte;
					// The service gets the playlist folder as well, since asset items are stored
					// under it.
					inte = new Intent(this, SetRingtoneService.class);
					inte.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
					inte.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					inte.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(inte);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is found lazily; onStop leaves it cached, while the title and seek bar
	 * references are dropped there.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	/**
	 * Plays a track by its playlist index. The index is set on the playlist first, so the list
	 * handed to the service already points at the track. The same intent both starts the service
	 * and, when it is not yet bound, binds it; the UI is then updated from onServiceConnected
	 * instead of here. If there is no adapter, no item or no service, only the playlist index
	 * changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is checked through the adapter, so a position the adapter does not know plays
		// nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Put the list in the service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start playing
			Intent inte = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The index travels in the intent as well, so the service plays it even though it also
			// has the list.
			inte.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
			startService(inte);

			// Title is set again from the service
			trackTitleView = null;
			// Clearing trackTitleView makes updatePlaybackUi set the title from the service's
			// now-playing text, because it only does so while the view field is null.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(inte, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			// Already bound, so the buttons and time are updated at once.
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String s) {
		// Stored before the view lookup, so the text is saved with the instance state even when
		// the view is missing.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private String getSoundTypeName(int type) {
		int id = -1;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays. A base Playlist
	 * with folder, shuffle mode, repeat OFF and the class name as id is handed over first through
	 * the static setCurrentPlaylist, then the EXPAND intent is started with the array ids. The
	 * manager saves after expanding and broadcasts PLAYLIST_EXPANDED, which
	 * PlaylistManagerReceiver installs; until then the refresh item shows progress.
	 */
	private void expandPlaylist() {
		Intent inte = new Intent(
			"com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio243284_PlaylistManager.class);

		// The base playlist attributes
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Same folder as the static build in onCreate, and the path prefix for asset lookups in
		// onPrepareDialog.
		expander.folder = "Radio243284/radio_playlist_151528_130378_243284";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// Same id as the static build uses, so lists from either path carry the same identity.
		expander.id = getClass().getName();

		// Set before startService, because the manager reads it when it handles the intent.
		Radio243284_PlaylistManager.setCurrentPlaylist(expander.build());

		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio243284_track_files);
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio243284_track_titles);
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio243284_track_descriptions);
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio243284_track_types);
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio243284_playlist.json");
		// Saving here is why the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED, does not call
		// savePlaylist.
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(inte);

		// Show the refresh "progress" item
		showRefreshItem();
	}

	/**
	 * Shows the current playlist and then handles pending auto-play. The adapter is created the
	 * first time and updated after that. The scroll position comes from "listIndex", which
	 * savePlaybackPosition writes. Auto-play starts only when the service is stopped, or paused on
	 * another list, so playback of this list is never interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		// The activity is passed three times, as context and as the context menu and item click
		// listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio243284));
		}

		else { // Adapter exists, so update content
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// 0 when nothing was saved, so a first start shows the top of the list.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			// The index is cleared whether or not it was played, so a later refresh never starts
			// it.
			if (autoPlayIndex >= 0) { // Has an index to play
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else {
				// Without a requested start there is nothing more to do.
				if (!needsAutoPlay)
					return;

				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
			}

			// Reached after either branch, so a start request is handled at most once.
			needsAutoPlay = false;
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. The scroll position and
	 * player state go instead to getPreferences, the file of this activity class.
	 */
	private SharedPreferences getPreferences6() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Finds the shuffle mode from the first source that has one: the saved preference, then the
	 * current playlist, then the bound service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		String savedMode = getPreferences6().getString(PLAYLIST_MODE_STRING, null);
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else {
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1, when no row is fully visible)
	 * becoming 0, plus the playlist's player state name and current index. refreshList reads
	 * "listIndex" back to restore the scroll.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Save the first completely visible track index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Save the playlist state
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());

						// Save the current playlist track, which may or may not be playing
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Committed synchronously, since this runs in onPause and before a refresh.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
	 * only the service's state tells those apart.
	 */
	private boolean isPlaylistPlaying() {
		return audioService == null || playlist == null ? false : playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install, so true is returned
		// without a check.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
		return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady is
	 * set, so that onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshItem() {
		boolean progress;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		} else {
			// Menu not ready yet: show it when it is
			progress = true;
		}

		progressWhenReady = progress;
	}

	/**
	 * progressWhenReady is cleared as well, so a menu built later does not show stale progress.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/**
	 * Refreshes the title, time and buttons, but only while the service holds this playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the view field is null, which
				// playTrack and onStop arrange on purpose.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				// -1 means no position, shown as "0:00".
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying())
					if (timeCurrentView != null) {
						// Removing first keeps a single update chain running however often this is
						// called.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000); // Start the time display
					}
			}
			else {
				setTimeText("0:00");
			}

			// Change the play and pause button visibility
			setPlayingState(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current list to the manager through the static field and starts the SAVE intent
	 * for the JSON file; the PLAYLIST_SAVED broadcast that follows needs no action.
	 */
	private void savePlaylist() {
		// Write out the latest change
		Intent inte = new Intent("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.SAVE", null,
			this, Radio243284_PlaylistManager.class);
		inte.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio243284_playlist.json");
		// Must come before startService, because the manager takes the list from this static
		// field.
		Radio243284_PlaylistManager.setCurrentPlaylist(playlist);
		startService(inte);
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, as RecyclerView gives for a row that is no longer bound, is
		// ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio243284");
	}

	/**
	 * Creates a context menu for a playlist list item
	 * @param menu The ContextMenu
	 * @param position The 0-based item position
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// Without a playlist no entries are added, so the menu stays empty.
		if (playlist == null)
			return;

		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The item id carries the list position, which onContextItemSelected reads with
				// getItemId; the group id selects the action.
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone, matching the ringtone check in setAsSound.
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243284_activity_title);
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
	protected boolean isParentReachable() { return themeHelper.hasTheme(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues the stored request only if the grant
		// was given; otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				// Both fields must be set; a request cleared in the meantime is not replayed.
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					checkPermissionThenSet(pendingPermissionRequest, pendingPermissionType);
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and restarts its current
	 * index. Pause and stop are plain service actions. Previous and next go to the service when it
	 * holds this list; otherwise they only move the list's own index and redraw it. The shuffle
	 * and repeat indicators cycle the modes and show a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Start service with playlist, and the desired track index
				if (audioService != null) {
					// The list is handed over again on each play, so a service that was playing
					// another list switches to this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent inte = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// 0 when no playlist exists.
					inte.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					inte.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
					startService(inte);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio243284");
				}
			}
			else if (id == R.id.pause) {
				// Start the service's pause action
				if (audioService != null) {
					// Pause and stop need a bound service and do nothing while it is still
					// binding.
					Intent inte = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(inte);
				}
			}
			else if (id == R.id.stop) {
				// Start the service's stop action
				if (audioService != null) {
					Intent inte = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(inte);
				}
			}
			else if (id == R.id.prev) {
				// isPlaylistPlaying guarantees audioService is non-null here.
				if (isPlaylistPlaying()) {
					Intent inte = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(inte);
				}
				else {
					// Moving the index without playing means a later play starts from the new
					// position.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio243284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent inte = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(inte);
				}
				else {
					if (playlist != null) {
						// MANUAL is passed as the reason for this index change.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio243284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
				// the list field.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycle through repeat options
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// it starts from OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist position set by onItemContextMenu, and the group id is the
	 * action. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 19 handle downloads,
	 * playback and the cache, and anything else goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 is not a playlist position, so such items belong to super.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();

		if (group == TRACK_INFO_GROUP) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					// Must be set before showDialog, because onPrepareDialog starts the fetch for
					// pendingTrackItem.
					pendingTrackItem = track;
					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (group) {
			// Groups 1 to 3 work the same way: check the write-settings grant first, then the
			// storage permission, then set the sound for the track at "index".
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						checkPermissionThenSet(PERMISSION_REQUEST_SET_FOR_RINGTONE, index);
					else
						requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_FOR_RINGTONE, index);
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						checkPermissionThenSet(PERMISSION_REQUEST_SET_FOR_NOTIFICATION, index);
					else
						requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_FOR_NOTIFICATION, index);
				}
				return true;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						checkPermissionThenSet(PERMISSION_REQUEST_SET_FOR_ALARM, index);
					else
						requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_FOR_ALARM, index);
				}
				return true;

			// Shares the selected row's track, which need not be the one playing.
			case 4: // Share
				if (shareEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// Build the share text
							String sub = getListeningText(track);
							// An empty text, as when the item has neither title nor address, falls
							// back to a text built from the default colour name.
							if (sub.length() == 0)
								sub = getString(R.string.listening_to, ColorNames.getName(this, defaultTextColor));

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, sub);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sharingIntent != null)
						startActivity(sharingIntent);
				}
				return true;

			// Stream and download: a PendingIntent that plays this index through AudioService is
			// given to the cache service, which fires it after the download. A second
			// PendingIntent, for reloading the playlist file, travels inside the play intent.
			case 11:
				// Stream and download, then play
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the platform does not merge it with an earlier one whose intent is
						// equal.
						int pendingReq = RequestCodes.next();

						// The local variable shadows the field for the rest of this case.
						Playlist playlist = this.playlist;

						String sel = track.title;

						Intent download = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
						download.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
						download.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);

						if (playlist != null)
							download.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);

						// The manager's preferences name travels with the play request.
						download.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
							Radio243284_PlaylistManager.getPrefsName());

						if (sel != null && !sel.isEmpty())
							download.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", sel);

						Intent reloadListenerIntent =
							Radio243284_PlaylistManager.createLoadIntent(this, "Radio243284_playlist.json");
						download.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), reloadListenerIntent, 0));

						// Flags 0 mean an existing PendingIntent with the same code and an equal
						// intent would be reused as it is.
						PendingIntent play = PendingIntent.getService(this, pendingReq, download, 0);

						if (play == null) {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						// Download it: AudioService will handle the rest
						if (audioCacheService != null) {
							// Bound: the call goes straight to the cache service. Otherwise the
							// DOWNLOAD intent carries the same address, autoplay flag and
							// PendingIntent.
							audioCacheService.startDownload(track.url, false, true, play);
						} else { // Start the service to download and play it
							Intent inte = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							inte.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
							inte.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							inte.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", play);
							startService(inte);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio243284");
					}
				}
				return true;

			case 12:
				// Download the track without playing it
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					// Download only: live streams and items that are not downloadable are ignored
					// without a message.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.url);
						} else { // Start the service to download it
							Intent inte = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							inte.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
							inte.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
							startService(inte);
						}
					}
				}
				return true;

			// Cancelling needs a bound cache service; there is no intent fallback for it.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null)
						audioCacheService.cancelDownload(track.url);
				}
				return true;

			// Groups 14 and 15 both play the row through playTrack; the service's state broadcast
			// then updates the UI.
			case 14:
			case 15:
				// Play it: will broadcast changed state
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio243284");
				return true;

			// Pause and stop act only when the service holds this playlist and this row is its
			// current track.
			case 16:
				// Pause
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				return true;

			case 17:
				// Stop
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				return true;

			case 18:
				// Reset the position
				if (audioService != null && playlist != null) {
					boolean processed = false;
					// Resets both the player position and the cached progress when the row is
					// playing; otherwise only the cached progress is reset, which needs the cache
					// service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						processed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						processed = true;
					}

					// The rows are redrawn only when something was reset.
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Deletes the cached file, directly when the cache service is bound and through a
			// DELETE intent otherwise.
			case 19:
				// Delete the cached file: if possible, ask the service
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(track.url);
						} else {
							Intent inte = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							inte.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
							startService(inte);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters here: the controls are inflated and wired, the list is set up, saved state is
	 * restored, auto-play is read from the intent on a fresh start, and then the playlist is
	 * either requested from the manager or built on the spot. When the manager is already loading,
	 * its broadcast will deliver the list, so nothing new is requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts only reach receivers in this process; the receivers are registered in
		// onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio243284_activity_title);

		// Inflate the player controls into the stub
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			vs.setInflatedId(-1);
			if (vs.inflate() == null)
				vs.setVisibility(View.GONE);
		}

		// The button fields are empty on creation, so they are looked up here and this activity
		// becomes their click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause); // only visible when playing
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not resize it, which
		// spares it a layout pass.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 sentinel is replaced once with the default colour.
		if (defaultTextColor == -1)
			defaultTextColor = ColorNames.getDefault(this);

		// Set when a track info dialog or fetch was in progress, which makes the playlist load
		// below use a max age of 0.
		boolean pendingTaskFound = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog counts as pending, so the list is loaded without the one-day
			// limit.
			pendingTaskFound = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was running is not resumed by itself; its item is kept so the loading
			// dialog, when shown again, can start the fetch.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				pendingTaskFound = true;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// A request waiting on a permission dialog or the settings screen survives recreation,
			// so its result can still be applied.
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			// Track to play on start
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayIndex can start playback after this point.
		needsAutoPlay = false;

		// When the manager is busy, its broadcast will supply the list, so nothing new is loaded
		// here.
		if (!Radio243284_PlaylistManager.isLoading(this)) {
			// Expandable means the manager must build the list, so it is loaded from the saved
			// file, or expanded when PLAYLIST_NOT_LOADED comes back.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio243284_track_types,
				R.array.Radio243284_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; no age limit if track info was pending
				long maxAge = !showingTrackInfo && !pendingTaskFound ? 60 * 60 * 24 * 1000 : 0;
				// 60 * 60 * 24 * 1000 is 86,400,000 ms, which is one day.
				loadPlaylistWithMaxAge(maxAge);
			}
			else { // Static
				// A static list is built here from the same four resource arrays and shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio243284/radio_playlist_151528_130378_243284";

				// Track attributes
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio243284_track_files,
					R.array.Radio243284_track_titles,
					R.array.Radio243284_track_descriptions,
					R.array.Radio243284_track_types);

				// Playlist-wide attributes
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle comes from the stored preference and repeat starts OFF; unlike the
				// broadcast handlers, this path does not apply a stored repeat mode.
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();

				playlist = tracks.build();
				// The service may not be bound yet, in which case refreshList skips auto-play and
				// the service connection handles it.
				refreshList();
			}
		}

		else {
			// Flags are recomputed only on a fresh start; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio243284_track_types,
					R.array.Radio243284_track_files);
			}

			// A running expansion shows progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// hides it again.
			if (Radio243284_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
	 * them in each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so an open dialog is not reported in
				// the saved state after it has been closed.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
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

				break;

			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the loading dialog stops the fetch and removes the dialog, but only
				// while a fetch is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Builds the options menu. The share item is forced into the action bar or removed. The
	 * refresh item is kept only for expandable lists, and a progress request made before the menu
	 * existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2); // Always show
				if (shareItem != null) {
					shareItem.setShowAsAction(2); // Always show
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Set a reference to the refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Applies the deferred progress recorded by showRefreshItem.
			if (progressWhenReady)
				showRefreshItem();
		} else {
			// The field is set to null so showRefreshItem defers instead of touching an item that
			// has been removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inf, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Display the ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running fetch so its result is not delivered to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// Only the reference is dropped here; unbinding happens in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled to false fall through to super after their own work.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list reopens at
				// the same row.
				savePlaybackPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio243284");

				Analytics.trackEvent("Radio", "Refresh", null);
				break;

			// The repeat items need a playlist; without one they are passed to super.
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			// Shares what the service is playing when it has a track, otherwise the playlist's
			// current item. For example, now-playing text "Song" on an item with showsUrl() true
			// gives the listening_to text for "Song", a space, and the address.
			case R.id.share: {
				// Share the currently playing track, or else the selected one
				String sub = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track)))
					{
						sub = getString(R.string.listening_to, currentTitle);
					}

					// The address is added even when no title was used, in which case it stands
					// alone.
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
						if (track.showsUrl())
							sub = sub.length() > 0 ? sub + " " + track.url : track.url;
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Reached only when the service has no track; getListeningText builds the text
					// from the item's fields.
					sub = getListeningText(playlist.getCurrentItem());
				}

				// The same default-colour fallback as the context menu's share entry.
				if (sub.length() == 0)
					sub = getString(R.string.listening_to, ColorNames.getName(this, defaultTextColor));

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, sub);
				startActivity(sharingIntent);
				break;
			}

			// The shuffle items change the mode and still pass to super, since handled is false.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent in = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(in);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause, so refreshList can restore the row after any return.
		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section or hides
	 * it when empty. For the loading dialog it starts the fetch: StreamInfoTask for live streams
	 * with a usable address, MetadataLoader for assets, RemoteInfoTask for everything else. Each
	 * result reaches showTrackInfo through a listener.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Filled only while the dialog is meant to be visible.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title shows the track_has_no_title text.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section below follows the same rule: a non-empty value shows its heading,
				// divider and text, otherwise all three are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}

		else if (id == DIALOG_LOADING_TRACK_INFO) {
			// Copied into a local because showTrackInfo clears the field, possibly from another
			// thread.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream whose address is the stored bad one skips the fetch and shows
					// the info dialog with empty metadata.
					if (isUsableTrackInfoUrl(trackItem.url)) {
						// Set again so that the saved state keeps the item while the fetch runs.
						pendingTrackItem = trackItem;
						StreamInfoTask task = new StreamInfoTask(new Radio243284_StreamInfoListener(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[]{trackItem.url});
						return;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}

				// Non-stream tracks read their metadata, either from the packaged asset or from
				// the address.
				pendingTrackItem = trackItem;
				Radio243284_MetadataTrackInfoListener listener = new Radio243284_MetadataTrackInfoListener(this, trackItem);

				if (trackItem.isAsset()) {
					MetadataLoader task = new MetadataLoader(listener);
					trackInfoTask = task;
					try {
						String name = trackItem.url;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "f" and name "t.mp3" give "f/t.mp3"; with a null or
						// empty folder the name alone is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							// Show what the playlist knows about the track
							uiHandler.post(new Radio243284_AssetErrorTrackInfoRunnable(this, trackItem));
						}
						return;
					}
				}

				// Non-asset tracks are fetched by address.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{trackItem.url});
				return;
			}

			// Without a pending item, for example after recreation with nothing saved, the
			// loading dialog is closed with a toast.
			if (uiHandler != null) {
				// Without an item there is nothing to fetch, so the loading dialog is replaced by
				// an error shown from a posted runnable.
				uiHandler.post(new Radio243284_UnableToGetTrackInfoRunnable(this));
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the track index from pendingPermissionType, which checkPermissionThenSet stored. An
	 * empty result array, as when the request was interrupted, or a denial sets nothing. The
	 * pending fields are cleared after every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * After the activity returns from being stopped, an expandable list is refreshed according to
	 * the manager's stored status: EXPANDED is expanded again, SAVED is loaded with a one-day max
	 * age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			// See if the list needs loading or expanding
			PlaylistStatus status = Radio243284_PlaylistManager.readStatus(this);

			// The return skips the load, because expandPlaylist replaces the list anyway.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				// Load saved list
				long maxAge = 60 * 60 * 24 * 1000; // One day
				loadPlaylistWithMaxAge(maxAge);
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
		// Lets other code tell a configuration change from a real finish; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The scroll offset is read live only while the info
	 * dialog is showing; otherwise the last stored value is kept in the field and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only when a fetch is waiting, so onCreate can tell it apart from no pending fetch.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadTrackInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

		// The pending request goes in the saved state so a permission answer after recreation can
		// still find its track.
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingPermissionType", pendingPermissionType);
	}

	/**
	 * Binds the player service, once per start, with a START intent, and registers three local
	 * receivers for service state, ringtone results and playlist manager events. onStop undoes
	 * each of these. The UI update at the end covers a service that is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The requested flag blocks a second bindService while the first has not connected yet.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent inte = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
				inte.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
				bindService(inte, playerConnection, BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created only while its field is null, and onStop sets the fields back
		// to null, so every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Does nothing until the service is bound; the connection callback repeats it.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters the receivers, stops the blinking and progress updates, and drops
	 * cached view references so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable)
			if (!Radio243284_PlaylistManager.isSaving(this))
				savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind was only requested as well, since bindService has already registered
		// the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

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

		// The time view is made visible again, in case the blinker stopped while it was hidden.
		if (titleBlinker != null)
			titleBlinker.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// With these set to null, updatePlaybackUi on the next start takes the title from the
		// service again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor) {
		// -1 means there is no background colour, so the controls keep their current background.
		if (backColor != -1) {
			themeColor = backColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(themeColor);
		}

		applyThemeColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this activity: installs loaded or expanded lists,
	 * expands when nothing was loaded, and hides the refresh progress when expansion ends or
	 * fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The attach decision is made before the playlist field is replaced, so it compares
			// the service's list with the old list. Repeat is set to the saved mode on load, shuffle
			// comes from getPlaylistMode(), and the loaded list is saved again straight away.
			if ("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Attach to the service if it has no list or already has this one
				boolean attach = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Get the desired playback settings
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPreferences6().getString(REPEAT_MODE_STRING, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				// Get the new playlist from the manager
				Playlist newPlaylist = Radio243284_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// Use the new list
					playlist = newPlaylist;
					// The stored repeat mode and the shuffle mode replace whatever the loaded file
					// held.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Runs before refreshList, so auto-play and the list display see the service's
					// current index carried over.
					syncServicePlaylist(playlist);

					// The saved file is written again straight after loading.
					refreshList();

					// Write it out
					savePlaylist();

					// Attach to the service
					if (attach) {
						// "attach" was decided against the old list, so this hands the new list to
						// a service that had none or held the old one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the player UI to reflect the current state
					updatePlaybackUi();

					// Same paused check as on connect, so a paused service makes the time view
					// blink.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							if (titleBlinker != null)
								titleBlinker.start();
					}
				}
			}

			else if ("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list that is recent enough, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}

			else if ("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Attach to the service if it has no list or already has this one
				boolean attach = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get the desired playback settings
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPreferences6().getString(REPEAT_MODE_STRING, Playlist.RepeatMode.OFF.name()));
				// Same steps as for a loaded list, without savePlaylist, since the manager saved
				// after expanding. The refresh progress is hidden even when no list came back.
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				// Get the new playlist from the manager
				Playlist newPlaylist = Radio243284_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// Use the new list
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					// Update the displayed list
					refreshList();

					// Attach to the service
					if (attach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			}

			else if ("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}

			else if ("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the status
				String s = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws IllegalArgumentException when the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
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
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts. Every broadcast is ignored while
	 * the service holds another playlist. State changes swap the play and pause buttons, reset or
	 * blink the time, and clear the title on stop. They also redraw the list so its playing marker
	 * follows the state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
				// unknown one.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Stopped:
						// On stop the seek bar is looked up if needed and reset along with the
						// time.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");

						// Change the play button
						setPlayingState(false);

						// Stopping shows the time view steadily, even if the blinker last left it
						// hidden.
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clear the track information
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					case Preparing:

						// Preparing sets the title from the service and shows the pause button
						// before any sound has started.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						setPlayingState(true);

						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");

						break;
					case Playing:

						// updatePlaybackUi also restarts the one-second progress updates.
						updatePlaybackUi();

						setPlayingState(true);

						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:

						setPlayingState(false);

						// Paused starts the blinking time view instead of the progress updates.
						if (titleBlinker != null)
							titleBlinker.start();

						break;

					default:
						break;
				}

				// Update the list in any case, so the currently-playing indicator is current
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Runs for every state, including those with no case above.
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}

			else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, so a broadcast without it shows "0:00".
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}

				else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				if (text == null || 0 == text.length())
					text = getString(R.string.no_track);

				// This text can come in after the player has stopped
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";

				// A text that arrives after the player has stopped clears the title unless it
				// already shows the placeholder.
				setTrackTitle(text);
			}

			else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a missing message leaves the title
				// as it is.
				String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Background check of every playlist track against the cache service. It resets flags for
	 * files that are missing, flags files that are present, resumes queued downloads when allowed,
	 * and aligns playback states with the service. The result is a Boolean telling whether
	 * anything changed, and onPostExecute then redraws the list. The activity field must be set
	 * before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {

		Radio243284 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist list = activity.playlist;
			boolean updated = false;

			// Check every track in the playlist against the cache
			if (list != null && activity.audioCacheService != null) {
				// Both network checks are made once per run and applied to every track.
				boolean canCache = NetworkState.isCacheAvailable();
				boolean canQueue = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Only a service holding this playlist makes its current item count; otherwise
					// AudioItem.empty() is compared, which stands for no current track.
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// Look for a currently playing track
					AudioItem current = isCurrent ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also stops early when the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.url;
						boolean isCurrentTrack = item.isSameAs(current);
						if (activity.audioCacheService.hasCacheEntry(url)) {
							CacheItem cached = activity.audioCacheService.getCacheItem(url);
							// A track flagged as cached whose file is missing, or whose cache is
							// unavailable, loses its flag.
							if (cached.cached) { // Flagged as downloaded, check for missing file
								if (!(canCache && activity.cacheFileExists(cached.fileName))) {
									activity.audioCacheService.setItemFlag(url, false);
									updated = true;
								}
							}
							else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								// DOWNLOADED without the flag is flagged when the file exists, and
								// otherwise set back to NONE.
								if (canCache && activity.cacheFileExists(cached.fileName))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								updated = true;
							}

							// Download state
							CacheItem.CacheState state = cached.state;
							// Queued downloads are started again only when downloading is allowed
							// and the item can be downloaded.
							if (canQueue && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.url);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isCurrent || !isCurrentTrack)) {
								// Inconsistent state
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								// A track marked PLAYING or STREAMING that the service is not
								// playing is set to STOPPED.
								updated = true;
							}
						}

						// If it's the current track, refresh the state
						if (isCurrent && isCurrentTrack) {
							// The current track's state is set from the service. A stopped service
							// skips the update, and the "continue" leaves updated unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							}
							else
								continue;
							updated = true;
						}
					}
				}

				else { // No current service
					// Without a service, only the file flags are checked; playback states are left
					// as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.url;
						if (activity.audioCacheService.hasCacheEntry(url)) {
							CacheItem cached = activity.audioCacheService.getCacheItem(url);

							if (cached.cached) { // Flagged as downloaded, check for missing file
								// A flagged track with its file present needs no change.
								if (canCache && activity.cacheFileExists(cached.fileName))
									continue;
								activity.audioCacheService.setItemFlag(url, false);
							}
							else {
								// Only unflagged DOWNLOADED entries are checked; others are
								// skipped.
								if (cached.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (canCache && activity.cacheFileExists(cached.fileName))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}

							updated = true;
						}
					}
				}
			}

			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object param) {
			Boolean updated = (Boolean) param;
			// A cancelled task or an unchanged cache does not redraw the list.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
