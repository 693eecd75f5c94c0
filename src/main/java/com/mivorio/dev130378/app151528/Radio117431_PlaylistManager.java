/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step is also recorded as a
 * PlaylistStatus in SharedPreferences, so the static is… helpers can read progress from other
 * components. A load stores its result in the static currentPlaylist, and expand and save take
 * their input from it, so those two actions need an earlier successful load. Cancel requests skip
 * the queue: onStartCommand flags the running loader or expander from the main thread.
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

public class Radio117431_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate and used by every broadcast, so no request can run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * One preferences file holds the persisted status, written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * only a cancel request sets it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value, copied into the EXTRA_STATUS of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current job is kept in a field so onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance; it holds the last successfully loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	// Actions ...
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.CANCEL";

	// Extras ...
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";

	// Intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.ERROR";

	public Radio117431_PlaylistManager() {
		super("Radio117431_PlaylistManager");
	}

	/**
	 * Appends a "." to the name, so the result differs from the file name getStatus and setStatus
	 * open.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	public static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept data of any age, whereas an intent without this
	 * extra is checked against 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio117431_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Returns null when the loader is cancelled or failed; a cancel leaves the status unchanged and
	 * a failure sets ERROR_LOADING.
	 * updateTime is taken before the load. With a 24 h max age, data saved 1 h earlier gives
	 * dataAge 3600000 and counts as FRESH. A timestamp in the future gives a negative age and
	 * counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Stored before load so a cancel arriving mid-load can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long updateTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = updateTime - loader.timestamp;
					// A max age of 0 or less turns the age check off entirely.
					if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears only about fresh loads, not stale or failed ones.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						// presented playlist data is too old
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one because FileNotFoundException is
				// its subclass, and it maps to NOT_FOUND instead of ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Invalid input is rejected with ERROR_SAVING before anything is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			// try to save the new playlist.
			setStatus(PlaylistStatus.SAVING);

			boolean err = false;
			// The playlist is wrapped in a loader, which does the writing; while status is SAVING,
			// onDestroy leaves it uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// broadcast success
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
					err = true;
				}
			}

			if (err) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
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

		// A save in progress is allowed to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a job still
	 * inside onHandleIntent. The cancel intent is still passed to super and later hits the empty
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, data older than 86400000 ms (24 h) is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins even if a playlist came back; an expander left cancelled
					// from an earlier expand in this instance also makes the load report
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						Intent it = null;
						if (playlist != null) {

							// broadcast success
							it = new Intent();
							it.setAction(BROADCAST_PLAYLIST_LOADED);
							it.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							Radio117431_PlaylistManager.currentPlaylist = playlist;
							it.putExtra(EXTRA_FILENAME, filename);
							it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(it);
						}

					} else {

						// broadcast that no playlist was loaded
						Intent it = new Intent();
						it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						it.addCategory(Intent.CATEGORY_DEFAULT);

						// Here status is STALE, NOT_FOUND or ERROR_LOADING, since a cancelled
						// loader was handled above.
						it.putExtra(EXTRA_STATUS, status.name());
						it.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(it);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Radio117431_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {

					// Taken before expansion so both error broadcasts below can name the playlist.
					String fakeId = playlist.id;
					// All four ids default to 0, so the caller must supply every one for
					// getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Resources res = null;
					Playlist newPlaylist = null;

					// A cancel received before this point stops the expand before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && (res = getResources()) != null) {

						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {

							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;

							// The four arrays are passed side by side to the expander, and build
							// produces a new playlist object.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fakeId);

					} else if (newPlaylist != null) {
						Intent it = null;
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							// broadcast success
							it = new Intent();
							it.setAction(BROADCAST_PLAYLIST_EXPANDED);
							it.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting so receivers read the expanded
							// playlist.
							Radio117431_PlaylistManager.currentPlaylist = newPlaylist;
							it.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(it);
						}

						// Saving runs synchronously on the same worker thread, so status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fakeId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				// If no playlist was loaded, currentPlaylist is null and savePlaylist answers with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Radio117431_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * The status extra is the current field value, so callers set the error status first; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the broadcast that
	 * follows it is sent.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {

		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

}
