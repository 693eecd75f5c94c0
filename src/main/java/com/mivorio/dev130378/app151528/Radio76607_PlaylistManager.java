/*
 * Loads, expands and saves a playlist on an IntentService worker thread. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in a private SharedPreferences file, so other
 * components can poll it through the static read helpers. onHandleIntent dispatches each request
 * by action: load and save go through a PlaylistLoader, and expansion builds a new Playlist with a
 * PlaylistExpander from string-array resources. The resulting playlist is held in a static field
 * shared with callers, and each outcome is sent as a local broadcast carrying filename, playlist
 * id or status extras. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks around loading and expansion.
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

public class Radio76607_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file whose only entry is STATUS_KEY; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app151528.Radio76607.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio76607.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app151528.Radio76607.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Sent when a load finishes without a playlist; its EXTRA_STATUS says why.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request in onStartCommand and never reset here, so every later load or
	 * expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load or save and kept in a field so onDestroy and onStartCommand can mark
	 * the loader in use as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE both work on whatever playlist
	 * is stored here.
	 */
	private static Playlist currentPlaylist;

	public Radio76607_PlaylistManager() {
		super("Radio76607_PlaylistManager");
	}

	/**
	 * Without the max-age extra, onHandleIntent falls back to a one-day limit of 86,400,000 ms.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio76607_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * EXTRA_STATUS holds the name of the status set just before this call, so receivers learn the
	 * kind of failure; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent output = new Intent();
		output.setAction(BROADCAST_ERROR);
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			output.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			output.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(output);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any context
	 * even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME, 0);
		if (settings != null && settings.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
	 * cancelled load leaves the status LOADING; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before load so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with maxAge 86,400,000 ms, a timestamp 90,000,000 ms old gives
					// STALE; a timestamp in the future gives a negative age, which is also STALE
					// unless maxAge is zero or less.
					long ageOfPlaylist = now - playlistStore.timestamp;
					if ((maxAge <= 0)
							|| ((ageOfPlaylist >= 0) && (ageOfPlaylist <= maxAge))) {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null or empty filename, or no playlist, fails with ERROR_SAVING before any loader is
		// created.
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, playlistFilename);
					// SAVED is set, and the saved broadcast sent, only once save returns without
					// an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent output = new Intent();
					output.setAction(BROADCAST_PLAYLIST_SAVED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					output.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(output);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first, then the value is persisted with commit, which writes
	 * synchronously, so readStatus elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(
				PREFERENCES_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this service are delivered only within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled on destroy, but while the status is SAVING
		// the loader is left untouched.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String playlistId;
			final String filename;
			final long maxPlaylistAgeInMillis;
			final Playlist expandedPlaylist;
			final Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the extras are read so pollers see the request at
				// once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxPlaylistAgeInMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxPlaylistAgeInMillis);
					// Checked after loadPlaylist returns, so a CANCEL that arrived during the load
					// overrides whatever status it set, even FRESH.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						if (playlist == null) {
							Intent output = new Intent();
							output.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							output.addCategory(Intent.CATEGORY_DEFAULT);
							output.putExtra(EXTRA_STATUS, status.name());
							output.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(output);
						} else {
							if (playlist != null) {
								Intent output = new Intent();
								output.setAction(BROADCAST_PLAYLIST_LOADED);
								output.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a fresh load; a stale,
								// missing or failed load leaves the previous one in place.
								setCurrentPlaylist(playlist);
								output.putExtra(EXTRA_FILENAME, filename);
								output.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(output);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist; with none loaded it fails with
				// an error broadcast carrying neither filename nor id.
				playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Absent resource-id extras default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int progressListResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					Resources resources = null;
					String filenameToSaveTo;
					boolean saveAfterExpanding;

					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filenameToSaveTo = intent
							.getStringExtra(EXTRA_FILENAME);
					// Requires the boolean extra and a filename other than the empty string; a
					// missing (null) filename passes here, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filenameToSaveTo)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL received before this point stops the request before any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist == null
								|| (resources = getResources()) == null) {
							expandedPlaylist = null;
						} else {
							// The expander copies the current playlist's metadata, adds tracks
							// from four string arrays read from resources, and build produces the
							// new playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (playlistExpander == null) {
								expandedPlaylist = null;
							} else {
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								expandedPlaylist = playlistExpander
										.addTracks(resources
												.getStringArray(progressListResId),
												resources
														.getStringArray(titlesResId),
												resources
														.getStringArray(descriptionsResId),
												resources
														.getStringArray(trackTypesResId))
										.build();
							}
						}
					}

					// Cancellation during the build takes precedence over any result it produced.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent output = new Intent();
							output.setAction(BROADCAST_PLAYLIST_EXPANDED);
							output.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, EXPAND and SAVE requests work on the expanded
							// playlist.
							setCurrentPlaylist(expandedPlaylist);
							output.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(output);
						}
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filenameToSaveTo);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
