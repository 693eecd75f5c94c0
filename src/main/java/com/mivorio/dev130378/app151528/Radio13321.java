/*
 * Runs a radio playlist screen on Android: a RecyclerView list of stations or tracks, play, pause
 * and stop controls, a seek bar and elapsed time, and a track-info dialog. The activity binds to
 * AudioService and sends it play, pause, stop, previous and next intents. Local broadcasts from
 * that service and from Radio13321_PlaylistManager flow back through inner receivers, which update
 * the views. The one Playlist object in the playlist field is shared by the list adapter, the
 * bound service and the manager's saved copy. Context-menu actions cover downloads, sharing, track
 * info and a ringtone flow that moves through two permission steps.
 */
package com.mivorio.dev130378.app151528;

import android.support.v4.content.ContextCompat;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Screen that owns the playlist and keeps it in step with the service. Receivers are registered in
 * onStart and removed in onStop, and the service is bound and unbound in the same pair. Most
 * service-facing code therefore checks audioService for null, because it stays null until
 * onServiceConnected runs.
 */
public class Radio13321 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	
	private static boolean enabled = true;
	
	/**
	 * Theme checker that isParentReachable uses to ask whether this activity has the "material"
	 * theme.
	 */
	private static MivorioActivity.ThemeHelper parentChecker
		= new MivorioActivity.ThemeHelper();
	
	/**
	 * Background pass over the playlist that brings each item's cache entry into line with the
	 * files on disk and with the player's live state. It returns a Boolean that says whether any
	 * entry changed, and onPostExecute uses it to decide whether to redraw the list. The activity
	 * field must be assigned before execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask
		extends AsyncTask {
		Radio13321 activity;

		@Override
		protected final Object doInBackground(
			Object[] paramArrayOfObject) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// With no playlist or no bound cache service, nothing is examined and the result stays
			// false.
			if (playlist != null && activity.audioCacheService != null) {
				// Both network flags are read once per run, so every item in the pass is judged
				// against the same network state.
				boolean cacheAllowed = NetworkState.isCacheAvailable();
				boolean online = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays some other playlist, AudioItem.empty() takes the
					// place of the current item. The play-state branch further down also requires
					// servicePlaylist, so no entry gets a playing state in that case.
					boolean servicePlaylist =
						activity.playlist.isSameAs(activity.audioService
							.getPlaylist());
					AudioItem currentItem =
						servicePlaylist ?
							activity.audioService.getCurrentItem()
								: AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled, for example by onStop, and
					// leaves the rest of the entries unchanged.
					for (int j = 0; j < size && !isCancelled(); j++) {
						AudioItem audioItem = activity.playlist.getItem(j);
						if (audioItem == null)
							continue;
						String uri = audioItem.url;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.hasCacheEntry(uri)) {
							CacheItem cacheItem =
								activity.audioCacheService.getCacheItem(uri);
							// A flagged entry loses its cached flag when caching is not allowed or
							// the file no longer exists. An entry in DOWNLOADED state without the
							// flag is flagged if its file is present, and otherwise goes back to
							// NONE. Both outcomes count as a change.
							if (cacheItem.cached) {
								if (!(cacheAllowed
									&& activity.isCacheFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed
									&& activity.isCacheFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state comes from cacheItem as it was fetched at the top of this
							// iteration.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only while downloads are allowed, and
							// only for downloadable items that are not live streams. An entry
							// still marked PLAYING or STREAMING that is not the service's current
							// track is reset to STOPPED.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!servicePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track copies the service state: STREAMING when the service
						// is playing and streaming, PLAYING when it is only playing, and PAUSED
						// when paused. If the service is neither playing nor paused, continue
						// leaves the entry's state as it is.
						if (servicePlaylist && isCurrent) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
							changed = true;
						}
					}
				} else {
					// Without a bound audio service only the file and flag checks run. No PLAYING,
					// PAUSED or STOPPED state is written here.
					int size = activity.playlist.size();
					changed = false;
					for (int j = 0; j < size && !isCancelled(); j++) {
						AudioItem audioItem = activity.playlist.getItem(j);
						if (audioItem == null)
							continue;
						String uri = audioItem.url;
						if (activity.audioCacheService.hasCacheEntry(uri)) {
							CacheItem cacheItem =
								activity.audioCacheService.getCacheItem(uri);
							// Example: an entry flagged cached whose file exists while caching is
							// allowed hits continue, so it is untouched and does not count as a
							// change.
							if (cacheItem.cached) {
								if (cacheAllowed
									&& activity.isCacheFileAvailable(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheAllowed
									&& activity.isCacheFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The boxed flag becomes the parameter that onPostExecute casts back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(
			Object paramObject) {
			// The list is redrawn only when the task was not cancelled, something changed, and the
			// RecyclerView exists.
			Boolean localBoolean = (Boolean) paramObject;
			if (!isCancelled() && localBoolean.booleanValue()
				&& activity.recyclerView != null) {
				RecyclerView.Adapter localAdapter =
					activity.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		
		@Override
		public void onReceive(
			Context paramContext, Intent paramIntent) {
		}
	}
	
	/**
	 * Handles playback broadcasts from AudioService: state changes, seek position, now-playing
	 * text, track change and errors. onStart registers it with the local broadcast manager, and
	 * onStop removes it.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		
		@Override
		public void onReceive(
			Context contextref, Intent intentref) {
			String action = intentref.getAction();
			// Broadcasts about a playlist other than this screen's are ignored, so the title,
			// buttons and seek bar keep describing this activity's playlist.
			if (isServicePlayingPlaylist() == false)
				return;
			
			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED"
				.equals(action)) {
				String stateString =
					intentref.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intentref
					.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE",
						0);
				// Enum.valueOf throws IllegalArgumentException for a name that matches no
				// constant, and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// While Preparing, the pause button is shown ahead of actual playback, the
				// blinking time is stopped and made visible, and the position resets to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if ((blinker != null)
						&& (timeCurrentView != null)) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					// seekBar is looked up again here because onStop sets it to null.
					if (seekBar == null)
						seekBar =
							(SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinker != null)
						&& (timeCurrentView != null)) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already shows the no_track text,
					// which is left in place.
					if ((statusText != null)
						&& (!(statusText
							.equals(getString(R.string.no_track)))))
						setTrackTitle("");
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if ((blinker != null)
						&& (timeCurrentView != null)) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// On pause the blinker starts toggling the elapsed-time view. The Preparing,
				// Stopped and Playing branches stop it again and leave the view visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// After any state change the whole list is redrawn so that row indicators follow
				// the new state. recyclerView is set in onCreate, before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED"
				.equals(action)) {
				// The position extra defaults to 0. The seek bar is updated only when it has been
				// looked up, but the time text is updated either way.
				if (seekBar != null) {
					int position =
						intentref
							.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION",
								0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position =
						intentref
							.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION",
								0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
				String nowPlaying =
					intentref
						.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. While the service is stopped,
				// any other text clears the title instead, unless the title already reads
				// no_track.
				if ((nowPlaying == null)
					|| (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else if ((audioService != null)
					&& (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null)
					&& (!(statusText
						.equals(getString(R.string.no_track)))))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED"
				.equals(action))
				;
			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR"
				.equals(action)) {
				String status =
					intentref
						.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}
	
	/**
	 * Handles results from Radio13321_PlaylistManager: loaded, not loaded, saved, expanded and
	 * error. The manager's static current playlist carries the result, and this receiver adopts it
	 * as the screen's playlist.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		
		@Override
		public void onReceive(
			Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			boolean serviceUsesPlaylist = false;
			if ("com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// The service receives the new playlist only when it has none or holds one that
				// isSameAs the old one here. Otherwise it is playing something else and keeps it.
				if ((audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService
						.getPlaylist().isSameAs(playlist)))
					serviceUsesPlaylist = true;
				// Every load takes the saved repeat mode and takes shuffle from getShuffleMode.
				Playlist.RepeatMode localRepeatMode =
					Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				Playlist localPlaylist =
					Radio13321_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, the screen keeps its existing one.
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					// Reconciling first means any track position carried over from the service is
					// already in the playlist when the adapter and the save see it. The save then
					// writes the playlist with the repeat and shuffle modes just applied.
					reconcilePlaylist(playlist);
					updateRecyclerAdapter();
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused playlist gets its blinking time back after a reload, matching what
					// onServiceConnected does.
					if (audioService != null
						&& isServicePlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused
						&& blinker != null) {
						blinker.start();
					}
				}
				return;
			}
			if ("com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// A missing or too-old saved playlist is rebuilt from the resource arrays instead.
				expandPlaylist();
				return;
			}
			// Same adoption steps as PLAYLIST_LOADED, except there is no save here, because
			// expandPlaylist asks the manager to save after expanding. The refresh spinner also
			// stops.
			if ("com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				if ((audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService
						.getPlaylist().isSameAs(playlist)))
					serviceUsesPlaylist = true;
				Playlist.RepeatMode localRepeatMode =
					Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				Playlist localPlaylist =
					Radio13321_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					reconcilePlaylist(playlist);
					updateRecyclerAdapter();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				return;
			}
			// The condition holds exactly when the action is ERROR, so PLAYLIST_SAVED falls
			// through with nothing to do.
			if (!"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status =
					paramIntent
						.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has a visible effect: it hides the refresh spinner.
					// Save and load errors, and other statuses, leave the screen as it is.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						return;
					default:
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions. Neither
	 * action changes the screen.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		
		@Override
		public void onReceive(
			Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
				"com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Background colour from the toolbar swatch, applied to the music controls layout.
	 */
	private int toolbarColor;
	
	/**
	 * Last text passed to setTrackTitle, stored even when the view is missing. It is saved in
	 * instance state and compared with the no_track string by the receivers.
	 */
	private String statusText;
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Null means the activity is not bound
	 * yet, which is why most callers check it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cache sync task. onStop cancels it and clears the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * -1 means not yet set. onCreate fills it from ColorNames.getDefault, and the share fallback
	 * uses it for its text.
	 */
	int themeColor = -1;
	
	/**
	 * Ringtone type (1, 2 or 3) and track index waiting on a permission step, with -1 meaning
	 * none. They survive the permission dialogs and the system settings screen and are saved in
	 * instance state.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Vertical scroll of the track-info text. It is saved on rotation and restored after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Content of the track-info dialog. setTrackInfo fills it for streams and
	 * TrackInfoMetadataListener fills it for files. It is also saved and restored with the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info dialog is being prepared. It is saved as a Parcelable so that a recreated
	 * activity treats the info fetch as still in progress.
	 */
	AudioItem pendingItem;
	
	/**
	 * Running info fetch, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	Cancelable pendingTask;
	
	/**
	 * Set by TrackInfoResultListener.onError for statuses -3 and -1. isNewTrackInfo compares an
	 * item url against it, and a match skips the stream fetch. volatile makes a write from one
	 * thread visible to others.
	 */
	volatile String lastBadTrackHtml;
	
	/**
	 * Whether the playlist comes from Radio13321_PlaylistManager, which loads, expands and saves
	 * it, rather than being built directly from resources.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, the next playlist update or service connection starts track 0. onCreate sets it
	 * to false.
	 */
	private boolean autoPlayOnLoad;
	
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null until a menu that keeps it has been built.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when progress was requested before the refresh item existed. onCreateOptionsMenu then
	 * shows the progress once the item is available.
	 */
	private boolean refreshProgressActive;
	/**
	 * Whether the options menu keeps the refresh action. It is true for a manager-backed playlist.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Whether dialog 2 is visible. Its OK and cancel handlers clear it, and a recreated activity
	 * reads it back to decide on loading.
	 */
	boolean showingTrackInfo;

	/**
	 * Shared playlist. onServiceConnected may replace it with the service's own instance, so the
	 * adapter and the service then change one object.
	 */
	private Playlist playlist;
	
	private CacheListeners infoLoader;
	
	/**
	 * View references that are looked up lazily. onStop sets seekBar and trackTitleView to null,
	 * and playTrack sets trackTitleView to null, so that the next use finds the views again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	
	private TextView trackTitleView;
	
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;
	
	/**
	 * Player type read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * ARGB white at alpha 0xdf, replaced by applyToolbarColor with theme or swatch colours.
	 */
	private int textColor = 0xdfffffff;
	
	private int activeColor = 0xdfffffff;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceStartRequested covers the time
	 * between bindService and that callback. onStop unbinds if either is set, and onStart binds
	 * only when both are false.
	 */
	private boolean serviceBound = false;
	
	private boolean serviceStartRequested = false;
	
	/**
	 * Feature switches. They control which context-menu entries appear and whether the matching
	 * handlers act. Ringtone, notification and alarm sounds are off, and both share paths are on.
	 */
	private boolean ringtoneEnabled =
		false;

	private boolean notificationSoundEnabled = false;

	private boolean alarmSoundEnabled = false;

	private boolean shareContextEnabled = true;

	private boolean shareMenuEnabled = true;
	
	// Activity category
	private static final String CATEGORY = "Radio";
	
	/**
	 * Lower-cases the category and adds a suffix, giving "radio_event". toLowerCase uses the
	 * default locale.
	 */
	private static String getEventName() {
		return CATEGORY.toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
			R.string.Radio13321_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return CATEGORY;
	}
	
	@Override
	protected void setContentView() {
		setContentView(
			R.layout.audio_main);
	}
	
	/**
	 * Phase of the blinker: it decides whether the next tick shows or hides the time.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Created with the activity on the main thread. Posting to it moves dialog work out of
	 * onPrepareDialog and out of task callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Repeats once a second while the service is playing, reposting itself through the view it
	 * last updated. A position of -1 means no position, so the text shows 0:00. Once playback
	 * stops, the chain ends because nothing is reposted.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000L);
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(this, 1000L);
			}
		}
	};
	
	// Toggles the elapsed time display while playback is paused.
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time on one call and hides it on the next, so a paused position
			// appears to blink.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ?
					View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Builds the share or title text from an item. Title, album, artist and year are joined, for
	 * example title "Song", artist "Band" and no album or year give "Song (Band)". Items that
	 * showsUrl add a space and the url. With no title, the url alone is used. An empty result
	 * stays empty and is not wrapped by the listening_to format.
	 */
	private String formatTrackTitle(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String baseTitle = audioItem.title;
			if (baseTitle != null && baseTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String temp = baseTitle + " (";
					if (hasAlbum) {
						temp += album;
						if (hasArtist)
							temp += ", " + artist;
						if (hasYear)
							temp += ", " + year;
					} else {
						if (hasArtist) {
							temp += artist;
							if (hasYear)
								temp += ", " + year;
						} else {
							if (hasYear)
								temp += year;
						}
					}
					temp += ")";
					baseTitle = temp;
				}
				title = baseTitle;
				if (audioItem.showsUrl()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.url;
				}
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					title = audioItem.url;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
	
	/**
	 * The playlist cursor moves before the item is read, so the list shows the chosen row even if
	 * nothing is played. Playback needs both an adapter item and a bound service. Autoplay is
	 * turned off, and the index travels in the TRACK_INDEX extra of the play intent.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter2 != null ? (AudioItem) adapter2.getItem(trackIndex) : null;
		if (item == null || audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent =
			new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Setting the title view to null makes updateNowPlaying look it up again and write the
		// service's now-playing text.
		trackTitleView = null;
		if (!serviceBound) {
			serviceStartRequested = true;
			// Flag 1 is Context.BIND_AUTO_CREATE. The connection callback then brings the screen
			// up to date, because the service is not bound yet.
			bindService(intent, audioConnection, 1);
		} else {
			// Don't wait for state change event.
			updateNowPlaying();
		}
	}
	
	/**
	 * statusText is stored before the view check, so the text is saved and restored even if the
	 * layout has no title view yet.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}
	
	private void setTimeText(String s) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}
	
	/**
	 * The pause button is shown only when playing is true and the service plays this screen's
	 * playlist. Play and pause are always opposite: one is VISIBLE and the other GONE.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Acts only for this screen's playlist. The title is rewritten only after trackTitleView was
	 * set to null. Any pending progressUpdater is removed before a new one is posted, so only one
	 * once-a-second chain runs.
	 */
	private void updateNowPlaying() {
		if (audioService == null || !isServicePlayingPlaylist())
			return;
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ?
				TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * A null url counts as not new. Any other url is new unless it equals lastBadTrackHtml.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null && !uri.equals(lastBadTrackHtml);
	}
	
	/**
	 * False without a bound cache service or for a null or empty name. Otherwise the file at the
	 * service's cache path for that name must exist.
	 */
	private boolean isCacheFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachePath(path)).exists();
	}
	
	/**
	 * Fills the dialog fields for a live stream. When metadata is present, the stream's song title
	 * follows the item title after a blank line. The shoutcast text has five lines: online or
	 * offline status, current and unique listeners, peak, maximum and bitrate. Streams give no
	 * artist, album or year, so those fields are cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// Comparison by reference: only the StreamMetadata.empty() instance itself counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + separator + separator + metadata.getSongTitle()
				: item.title;
			shoutcast = new StringBuilder()
				.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending fetch, then does the dialog switch on the handler: progress dialog 3 is
	 * removed and info dialog 2 is shown. The analytics label records whether the url matched
	 * lastBadTrackHtml.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackDiagnostic("Radio", "Show Track Info",
						isNewTrackInfo(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	// Carries the service's current track position over to a newly loaded playlist.
	private void reconcilePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens, and the service keeps what it has.
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// When the service holds this very object, there is no index to carry over. For a
			// different object with another identity the method returns early and the service
			// keeps its playlist. Otherwise the service's index is kept if it still points at the
			// current item. If not, the current item is searched for by item, then by url.
			if (!servicePlaylist.equals(this.playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1
					|| !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUrl(currentItem.url);
					} else {
						index = -1;
					}
				}
				// Example: the service plays an item that the reloaded playlist holds at index 2,
				// so index 2 becomes current there. An index of -1 fails isValidIndex and leaves
				// the new playlist's index alone.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The player state is copied whenever the service has a playlist, so a save records
			// the live state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
	
	/**
	 * Sends each transport button to the service as an intent. Play uses the current index, or 0
	 * with no playlist, and player type 3. Previous and next go to the service only when it plays
	 * this playlist. Otherwise they only move the local cursor and redraw the list.
	 */
	@Override public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(CATEGORY,
					"Play", "Radio13321");
			}
			return;
		}
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				Intent intent =
					new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
				if (adapter2 != null)
					adapter2.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent intent =
					new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
				if (adapter2 != null)
					adapter2.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode that
		// getShuffleMode returns.
		if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
			return;
		}
		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
		// it starts from OFF, so the first tap selects ONE_TRACK.
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.playlist != null
				? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			if (repeatMode == Playlist.RepeatMode.OFF) {
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
			} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
				String message = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
			} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
				String message = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, message);
			}
			return;
		}
	}
	
	/**
	 * Negative positions are ignored. Others start that row through playTrack and are counted as a
	 * Play event.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(CATEGORY,
			"Play", "Radio13321");
	}

	/**
	 * The group ids added here are the cases in onContextItemSelected, and the item id carries the
	 * row position. Invalid positions add nothing. The ringtone entry also requires a
	 * telephony-capable device.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist == null)
			return;
		if (!this.playlist.isValidIndex(position))
			return;
		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled
			&& hasTelephony()) {
			menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Sets up the controls and the list, then restores saved state. It then picks a playlist
	 * source. If the manager is idle and the playlist is expandable, a load is requested. If the
	 * manager is idle and the playlist is not expandable, it is built directly from resource
	 * arrays. If the manager is busy, only the spinner is shown, and its broadcast will deliver
	 * the playlist.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		int titleId = R.string.Radio13321_activity_title;
		setToolbarTitle(titleId);
		ViewStub stub =
			(ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// The controls layout is inflated into the stub. A null result hides the stub.
			View view2 = stub.inflate();
			if (view2 == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton =
				(ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton =
				(ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1)
			themeColor = ColorNames.getDefault(this);
		boolean restoringTrackInfo;
		// The same keys are written in onSaveInstanceState. A pending info item counts as
		// restoring track info even when the dialog flag was false.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadTrackHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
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
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
		// not start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayOnLoad = false;
		if (!Radio13321_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio13321_track_types,
				R.array.Radio13321_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The load age is 86400000 ms, which is one day. A screen restoring the info
				// dialog asks for age 0 instead.
				long age = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(age);
			} else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.folder = "Radio13321/radio_playlist_151528_130378_13321";
				Playlist.PlaylistExpander withResources =
					expander.withResources(this,
						R.array.Radio13321_track_files,
						R.array.Radio13321_track_titles,
						R.array.Radio13321_track_descriptions,
						R.array.Radio13321_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				this.playlist = withResources.build();
				updateRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio13321_track_types,
					R.array.Radio13321_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio13321_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
		// screen.
		setVolumeControlStream(3);
		LinearLayout layout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
		// "window" is Context.WINDOW_SERVICE. The rotation is kept in lastRotation.
		Display display =
			((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarColor take its colours from the toolbar theme until a
		// swatch arrives.
		applyToolbarColor(-1);
	}
	
	/**
	 * -1 means no background swatch, so only the text colours are applied. Otherwise the controls
	 * strip takes the swatch background as well.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			View musicControls =
				findViewById(R.id.music_controls);
			if (musicControls != null) {
				LinearLayout controlsLayout =
					(LinearLayout) musicControls;
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Dialog 2 shows track info, and both its OK and cancel paths clear showingTrackInfo so that
	 * rotation does not reopen it. Dialog 3 is an indeterminate progress dialog. Cancelling it
	 * cancels the running fetch and drops dialog 3 so that it is rebuilt fresh next time.
	 */
	@Override protected Dialog onCreateDialog(int which) {
		if (which == 2) {
			trackInfoView =
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(
						DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
		}
		if (which == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Radio13321.this.pendingTask != null) {
						Radio13321.this.pendingTask.cancel(true);
						Radio13321.this.pendingTask = null;
						Radio13321.this.pendingItem = null;
						Radio13321.this.removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(which);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper
			.loadAd(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The running info fetch is cancelled, and the service reference is dropped before the base
	 * class tears down.
	 */
	@Override protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * The group id selects the action and the item id is the row position. An id of -1 goes to the
	 * base class. Ringtone-type actions first need permission to write system settings, and only
	 * then storage permission. Actions that only read the playlist quietly do nothing when it or
	 * the item is missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);
		case 14:
		case 15: // PLAY_SONG_HERE
			this.playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(CATEGORY,
				"Play", "Radio13321");
			break;
		case 1: // SET_AS_RINGTONE
			if (ringtoneEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, position);
				} else {
					requestRingtonePermission(1, position);
				}
			}
			break;
		case 2: // SET_AS_NOTIFICATION_SOUND
			if (notificationSoundEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, position);
				} else {
					requestRingtonePermission(2, position);
				}
			}
			break;
		case 3: // SET_AS_ALARM_SOUND
			if (alarmSoundEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, position);
				} else {
					requestRingtonePermission(3, position);
				}
			}
			break;
		// Share sends plain text from formatTrackTitle. An item that yields no text falls back to
		// the theme colour's name.
		case 4: // SHARE
			if (shareContextEnabled) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						String title = formatTrackTitle(audioItem);
						if (title.length() == 0) {
							title = this.getString(R.string.listening_to,
								ColorNames.getName(this, this.themeColor));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// The item is stored first. showDialog(3) then brings the progress dialog up, and
		// onPrepareDialog starts the fetch.
		case 6: // INFO
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Builds a PendingIntent that plays this row after its download finishes. It carries the
		// index, the player type, the playlist id, the manager prefix, the title, and a second
		// PendingIntent that reloads the saved playlist. Each PendingIntent takes its own
		// RequestCodes.next() code. The download goes through the bound cache service, or through
		// a DOWNLOAD intent when none is bound.
		case 11: // REQUEST_PLAY_DOWNLOAD
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
					&& !audioItem.type.isLiveStream()) {
					int reqCode = RequestCodes.next();
					Playlist section = this.playlist;
					String title = audioItem.title;
					Intent extras =
						new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
							null, this, AudioService.class);
					extras.putExtra(
						"com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
						position);
					extras.putExtra(
						"com.mivorio.dev130378.app151528.extra.PLAYER_TYPE",
						3);
					if (section != null)
						extras.putExtra(
							"com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
							section.id);
					extras.putExtra(
						"com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
						Radio13321_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						extras.putExtra(
							"com.mivorio.dev130378.app151528.extra.TITLE",
							title);
					}
					Intent loadIntent =
						Radio13321_PlaylistManager.createLoadIntent(this,
							"Radio13321_playlist.json");
					extras.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this,
							RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent =
						PendingIntent.getService(this, reqCode, extras, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url,
								false, true, pendingIntent);
						} else {
							intent = new Intent(
								"com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.mivorio.dev130378.app151528.extra.FROM_URI",
								audioItem.url);
							intent.putExtra(
								"com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							intent.putExtra(
								"com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT",
								pendingIntent);
							this.startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(CATEGORY,
							"Play", "Radio13321");
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Downloads without autoplay, either through the bound cache service or through a DOWNLOAD
		// intent with AUTOPLAY false.
		case 12: // REQUEST_SONG_DOWNLOAD
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
					&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.url);
					} else {
						intent = new Intent(
							"com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.mivorio.dev130378.app151528.extra.FROM_URI",
							audioItem.url);
						intent.putExtra(
							"com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
			}
			break;
		case 13: // CANCEL_DOWNLOAD
			if (this.playlist != null
				&& this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		// Pause and stop act only on the row the service is currently playing from this playlist.
		// Autoplay is turned off first.
		case 16: // PAUSE
			if (this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist())
				&& this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				Intent temp = new Intent(this.audioService.getPauseAction(),
					null, this, this.audioService.getClass());
				this.startService(temp);
			}
			break;
		case 17: // STOP
			if (this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist())
				&& this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				Intent temp = new Intent(this.audioService.getStopAction(),
					null, this, this.audioService.getClass());
				this.startService(temp);
			}
			break;
		// Sets the saved position of the row's url back to 0. For the row the service is on, the
		// service's own position is reset too. The list redraws only if something was reset.
		case 18: // CLEAR
			if (this.audioService != null
				&& this.playlist != null) {
				boolean currentMatch =
					(this.playlist.isSameAs(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(position));
				boolean foundTrack = false;
				if (currentMatch) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.resetPosition();
					if (this.audioCacheService != null) {
						this.audioCacheService
							.setProgress2(this.playlist.getUri(position),
								0);
					}
					foundTrack = true;
				} else {
					if (this.audioCacheService != null) {
						this.audioCacheService
							.setProgress2(this.playlist.getUri(position), 0);
						foundTrack = true;
					}
				}
				if (foundTrack) {
					RecyclerView.Adapter adapter =
						this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached file, either through the bound service or through a DELETE intent.
		case 19: { // DELETE_DOWNLOAD
			if (this.playlist != null) {
				AudioItem audioItem =
					this.playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.url);
					} else {
						Intent extras = new Intent(
							"com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						extras.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
							audioItem.url);
						startService(extras);
					}
				}
			}
			break; }
		}
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.hasTheme(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS. The refresh item is kept only for a
	 * manager-backed playlist, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item =
				menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem =
				menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	/**
	 * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE. Playlist loads in the receiver
	 * read this same file.
	 */
	private SharedPreferences getAudioPreferences() {
		return
			getSharedPreferences(
				"com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * A saved mode takes priority. If none is saved, the mode comes from the playlist, then from
	 * the service, and finally defaults to SEQUENTIAL. A stored name that matches no constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode =
			savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * The mode is applied to both the screen's playlist and the service's playlist, which may be
	 * different objects. It is then committed synchronously so that the next load reads it.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playerStatePlaylist = null;
		if (this.audioService != null)
			playerStatePlaylist =
				this.audioService.getPlaylist();
		if (playerStatePlaylist != null)
			playerStatePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service is told first through setRepeatMode, then the local playlist is changed and the
	 * mode saved. A null or empty message shows no toast.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}
	
	/**
	 * Shuffle items leave retVal false, so the base class also sees them. Repeat items are handled
	 * here only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId()) {
		default:
			break;
		case R.id.refresh:
			savePlaybackState();
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(CATEGORY,
				"Refresh", "Radio13321");
			Analytics.trackDiagnostic(CATEGORY,
				"Refresh", null);
			retVal = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			retVal = true;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode =
				Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode =
				Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				repeatMode =
					Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode =
					Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode =
					Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			retVal = true;
			break;
		// The text comes from the service's now-playing text when it has a track, skipping the
		// no_track placeholder. Otherwise it comes from the playlist's current item, and as a last
		// resort from the theme colour's name.
		case R.id.share: {
			String title = "";
			if (audioService != null
				&& audioService.hasTrack()) {
				String temp = audioService.getNowPlayingText();
				if (temp != null && temp.length() > 0
					&& (!temp.equals(getString(R.string.no_track))))
					title = getString(R.string.listening_to, temp);
				AudioItem audioItem =
					audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.url;
				}
			} else if (this.playlist != null
				&& this.playlist.getCurrentIndex() != -1) {
				title = formatTrackTitle(playlist.getCurrentItem());
			}
			if (title.length() == 0)
				title =
					this.getString(R.string.listening_to,
						ColorNames.getName(this, themeColor));
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			retVal = true;
			break;
		}
		}
		if (retVal)
			return true;
		retVal = super.onOptionsItemSelected(item);
		if (retVal)
			return true;
		return false;
	}
	
	/**
	 * The list scroll position and the playback index are saved each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}
	
	/**
	 * For dialog 2, each optional section shows only when its text is non-empty, and the saved
	 * scroll is applied in a post after layout. For dialog 3, the fetch starts here: a stream task
	 * for live streams, an asset metadata loader for bundled files, or a remote task otherwise.
	 */
	@Override protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		if (which == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View headerView =
					trackInfoView.findViewById(R.id.artist_heading);
				View lineView =
					trackInfoView.findViewById(R.id.artist_line);
				textView =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView =
					trackInfoView.findViewById(R.id.album_heading);
				lineView =
					trackInfoView.findViewById(R.id.album_line);
				textView =
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView =
					trackInfoView.findViewById(R.id.year_heading);
				lineView =
					trackInfoView.findViewById(R.id.year_line);
				textView =
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView =
					trackInfoView.findViewById(R.id.description_heading);
				lineView =
					trackInfoView.findViewById(R.id.description_line);
				textView =
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				return;
			}
			return;
		}
		if (which != 3)
			return;
		final AudioItem item = pendingItem;
		// Without an item the dialog cannot be filled. The removal and toast are posted, not run
		// here inside dialog preparation.
		if (item == null) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio13321.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				});
			}
			Analytics.trackDiagnostic("Radio",
				"Show Track Info", "Error (AudioItem null)");
			return;
		}
		if (item.type.isLiveStream()) {
			// A url equal to lastBadTrackHtml skips the network and shows the dialog with empty
			// stream metadata.
			if (isNewTrackInfo(item.url)) {
				pendingItem = item;
				StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
				pendingTask = streamTask;
				streamTask.execute(new String[] { item.url });
			} else {
				showTrackInfo(item, StreamMetadata.empty());
			}
			return;
		}
		pendingItem = item;
		TrackInfoMetadataListener infoListener = new TrackInfoMetadataListener(this, item);
		// An asset is read through its file descriptor, and the playlist folder is prefixed when
		// set. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". Before the playlist has
		// loaded, the page's own folder is used.
		if (item.isAsset()) {
			MetadataLoader loader = new MetadataLoader(infoListener);
			pendingTask = loader;
			try {
				String uri = item.url;
				String folder = playlist != null ? playlist.folder : "Radio13321/radio_playlist_151528_130378_13321";
				if (folder != null && !"".equals(folder)) {
					uri = folder + "/" + uri;
				}
				loader.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
			}
			catch (IOException ioe) {
				// If the asset cannot be opened, the pending state is cleared and the progress
				// dialog is replaced with an error toast.
				ioe.printStackTrace();
				pendingTask = null;
				pendingItem = null;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(
								Radio13321.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} else {
			RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
			pendingTask = remoteTask;
			remoteTask.execute(new String[] { item.url });
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the ringtone type given to requestPermissions. A grant result of 0 is
	 * PERMISSION_GRANTED. Type 3, the alarm, becomes 4 for setAsRingtone. Granted or not, the
	 * pending pair is cleared at the end.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {
		int ringtoneType = -1;
		switch (requestCode) {
		case 3: // SET_AS_ALARM_SOUND_PERMISSION:
			if (grantResults.length > 0
				&& grantResults[0] == 0) {
				ringtoneType = 4;
			} else {
				break;
			}
			setAsRingtone(pendingTrackIndex, ringtoneType);
			break;
		case 2: // SET_AS_NOTIFICATION_SOUND_PERMISSION:
			if (grantResults.length > 0
				&& grantResults[0] == 0) {
				ringtoneType = 2;
			} else {
				break;
			}
			setAsRingtone(pendingTrackIndex, ringtoneType);
			break;
		case 1: // SET_AS_RINGTONE_PERMISSION:
			if (grantResults.length > 0
				&& grantResults[0] == 0) {
				ringtoneType = 1;
			} else {
				break;
			}
			setAsRingtone(pendingTrackIndex, ringtoneType);
			break;
		default:
			super.onRequestPermissionsResult(
				requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * On return from the system write-settings screen, a pending ringtone goes on to the
	 * storage-permission step if access was granted. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1
					&& pendingTrackIndex != -1) {
					requestRingtonePermission(
						pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * On returning to a manager-backed screen, an EXPANDED status triggers a fresh expansion and a
	 * SAVED status triggers a reload with a one-day age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status =
				Radio13321_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the same keys that onCreate reads. The scroll is read from the live dialog only while
	 * it is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
			&& trackInfoView != null) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the service with a START intent for player type 3 unless a bind is already made or
	 * pending. Each of the three receivers is registered only if it is not already registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev130378.app151528.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
				"com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
		}
		updateNowPlaying();
	}
	
	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding. The cache
	 * task is cancelled, the service unbound and all receivers removed. Cached views are cleared
	 * so onStart and the receivers look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable
			&& !Radio13321_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		// onServiceConnected starts the blinker again after the next bind if still paused.
		if ((blinker != null)
			&& (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Publishes a resource-free playlist shell to the manager with the current shuffle mode, then
	 * asks the manager to expand it from the resource arrays and to save the result to the JSON
	 * file. The PLAYLIST_EXPANDED broadcast delivers the outcome.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio13321_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.folder = "Radio13321/radio_playlist_151528_130378_13321";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio13321_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio13321_track_files);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio13321_track_titles);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio13321_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio13321_track_types);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
			"Radio13321_playlist.json");
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * The adapter is created once and then only given the current playlist, and the saved list
	 * position is restored. A requested autoplay runs only if the service is stopped, or paused on
	 * another playlist. AutoPlayTrack takes priority and is cleared after its check.
	 */
	private void updateRecyclerAdapter() {
		if (recyclerView == null)
			return;
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this,
				this, playlist,
				R.layout.audio_list_row_radio13321);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist == null || audioService == null)
			return;
		if (autoPlayTrack >= 0) {
			boolean matches =
				playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !matches)) {
				playTrack(autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else if (autoPlayOnLoad) {
			boolean matches =
				playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !matches)) {
				playTrack(0);
			}
		} else {
			return;
		}
		this.autoPlayOnLoad = false;
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist. The age limit goes in MAX_AGE_MILLISECS,
	 * and the result arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent =
			new Intent(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.action.LOAD",
				null, this, Radio13321_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
			"Radio13321_playlist.json");
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The manager's current playlist is set before the service starts, so the save writes the
	 * object this screen holds.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent(
				"com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.action.SAVE",
				null, this, Radio13321_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
			"Radio13321_playlist.json");
		Radio13321_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * The first fully visible row is stored, with -1 becoming 0. The player state and index are
	 * stored only when a playlist exists. updateRecyclerAdapter reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int listIndex =
			layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	private boolean isServicePlayingPlaylist() {
		return audioService == null ? false :
			(playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE. A
	 * missing manager also counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	
	/**
	 * Expands the refresh item's action view when the item exists. Otherwise the request is
	 * remembered so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshProgressActive = pending;
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}
	
	/**
	 * Stores the pending pair, then asks for storage permission with the ringtone type as request
	 * code. A rationale dialog is shown first when Android asks for one. With permission already
	 * held, the sound is set at once, with type 3 mapped to 4.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message =
					getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(
							DialogInterface dialog, int which) {
							// which -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Any answer
							// other than positive drops the pending request.
							switch (which) {
							case -1:
								ActivityCompat.requestPermissions(Radio13321.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case -2:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					ringtoneType);
			}
		} else {
			switch (ringtoneType) {
			case 1: // SET_AS_RINGTONE:
				setAsRingtone(trackIndex, 1);
				break;
			case 2: // SET_AS_NOTIFICATION_SOUND:
				setAsRingtone(trackIndex, 2);
				break;
			case 3: // SET_AS_ALARM_SOUND:
				setAsRingtone(trackIndex, 4);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Row to start automatically, taken from the AutoPlayTrack intent extra. -1 means none.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Opens the system screen that grants this package permission to write settings. The answer
	 * comes back through onActivityResult with request code 50, and the pending pair waits for it.
	 */
	private void requestWriteSettingsPermission(
		int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(
					DialogInterface dialog, int which) {
					switch (which) {
					case -1:
						Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse(
							"package:com.mivorio.dev130378.app151528");
						intent.setData(uri);
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case -2:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by which. Back or an
	 * outside tap reaches the cancel listener.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Accepts the setAsRingtone codes 1, 2 and 4, not the menu code 3. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case 1: // SET_AS_RINGTONE:
			resId = R.string.ringtone;
			break;
		case 2: // SET_AS_NOTIFICATION_SOUND:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}
	
	/**
	 * Checks in order that external storage is mounted ("mounted" is Environment.MEDIA_MOUNTED),
	 * that a playlist exists, that the index is valid, and that the item is not a live stream. It
	 * also refuses a phone ringtone on a device without telephony. Only then does it hand the
	 * item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (!"mounted".equals(storageState)) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(
				this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			return;
		}
		AudioItem audioItem = null;
		if (this.playlist.isValidIndex(trackIndex)) {
			audioItem = this.playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony()
			&& ringtoneType == 1) {
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM",
			audioItem);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER",
			this.playlist.folder);
		intent.putExtra(
			"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE",
			ringtoneType);
		startService(intent);
	}
	
	/**
	 * With -1 the text colour comes from the toolbar theme when one is set. Otherwise the swatch
	 * colour is used. The active colour is derived from that theme when present, and the play,
	 * pause and stop icons and both texts are tinted.
	 */
	private void applyToolbarColor(int swatchColor) {
		// If no Material Design swatch, fall back to using theme.
		if (swatchColor == -1) {
			int toolbarThemeId =
				ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context context =
					ThemeUtils.createThemedContext(this, toolbarThemeId);
				swatchColor = ThemeUtils.getTextColor(context);
				textColor = swatchColor;
			}
		} else {
			textColor = swatchColor;
		}
		activeColor = textColor;
		int toolbarThemeId =
			ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context context =
				ThemeUtils.createThemedContext(this, toolbarThemeId);
			activeColor = ThemeUtils.getActiveColor(context, textColor);
		}
		ImageView playIcon =
			(ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}
		playIcon =
			(ImageView) findViewById(R.id.pause);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView =
			(TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView =
			(TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		playIcon =
			(ImageView) findViewById(R.id.stop);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		// Takes the service from the binder and refreshes the display, restarting the blinker if
		// playback is paused. If the service's playlist is non-empty and matches, the screen
		// adopts that object; if the service has none, it receives the screen's playlist. Pending
		// autoplay runs last, with AutoPlayTrack ahead of autoPlayOnLoad.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Radio13321.this.audioService =
				(AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio13321.this.serviceBound = true;
			updateNowPlaying();
			if (audioService != null
				&& isServicePlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playerStatePlaylist =
					audioService.getPlaylist();
				if (playerStatePlaylist != null &&
					playerStatePlaylist.size() != 0) {
					if (playlist.isSameAs(playerStatePlaylist)) {
						playlist = playerStatePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerStatePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					return;
				}
				if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Radio13321.this.serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		// Selects the shared cache file first, then merges this screen's own cache file into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Radio13321.this.audioCacheService =
				(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio13321.this.cacheBound = true;
			Radio13321.this.audioCacheService.selectCache("audio_cache.dat");
			Radio13321.this.audioCacheService.loadAndMerge("Radio13321_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Radio13321.this.cacheBound = false;
			Radio13321.this.infoLoader = null;
		}
	};
	
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	

/**
 * Receives file metadata for the info dialog. It removes the progress dialog, fills the fields
 * with artist, album and year (empty when info is null), clears the fetch state and shows dialog
 * 2.
 */
final class TrackInfoMetadataListener implements MetadataListener
{
	final Radio13321 owner;
	final AudioItem item;

	TrackInfoMetadataListener(Radio13321 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(MediaMetadata info)
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

/**
 * Links a StreamInfoTask to the activity. A result opens the info dialog through showTrackInfo. An
 * error with status -3 or -1 stores the returned html in lastBadTrackHtml.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio13321 owner;
	final AudioItem item;

	TrackInfoResultListener(Radio13321 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(StreamMetadata result)
	{
		this.owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String html, int status)
	{
		if (status == -3
			|| status == -1)
		{
			this.owner.lastBadTrackHtml = html;
		}
	}
}

/**
 * Removes the progress dialog and shows the unable_to_get_track_info toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio13321 owner;

	UnableToGetTrackInfoRunnable(Radio13321 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
