/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the working playlist in a static field that other components read and set. Every outcome
 * is written through setStatus both to a volatile field and to private SharedPreferences, so the
 * static readStatus helpers can answer from any context without a service instance. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. Cancel intents arrive on
 * the main thread in onStartCommand and reach the worker through the volatile flags and the loader
 * and expander objects.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding or saving a {@link Playlist} on a background thread.
 */
public class Radio13322_PlaylistManager extends IntentService {
	/**
	 * Shared across instances: set by a successful load or expand, read by expand and save, so an
	 * expand needs an earlier load or setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio13322.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Creates an intent for this service that performs a "load playlist" action with the given
	 * file name and no age limit.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the age check in loadPlaylist off; an intent without this extra
		// gets the one-day default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio13322_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist from file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load reports ERROR_LOADING here; onHandleIntent later
				// turns a cancellation into CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading stopped
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long ageMillisecs = currentTime - playlistLoader.timestamp;
				// A timestamp in the future gives a negative age and counts as stale too. Example:
				// limit 86400000 and a file stamped two days back gives 172800000, above the
				// limit, so STALE and null.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					// Too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				 setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing was stored
	 * yet; the stored name goes back through valueOf, so it must be a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/** Sets the (already loaded) current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves a playlist to a file. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a saving loader; onDestroy checks for SAVING status so this
			// one is not cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error lines below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts, so callers set status before broadcasting.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle their
	 * absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Gets the current playlist, whether loaded from file or expanded. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Determines if the playlist is being expanded. */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Determines if the playlist is being loaded or expanded. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Determines if the playlist is being saved or expanded. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio13322_PlaylistManager() {
		super("Radio13322_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Cancels (or at least sets a flag to notify that the task has been cancelled). */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled on destroy, but a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading since the cancel can arrive while load runs; any of the
				// three signs is enough.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// Local file didn't exist or couldn't be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING as set by
					// loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// *** EXPAND ***

				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so a concurrent setCurrentPlaylist cannot change the source
				// mid-expand.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;

				// Resource ids default to 0 when the extras are absent; getStringArray then
				// receives 0.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// A missing filename gives null, which passes the empty-string test; savePlaylist
				// then reports ERROR_SAVING for it.
				final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				// Catches a cancel that arrived before expansion started, so no expander is
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							// The four arrays are passed to addTracks in the order files, titles,
							// descriptions, types.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it.
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.genre = sourcePlaylist.genre;
							playlist = playlistExpander
									.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Cancellation is checked before the result, so a playlist built after a cancel is
				// discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one, before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					// Replace currentPlaylist with the expanded playlist
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving happens only after the EXPANDED broadcast, so receivers see the
					// expansion before the save result.
					if (saveAfterExpanding) {
						savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here - handled in onStartCommand
			}
		}
	}
}
