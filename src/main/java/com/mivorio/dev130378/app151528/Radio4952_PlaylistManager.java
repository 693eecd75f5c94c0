/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting each outcome through local broadcasts. The
 * current playlist lives in a static field shared across service instances. A load sets it, an
 * expand reads it and replaces it with the expanded copy, and a save writes it to a file. Every
 * phase change is also committed to a private preferences file, so other components can query the
 * status through the static helpers without binding. A cancel request is handled in onStartCommand
 * on the main thread, where it flags the running loader or expander and stops the service.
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

public class Radio4952_PlaylistManager extends IntentService {
	/**
	 * Action, extra and broadcast names are built by appending suffixes to these prefixes. The
	 * preferences file name is separate, and the only key written to it is STATUS.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev130378.app151528.Radio4952.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.";

	private static final String PREF_FILENAME =
		"com.mivorio.dev130378.app151528.Radio4952.PlaylistManager";

	//***** Actions

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	//***** Action Extras

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Read as a long. Zero or a negative value turns the age check off in loadPlaylist, and
	 * onHandleIntent uses one day when the extra is missing.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Read only when the filename extra is not the empty string. When it is set, savePlaylist
	 * rejects a null filename with ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	//***** Broadcast Actions

	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static so the last loaded or expanded playlist outlives each service instance and other
	 * classes can reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a cancel request in onStartCommand. It is volatile because the main thread
	 * writes it and the worker thread reads it in onHandleIntent.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile for the same reason as the loader below: onStartCommand and onDestroy reach the
	 * current expander or loader from the main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader storage;

	/**
	 * In-memory copy of the last status set by setStatus. Broadcasts report this value, while
	 * other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio4952_PlaylistManager() {
		super("Radio4952_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored. The stored string must match a
	 * PlaylistStatus constant name, because valueOf throws on any other value.
	 */
	static PlaylistStatus getStatus(ContextWrapper p) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = p.getSharedPreferences(PREF_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper p) {
		return getStatus(p) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper p) {
		PlaylistStatus status = getStatus(p);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper p) {
		PlaylistStatus status = getStatus(p);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the max age to zero, so loadPlaylist skips the age check and loads a playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Radio4952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Every error broadcast carries the current status name so receivers can tell which phase
	 * failed. Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent callbackIntent = new Intent();
		callbackIntent.setAction(BROADCAST_ERROR);
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			callbackIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(callbackIntent);
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. When
	 * the loader is cancelled, no status is set here, so the caller's status stays in place; a
	 * failed loader gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Captured before load runs; the loader's stored timestamp is subtracted from this
				// moment to get the age.
				long t = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = t - storage.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before t,
					// age exceeds the limit and STALE is set. A negative age means the timestamp
					// is later than t, which also counts as stale.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Reached only for a fresh load, before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, fails before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces any earlier one, so a later cancel or
		// onDestroy sees this save.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent callbackIntent = new Intent();
				callbackIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				callbackIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(callbackIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field first, then commits synchronously so getStatus sees the new value before
	 * the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING. A pending or running
		// expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms) when the caller gave no max age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			Playlist p = null;
			if (filename != null && ! "".equals(filename)) {
				p = loadPlaylist(filename, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading because a cancel can arrive from the main thread at any point
			// during the load. Any of the three flags turns the outcome into CANCELLED_LOADING,
			// whatever loadPlaylist returned.
			if (cancelled
					|| (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent callbackIntent = new Intent();
					callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					callbackIntent.putExtra(EXTRA_FILENAME, filename);
					callbackIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(callbackIntent);
				}
			} else {
				// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				Intent callbackIntent = new Intent();
				callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				callbackIntent.putExtra(EXTRA_STATUS, status.name());
				callbackIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(callbackIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			Playlist expanded = null;
			String originalPlaylistId = null;
			if (p != null) {
				originalPlaylistId = p.id;
				// Each resource id defaults to zero when the extra is missing, and getStringArray
				// throws Resources.NotFoundException for an id that names no array, so callers
				// supply all four.
				final int filesId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// A cancelled request stops here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the id and title of the current playlist, and its
						// author, image, description and genre are copied over before the tracks
						// from the four string arrays are added.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							expander.author = p.author;
							expander.imageUrl = p.imageUrl;
							expander.description = p.description;
							expander.genre = p.genre;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after building because a cancel from the main thread can reach the
				// expander while tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (expanded != null) {
						Intent callbackIntent = new Intent();
						callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers that call getCurrentPlaylist see it.
						currentPlaylist = expanded;
						callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(callbackIntent);
					}
					// The save runs on the same worker thread after the EXPANDED broadcast. It
					// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so a load has to succeed
				// first.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current at this moment. savePlaylist sets SAVING again
			// and handles a null playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Handles cancel here on the main thread, so it takes effect without waiting behind requests
	 * already queued for the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service; onDestroy then runs its own cancellation
				// checks.
				stopSelf();
			}
		}
		// Every intent, including the cancel one, still goes on to the IntentService queue.
		// onHandleIntent has no branch for the cancel action, so that intent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
