/*
 * Shows a playlist of audio items in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending action intents to a bound AudioService. The list comes from
 * Radio164217_PlaylistManager: onCreate either builds it straight from resource arrays or asks the
 * manager to load a saved copy, and PlaylistManagerReceiver swaps in each loaded or expanded
 * playlist and hands it to the service. onStart binds the service and registers the local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so service-driven
 * UI updates only arrive between those calls. The playlist and audioService fields are shared by
 * nearly every method, and audioService stays null until the binding connects. Long-pressing a row
 * opens a context menu for track info, sharing, cache downloads and ringtone settings, which go
 * through write-settings and storage permission flows.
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
 * Implements the adapter's callbacks, so a row tap reaches onItemClick (and then playTrack) and a
 * long press reaches onItemContextMenu with that row's index.
 */
public class Radio164217 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Static, so every instance shares it; it is read only by isParentReachable, which asks it
	 * whether the activity has the "material" theme.
	 */
	private static MivorioActivity.ThemeHelper navigationHelper = new MivorioActivity.ThemeHelper();

	/**
	 * -1 means no theme colour has been chosen yet; onCreate replaces it with
	 * ColorNames.getDefault, and the share actions fall back to that colour's name when they have
	 * no track text.
	 */
	int themeId = -1;
	
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors, which onCreate calls, before any control is tinted; this
	 * initial value only matters before that call.
	 */
	private int textColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * Holds the context menu group (1, 2 or 3) of a ringtone request that is waiting on a
	 * permission, or -1 when none is pending; it doubles as the permission request code.
	 */
	private int permissionRequest = -1;
	/**
	 * Track index paired with permissionRequest; the two are always set and cleared together, and
	 * both go into the saved instance state so a permission flow survives the activity being
	 * recreated.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Set only by cacheConnection; while it is null, download and delete fall back to startService
	 * intents, and cancel and mark-unheard skip their cache step.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * Null until playerConnection connects and again after onDestroy, so code that uses it checks
	 * for null first or goes through isPlaylistActive.
	 */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and either a disconnect or onStop; playTrack reads it
	 * to decide whether it must bind before playing.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is started, so onStart does not bind twice while the connection is
	 * still pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private Playlist playlist;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
	 * playlist can be expanded, and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; showTrackInfo sets it and the
	 * dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * These flags gate both the entries added in onItemContextMenu and the matching branches in
	 * onContextItemSelected; as initialised, only sharing is offered.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	
	/**
	 * View inflated for the track info dialog in onCreateDialog and kept so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog; captured in onSaveInstanceState
	 * and reapplied in onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog to fill the
	 * dialog, and saved with the instance state; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set from the context menu before the progress dialog is
	 * shown, and the fetch itself starts in onPrepareDialog; if it survives a restart, onCreate
	 * treats track info as showing.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
	 * and showTrackInfo clears it when a result arrives.
	 */
	Cancelable trackInfoTask;
	/**
	 * When a live stream URI equals this value, onPrepareDialog skips the stream fetch and shows
	 * empty metadata at once; it is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Phase of the time display blink; flipped on every blinker run.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Blinks the elapsed time while playback is paused: each run toggles its visibility. It is
	 * started for the Paused state and stopped for Playing, Preparing, Stopped and in onStop, and
	 * each stop also forces the view visible so it is never left hidden.
	 */
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Refreshes the elapsed time (and the seek bar when present) from the service, then
	 * reschedules itself one second later only while the service is playing, so the loop ends by
	 * itself once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// The service reports -1 when it has no position, which is shown as 0:00
					// instead of being formatted.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeDisplay(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeDisplay("0:00");
					}
					// Posting on the seek bar ties the callback to that view, so onStop removes it
					// from the seek bar as well as from the time view.
					if (audioService.isPlaying()) {
						// Repeat every second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated, and the next run is posted
					// on the time view instead.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeDisplay(TimeFormatter.format(currentPosition));
					} else {
						setTimeDisplay("0:00");
					}
					if (audioService.isPlaying()) {
						// Repeat every second.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * A single Toast is reused so a quick series of messages replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Starts as STREAM and is replaced with the stored preference each time onStart runs.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Keeps the text in statusText so it can be saved with the instance state and compared by the
	 * Stopped and now-playing handlers; the view is looked up again whenever the cached reference
	 * is null, which onStop and playTrack force.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	
	/**
	 * Looks the time view up lazily, so it works before onCreate has cached anything and after
	 * views are recreated.
	 */
	private void setTimeDisplay(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}
	
	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays: it stores a
	 * playlist shell carrying folder, order and id as the manager's current playlist, then starts
	 * the EXPAND action with the array ids and asks the manager to save afterwards. The outcome
	 * comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the
	 * progress this method shows.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164217_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio164217/radio_playlist_151528_130378_164217";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat is reset to OFF here; PlaylistManagerReceiver reapplies the saved REPEAT_MODE
		// once the expanded playlist arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The playlist reaches the manager through this static setter, not through the intent, so
		// it has to be stored before startService.
		Radio164217_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164217_track_files);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164217_track_titles);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164217_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164217_track_types);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio164217_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Installs the adapter on first use and gives later playlists to the existing one, restores
	 * the scroll position saved by savePlaybackPosition, then consumes any pending auto-play. A
	 * track is only started when the service is stopped, or paused on a different playlist, so an
	 * open activity never interrupts its own paused playlist; the flags are cleared either way.
	 * Example: autoPlayTrack 2 while the service is paused on this same playlist plays nothing and
	 * resets autoPlayTrack to -1.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164217));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Activity-private preferences, the same file savePlaybackPosition writes listIndex
			// into.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}
			if (playlist != null && audioService != null) {
				// An explicit track from the launch intent takes priority over autoPlayFirst, and
				// consuming it clears both flags.
				if (autoPlayTrack >= 0) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}
	
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, so those choices persist
	 * across launches.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The shuffle mode saved in preferences wins; without one it falls back to the activity's
	 * playlist, then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playbackOrder = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) playbackOrder = Playlist.ShuffleMode.valueOf(savedMode);
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}
	
	/**
	 * Saves the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * player state and current index. commit writes synchronously, so the values are on disk
	 * before onPause returns or before a refresh replaces the playlist.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * On connect, takes the service from the binder, refreshes the controls, restarts the blink if
	 * the service is paused on this playlist, and then reconciles playlists before consuming any
	 * auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Getting the Service object out of the Binder object
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			// Set before refreshPlaybackUi so later playTrack calls see the binding as complete.
			serviceBound = true;
			// Has an effect only when the service already holds this activity's playlist.
			refreshPlaybackUi();
			if (Radio164217.this.audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			
			// Sync the activity's playlist with the service's copy.
			if (playlist != null && audioService != null) {
				// A service without a playlist, or with an empty one, is given the activity's; a
				// matching playlist makes the activity adopt the service's object so it shows the
				// live index and state; any other playlist is left playing untouched.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0) {
					// The service doesn't have a playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					// The playerType and auto-play settings are applied together with every
					// playlist handoff in this class.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (Radio164217.this.playlist.isSameAs(activePlaylist)) {
					// The service already has a matching playlist, so use its current state.
					playlist = activePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The adapter is switched to the adopted object so row highlights follow the
					// service's current item.
					PlaylistAdapter adapter = (PlaylistAdapter)Radio164217.this.trackList.getAdapter();
					if (adapter != null) adapter.setPlaylist(activePlaylist);
				}
				// Check if we need to do something after the service is bound
				if (autoPlayTrack >= 0) {
					// Unlike refreshTrackList, this plays the requested track without checking
					// whether the service is busy.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}
		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference, so the play branch of
			// playTrack that rebinds runs when a disconnect left audioService non-null.
			serviceBound = false;
		}
	};
	
	/**
	 * When connected, the cache service first selects the shared cache file and then merges in
	 * this activity's own file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Getting the Service object out of the Binder object
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio164217_cache.dat");
		}
		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The load task reference is dropped along with the binding.
			loadTask = null;
		}
	};
	
	/**
	 * Hands the current playlist to the manager through the static setter, then starts the SAVE
	 * action naming the same JSON file that LOAD and EXPAND use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.action.SAVE", null, this, Radio164217_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio164217_playlist.json");
		Radio164217_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Writes the mode to both the activity's playlist and the service's, because they may be
	 * different objects, then persists its name under PLAYLIST_MODE so getPlaylistMode finds it
	 * later; a null or empty status shows no toast, which is how the options menu calls it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playbackOrder, String status) {
		if (playlist != null) playlist.shuffleMode = playbackOrder;
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) activePlaylist.shuffleMode = playbackOrder;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode for repeat: the service is updated through its setter, the
	 * activity's playlist directly, and the name is stored under REPEAT_MODE for
	 * PlaylistManagerReceiver to reapply.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Moves the playlist cursor, then plays only when the adapter has an item at that index and
	 * audioService is set. It hands the whole playlist to the service and sends a play action
	 * carrying the index; if the binding is not live, it binds with the same intent and returns,
	 * leaving the UI refresh to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		// trackList is assigned in onCreate, so this relies on onCreate having run.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi reload the now-playing text,
			// since it only sets the title when this reference is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service's
	 * playlist matches neither the activity's playlist nor newPlaylist, the method returns and the
	 * service keeps what it is playing. If the service's playlist is the activity's playlist
	 * object, only the playback state is copied across. With no playlist in the service, newPlaylist is handed
	 * over directly.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// A plain equals check against the activity's playlist first; only a different
				// object needs its index reconciled before being replaced.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's stored index is trusted only if the item at that index is the
					// one it is actually playing; otherwise the playing item is looked up in
					// newPlaylist, first as an item and then by URI. Example: index 3 but a
					// different item playing, found at 5 in newPlaylist, makes 5 the new current
					// index; not found leaves -1, and no index is applied.
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Look the current item up in the new playlist, first by item, then by URI.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}
				// The service's playback state is copied across whenever it already had a
				// playlist, so the new list shows the correct playing or paused marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio164217_activity_title);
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
		// Up navigation counts as reachable only when the helper reports the "material" theme for
		// this activity.
		return navigationHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play replaces the service's playlist with this one and starts it at the playlist's current
	 * index (0 with no playlist); pause and stop act on whatever the service holds; previous and
	 * next move the service only when it is playing this playlist, and otherwise just move the
	 * local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index is the playlist cursor, which prev and next move locally while the
					// service is on another playlist, so play starts where the user navigated.
					intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio164217");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svc);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
			} else if (id == R.id.prev) {
				// isPlaylistActive also guarantees audioService is non-null before it is
				// dereferenced here.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles: SEQUENTIAL switches to SHUFFLE, and any other
				// mode switches to SEQUENTIAL.
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
				// missing playlist or mode counts as OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					// Set repeat mode to Repeat One Song
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Set repeat mode to Repeat All Songs
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Set repeat mode to No Repeat
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, so nothing is played or tracked for them.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		String category = "Radio";
		Analytics.trackEvent(category, "Play", "Radio164217");
	}
	
	/**
	 * Registered in onStart for the two SetRingtoneService broadcasts and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Each entry's item id is the track index and its group id selects the action, which
	 * onContextItemSelected reads back. An invalid index returns before even the header is set, so
	 * the menu stays empty.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track info entry is only offered when the playlist holds an item at that index.
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone) {
			if (hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (allowNotificationSound) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException, and the callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream, and the device has telephony when the type is a
	 * ringtone; the first failing check shows a toast. On success SetRingtoneService gets the
	 * item, the playlist folder and the type, and reports back through broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A null value is never new; otherwise any value other than lastBadHtml is.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Both buttons share one listener, which tells them apart through its which argument; back or
	 * outside-tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * Records the request first, then asks the user; OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult matches, while any other button or
	 * a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequest = requestCode;
		pendingTrackIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
					startActivityForResult(intent, 50);
					break;
				default:
					permissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * With storage permission already granted, it sets the sound at once and clears the pending
	 * request. Otherwise it either explains first or asks directly, using the menu group as
	 * request code so onRequestPermissionsResult knows which sound type to set. The explanation's
	 * OK button reads permissionRequest when pressed, so the field must still hold the group then.
	 */
	private void requestStoragePermissionAndSet(int requestCode, final int itemIndex) {
		permissionRequest = requestCode;
		pendingTrackIndex = itemIndex;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// We have permission to set the ringtone.
			switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequest = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio164217.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequest);
							break;
						default:
							permissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}
	
	/**
	 * Request 50 returns from the write-settings screen; if the grant now holds and a request is
	 * pending, the flow continues with the storage check, and otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Returned from the write settings screen.
			if (canWriteSettings()) {
				if (permissionRequest != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(permissionRequest, pendingTrackIndex);
				}
			} else {
				permissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The item id is the track index and the group selects the action; an id of -1 and any
	 * unrecognised group fall through to the superclass. Sound entries need write-settings
	 * permission before storage permission, so without it they start from
	 * requestWriteSettingsPermission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			result = true;
			switch (group) {
			case MENU_GROUP_RINGTONE:
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_GROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_GROUP_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_GROUP_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);
							// An item that yields no text (no title and no URI) is shared as the
							// listening_to string with the theme colour's name.
							if (text.length() == 0) text = getString(R.string.listening_to, ColorNames.getName(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Only the item is stored here; the fetch starts in onPrepareDialog for
						// the progress dialog, so it can restart when pendingItem is restored
						// after recreation.
						pendingItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			default:
				AudioItem selectedItem;
				switch (group)
				{
				// Only for downloadable, non-live items. It builds an AudioService PLAY intent
				// carrying the index, playlist id, manager action prefix, optional title and a
				// PendingIntent that reloads the playlist file, then wraps that in a PendingIntent
				// given to the download. Each PendingIntent gets a fresh code from
				// RequestCodes.next, so requests for different tracks stay distinct instead of
				// being matched as the same PendingIntent.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							int msgCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio164217_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
							}
							Intent loadIntent = Radio164217_PlaylistManager.createLoadIntent(this, "Radio164217_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, msgCode, playIntent, 0);
							if (autoplayIntent != null) {
								// With the cache service bound the download is started directly;
								// otherwise the same request goes out as a DOWNLOAD intent with
								// AUTOPLAY true.
								if (cacheService != null) {
									cacheService.startDownload(selectedItem.url, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
									downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio164217");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same download without autoplay; non-downloadable and live items are ignored.
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.url);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the entry does nothing.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_ALT:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					String category = "Radio";
					Analytics.trackEvent(category, "Play", "Radio164217");
					break;
				// Pause and stop act only when the row is the service's current item on this same
				// playlist, so long-pressing another row cannot pause the one playing.
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svc);
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svc);
						}
					}
					break;
				// For the service's current item the playback position is reset as well; for any
				// item the stored progress is set to 0 when the cache service is bound. The list
				// is redrawn only if one of these happened.
				case MENU_GROUP_MARK_AS_UNHEARD:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) cacheService.setProgress2(playlist.getUri(index), 0);
							changed = true;
						} else if (cacheService != null) {
							// Not the item the service is currently on.
							cacheService.setProgress2(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Removes the cached copy of the item's URI, directly or through a DELETE intent
				// when the cache service is not bound.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(selectedItem.url);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups leave result false so the superclass gets the item.
					result = false;
					break;
				}
				break;
			}
		}
		if (!result) {
			return super.onContextItemSelected(item);
		} else {
			return true;
		}
	}
	
	/**
	 * Updates the controls only when the service holds this activity's playlist. The title is
	 * reloaded only when the cached title view was cleared, and while playing the progress loop is
	 * restarted after removing any pending run, so two loops never tick at once.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setTimeDisplay(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Repeat every second.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				// The service has no current track.
				setTimeDisplay("0:00");
			}
			// Buttons are refreshed whether or not a track is loaded.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * True only when the service is bound and holds a playlist that isSameAs the activity's; most
	 * service-facing UI updates are gated on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Exactly one of play and pause is visible, and pause only while this activity's playlist is
	 * the one playing; playing another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlaying2 = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying2) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying2) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio164217_activity_title);
				
		// Inflates the radio controls into the stub; if inflation yields nothing the stub is
		// hidden so no empty space remains.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id set in its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// Only a still-unset theme is replaced, so a value assigned before this point is kept.
		if (themeId == -1) themeId = ColorNames.getDefault(this);
		
		boolean showTrackInfo = false;
		
		// The restored track info fields let the dialog be rebuilt with the same content; a
		// restored pendingItem means a fetch was running, so it counts as track info showing.
		if (savedInstanceState != null) {
			// If we are being re-started after a configuration change, savedInstanceState will not be null.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			permissionRequest = savedInstanceState.getInt("PermissionRequest", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} 
		Intent intent = getIntent();
		// The auto-play track is read only on a fresh launch, so a configuration change does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Never requested from onCreate; only a launch extra can trigger auto-play.
		autoPlayFirst = false;
		
		// When the manager is idle, an expandable playlist is loaded from the saved JSON. With no
		// track info showing the allowed age is 86,400,000 ms (24 hours), otherwise 0 is passed. A
		// non-expandable playlist is built straight from the resource arrays and shown at once.
		if (!Radio164217_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio164217_track_types, R.array.Radio164217_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean immediate = !showingTrackInfo && !showTrackInfo;
				long millis = immediate ? 86400000L : 0;
				loadPlaylistFromCache(millis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio164217/radio_playlist_151528_130378_164217";
				expander = expander.withResources(this, R.array.Radio164217_track_files, R.array.Radio164217_track_titles, R.array.Radio164217_track_descriptions, R.array.Radio164217_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist; expandability is
			// only recomputed on a fresh start, and the refresh progress is shown if an expansion
			// is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio164217_track_types, R.array.Radio164217_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio164217_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing opaque white selects the theme's toolbar text colour in applyThemeColors rather
		// than using the value itself.
		applyThemeColors(0xffffffff);
	}
	
	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill.
	 * The progress dialog's cancel listener stops the running fetch and removes the dialog, so the
	 * next showDialog builds a fresh one; it does nothing when no fetch is recorded.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder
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
				});
			Dialog dialog = builder.create();
			return dialog;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog; 
			progressDialog = new ProgressDialog(this); 
			progressDialog.setMessage(getString(R.string.getting_track_info)); 
			progressDialog.setIndeterminate(true); 
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);	
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar; otherwise it is removed from the menu.
		if (showShareAction) {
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
		// refreshItem is only kept when a refresh action is needed, and a progress request that
		// came before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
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
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	
	/**
	 * Cancels any track info fetch and drops the item and service references; the binding itself
	 * is released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Refresh saves the scroll position before expanding, so the reloaded list scrolls back to it.
	 * The shuffle cases leave handled false, so those items are also passed to the superclass;
	 * repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode playbackOrder;
		Playlist.RepeatMode repeatMode;
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			String category = "Radio";
			Analytics.trackEvent(category, "Refresh", "Radio164217");
			Analytics.trackDiagnostic(category, "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			playbackOrder = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(playbackOrder, null);
			break;
		case R.id.shuffle_mode_off:
			playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(playbackOrder, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svc);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// With a loaded track, sharing uses the service's now-playing text (unless it is the
		// no_track string) plus the URI when the item shows it; otherwise it uses the activity's
		// current item through buildNowPlayingText; with no text at all, the theme colour name is
		// shared.
		case R.id.share:
			String text = "";
			if (audioService == null || !audioService.hasTrack()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					text = buildNowPlayingText(selectedItem);
				}
			} else {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.showsUrl()) {
					if (text.length() > 0) text = text + " ";
					text = text + current.url;
				}
			}
			if (text.length() == 0) text = getString(R.string.listening_to, ColorNames.getName(this, themeId));
			Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, text);
		    startActivity(intent);
		    handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Example: title "Song", album "A", no artist, year "M" gives "Song (A, M)". A live stream
	 * item appends a space and its URI. With no title, the URI alone is used. A non-empty result is
	 * wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		String nowPlaying = "";
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String soloist = selectedItem.album;
				String composer = selectedItem.artist;
				String musicians =  selectedItem.year;
				boolean hasSoloist = soloist != null && soloist.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasMusicians = musicians != null && musicians.length() > 0;
				if (hasSoloist || hasComposer || hasMusicians) {
					title = title + " (";
					if (hasSoloist) {
						title = title + soloist;
						if (hasComposer) title = title + ", " + composer;
						if (hasMusicians) title = title + ", " + musicians;
					} else if (hasComposer) {
						title = title + composer;
						if (hasMusicians) title = title + ", " + musicians;
					} else if (hasMusicians) {
						title = title + musicians;
					}
					title = title + ")";
				}
				if (selectedItem.showsUrl()) {
					if (title.length() > 0) title = title + " ";
					title = title + selectedItem.url;
				}
				nowPlaying = title;
			} else {
				String url = selectedItem.url;
				if (url != null && url.length() > 0) nowPlaying = selectedItem.url; 
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	/**
	 * Persists the list position and playlist state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingConfig = false;
	}
	
	/**
	 * For track info, each section (artist, album, year, stream status, description) is shown with
	 * its heading and divider only when its text is non-empty. For the progress dialog, the fetch
	 * for pendingItem starts here, choosing a stream info task for live streams, a metadata loader
	 * for bundled assets and a remote task for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descrHeading = trackInfoView.findViewById(R.id.description_heading);
				View descrLine = trackInfoView.findViewById(R.id.description_line);
				TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descrHeading != null) descrHeading.setVisibility(View.VISIBLE);
					if (descrLine != null) descrLine.setVisibility(View.VISIBLE);
					if (descrText != null) {
						descrText.setText(trackInfoDescription);
						descrText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog lays out its
							// content; scrolling earlier could be clamped to a smaller range.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descrHeading != null) descrHeading.setVisibility(View.GONE);
					if (descrLine != null) descrLine.setVisibility(View.GONE);
					if (descrText != null) descrText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem itemToShow = pendingItem;
			if (itemToShow != null) {
				// A live stream whose URI equals lastBadHtml skips the network and shows the
				// dialog with empty metadata.
				if (itemToShow.type.isLiveStream()) {
					if (isNewTrackInfoHtml(itemToShow.url)) {
						pendingItem = itemToShow;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio164217_StreamInfoListener(this, itemToShow));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { itemToShow.url });
					} else {
						showTrackInfo(itemToShow, StreamMetadata.empty());
					}
				} else {
					pendingItem = itemToShow;
					Radio164217_MetadataTrackInfoListener listener = new Radio164217_MetadataTrackInfoListener(this, itemToShow);
					// Asset paths are resolved inside the playlist's folder when it has one; a
					// missing or unreadable asset clears the fetch state and shows the dialog with
					// empty metadata.
					if (itemToShow.isAsset()) {
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoTask = loader;
						try {
							String filename = itemToShow.url;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir)) {
								filename = dir + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							loader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							// Removing the dialog and showing results is posted so it runs after
							// this prepare call returns.
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									showTrackInfo(itemToShow, StreamMetadata.empty());
								}
							});
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { itemToShow.url });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed on the next message and a
				// diagnostic is logged.
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
				Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the menu group from requestStoragePermissionAndSet; a grant sets that
	 * sound for pendingTrackIndex, and the pending request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * When coming back to an expandable playlist, the manager's last status decides the action:
	 * EXPANDED triggers a new expansion, SAVED a load of the saved file with a 24-hour maximum
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio164217_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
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
	
	/**
	 * Set when the activity hands over a non-configuration instance during recreation, and cleared
	 * in onPause.
	 */
	private boolean retainingConfig;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
		
	/**
	 * Every key here must match the one onCreate reads back. The dialog's scroll position is
	 * captured live only while track info is showing; otherwise no scroll value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PermissionRequest", permissionRequest);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}
		
	/**
	 * Binds the audio service unless a bind is live or pending, then registers the three
	 * receivers. Each is registered only when its field is null, and onStop nulls them, so every
	 * start and stop pair registers them once. The final refresh does nothing until the service is
	 * bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent svc = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		refreshPlaybackUi();
	}
		
	/**
	 * Ignores every broadcast while the service holds another playlist. State changes set the
	 * buttons, blink and progress; position changes move the seek bar and time; now-playing text
	 * and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) return;
			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Playing:
					refreshPlaybackUi();
					
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					if (Radio164217.this.audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeDisplay("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeDisplay("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so rows can show the new playing state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0, which is shown as 0:00.
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeDisplay(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeDisplay(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the display
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped and the title is not no_track blanks the title, matching what the
				// Stopped handler shows; for example, text "Song" while stopped gives "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
	 * unbinds, unregisters the receivers and stops the blink and progress loop. The cached title
	 * view and seek bar are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio164217_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinker != null) blinker.stop();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * A swatch of -1 leaves the controls background unchanged; the title colour is always applied
	 * to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Opaque white means "use the toolbar theme's text colour", which is why onCreate passes it;
	 * any other value is used as given, so a real white titleTextColor also takes the theme path.
	 * Play, pause, stop, title and time are tinted with textColor.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == 0xffffffff) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			textColor = defaultColor;
		}
		iconColor = textColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			iconColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), textColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(textColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(textColor);
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Intent extras read only on a fresh launch in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Group ids are carried by context menu entries, and groups 1 to 3 also serve as permission
	 * request codes, so their values must not clash with other request codes this activity
	 * handles. The dialog ids below are a separate space passed to showDialog.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_MARK_AS_UNHEARD = 18;
	private static final int MENU_GROUP_DELETE = 19;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Last text set as the track title; saved with the instance state and compared against
	 * no_track when stopping.
	 */
	private String statusText;
	
	private CacheSyncTask cacheSyncTask;
	/**
	 * A background pass that brings the cache service's per-item flags and states in line with the
	 * files on disk and with what the service is playing. Each playlist item with a cache entry is
	 * checked; the result reports whether anything changed, so onPostExecute redraws the list only
	 * then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio164217 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean modified = false;
			
			// Without a playlist or the cache service there is nothing to reconcile, and false is
			// returned.
			if (activity.playlist == null || activity.cacheService == null) {
				return new Boolean(modified);
			}
			
			boolean onWifi = NetworkState.isCacheAvailable();
			boolean deleteWhenWifiNotified = NetworkState.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// currentItem is only compared while the playlist is active; on any other playlist
				// every PLAYING or STREAMING entry is reset to STOPPED.
				AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String filename = item.url;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasCacheEntry(filename)) {
							CacheItem ci = activity.cacheService.getCacheItem(filename);
							if (ci.cached) {
								// A cached item stays flagged only while onWifi holds and its file
								// exists; otherwise the flag is cleared.
								boolean itemCached = onWifi && isPlayableCache(ci);
								if (!itemCached) {
									activity.cacheService.setItemFlag(filename, false);
									modified = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry is flagged as cached when its file can be
								// played and set back to NONE when it cannot; either way the item
								// counts as modified.
								boolean itemCached = onWifi && isPlayableCache(ci);
								if (itemCached) {
									activity.cacheService.setItemFlag(filename, true);
								} else {
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState cacheState = ci.state;
							// Queued items start downloading when downloads are allowed, skipping
							// non-downloadable and live items.
							if (deleteWhenWifiNotified && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.url);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Update the cache state of the previous item.
								if (!isCurrentItem || !playlistActive) {
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						
						// The current item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isCurrentItem && playlistActive) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
								} else {
									// MediaPlayer is currently playing the current item.
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								// MediaPlayer is on the current item, but it is paused.
								activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
							} else {
								// A stopped service leaves the current item as it is and does not
								// mark the pass as modified.
								continue;
							}
							modified = true;
						}
					}
				}
			} else {
				// Without the service only the cached and downloaded checks run; playback states
				// are left alone.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String filename = item.url;
						if (activity.cacheService.hasCacheEntry(filename)) {
							CacheItem ci = activity.cacheService.getCacheItem(filename);
							if (ci.cached) {
								boolean itemCached = onWifi && isPlayableCache(ci);
								if (!itemCached) {
									activity.cacheService.setItemFlag(filename, false);
									modified = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean itemCached = onWifi && isPlayableCache(ci);
								if (itemCached) {
									activity.cacheService.setItemFlag(filename, true);
								} else {
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
						
			return new Boolean(modified);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			boolean modified = ((Boolean)result).booleanValue();
			// A cancelled task never touches the list.
			if (!isCancelled()) {
				if (modified && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
		
		/**
		 * True only when the entry names a non-empty file whose resolved cache path exists.
		 */
		private boolean isPlayableCache(CacheItem ci) {
			boolean playable = false;
			if (activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
				String cacheFilename = ci.fileName;
				cacheFilename = activity.cacheService.getCachePath(cacheFilename);
				File file = new File(cacheFilename);
				playable = file.exists();
			}
			return playable;
		}

	}

    /**
     * -1 means no track was requested; it is consumed by whichever comes first, refreshTrackList
     * or onServiceConnected, once both playlist and service exist.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Decides whether the playlist is loaded and saved through the manager or built from
     * resources; restored from the instance state.
     */
    private boolean playlistExpandable;
    
	private Cancelable loadTask;
	private int rotation = -1;

	/**
	 * A loaded or expanded playlist replaces the activity's, gets the saved repeat and shuffle
	 * modes, is reconciled with the service and shown. A failed load falls back to expansion, and
	 * an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the activity's playlist is replaced, so it compares the service's
				// playlist with the old one: the service gets the new list only if it had none or
				// was on this activity's.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The stored repeat name must be a RepeatMode constant; OFF is used when none is
				// stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				Playlist newPlaylist = Radio164217_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio164217.this.playlist = newPlaylist;
					Radio164217.this.playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					updateServicePlaylist(playlist);
					refreshTrackList();
					// The loaded copy is saved again so the reapplied modes are kept in the file.
					savePlaylist();
					if (updatePlaylist) {
						audioService.setPlaylist(Radio164217.this.playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (Radio164217.this.audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handoff as a load, without saving here, because expandPlaylist already
				// asked the manager to save after expanding.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				Playlist newPlaylist = Radio164217_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio164217.this.playlist = newPlaylist;
					Radio164217.this.playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					updateServicePlaylist(playlist);
					refreshTrackList();
					if (updatePlaylist) {
						audioService.setPlaylist(Radio164217.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the UI, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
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
     * Asks the manager to load the saved JSON file, accepting it only up to maxAge milliseconds
     * old; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.action.LOAD", null, this, Radio164217_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio164217_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

    /**
     * Receives a fetch result and fills the dialog fields on the main thread. With no metadata, or
     * the empty instance, the title is the item title and the stream status is blank. With
     * metadata, a song title is appended after two line separators (title "Station", song "Tune"
     * gives "Station", a blank line, "Tune"), and the stream status block lists online or offline,
     * listeners, peak, maximum and bitrate on five lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// Compared by reference with StreamMetadata.empty(), which the callers in this
					// class pass for the no-data case.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String NEWLINE = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = 
							getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared, so their sections are hidden; only the
					// description comes from the item, and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The diagnostic tag records whether the item's URI differed from lastBadHtml.
					String tag = isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackDiagnostic("Radio", "Show Track Info", tag);
				}
			});
		}
    }
    
    /**
     * With the menu built, the refresh item's action view is expanded now; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
	}

	/**
	 * Also drops any remembered request, so a menu built later does not show the progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenReady = false;
	}

	/**
	 * Static entry points let other classes in the package reach this activity's private track
	 * info state; this one forwards a fetch result to showTrackInfo.
	 */
	static void showTrackInfo(Radio164217 radio, AudioItem item, StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * Only clears the recorded fetch task.
	 */
	static void resetTrackInfoDialog(Radio164217 radio) {
		radio.trackInfoTask = null;
	}

	/**
	 * Only resets the description scroll position to the top.
	 */
	static void fillTrackInfoFields(Radio164217 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Only clears the item waiting for track info.
	 */
	static void prepareTrackInfoDialog(Radio164217 radio) {
		radio.pendingItem = null;
	}
}
