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
 * The PlaylistManager service loads / expands / saves Playlist objects and persists their status so that it is possible to check the status
 * as necessary.
 * <p/>
 * Results are reported with local broadcasts (loaded, not loaded, expanded, saved, error). Additional information may also be included
 * (e.g. a playlist id on an expansion).
 * <p/>
 * Status is persisted to an app-wide shared preference, so it is possible to check the status instantly from anywhere in the app.
 * <p/>
 * An IntentService is used as work involves IO (loading / saving / expanding). A CANCEL action stops any loading, saving or expanding
 * that is in progress.
 */
public class Radio84298_PlaylistManager extends IntentService {

	/**
	 * Max age 0 turns the age check off, so a cached file of any age is accepted. If the extra
	 * were missing, onHandleIntent would apply DEFAULT_MAX_AGE_MILLISECS (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio84298_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);   //0 = don't check the age
		return intent;
	}

	public static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This stays below the int limit, so the int
	 * multiplication cannot overflow before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  //1 day (0 or less = don't check age)
	private static final String PREFS_LOCATION = "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it outlives each service instance and is what getCurrentPlaylist returns
	 * to callers anywhere in the app.
	 */
	private static Playlist currentPlaylist;;

	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio84298_PlaylistManager() {
		super("Radio84298_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so a file is not cut off halfway. Loading is
		// stopped, and expanding is stopped whatever the status.
		if (status != PlaylistStatus.SAVING) {
			/*
			 * Stop loading / saving if it was in progress
			 */
			if (playlistStore != null  && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			/*
			 * Stop expanding if it was in progress
			 */
			playlistExpander.cancel();
		}
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Process cancel immediately
		 */
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
	 	return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_LOCATION, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String statusString = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
        }
        return result;
	}

	/**
	 * Returns the prefix used on all actions / broadcast actions issued or expected by this manager.
	 */
	public static String getActionPrefix() {
		// This must match the start of every ACTION_ and BROADCAST_ constant. The EXTRA_ keys use
		// a different prefix.
		return "com.mivorio.dev130378.app151528.Radio84298.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio84298_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Get the current playlist.  If a playlist task is running, you should check the status first.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns null when the load is cancelled or has failed, when the file is stale, or when it cannot be read.
	 * The persisted status tells these apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return result;
		}
		try {
			// The time is taken before loading, so the age is measured from when this request
			// started.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}

			// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms ago, the file
			// is stale. A negative age, meaning a timestamp in the future, is also treated as
			// stale.
			long ageMilliSecs = now - playlistStore.timestamp;
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
				//Report stale status, but don't change other playlist state
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			result = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);

		} catch (FileNotFoundException ffe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return result;
	}

	/**
	 * A null or empty filename ends in ERROR_SAVING plus an error broadcast. No file is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;  //Nothing to do
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			/**
			 * Update status and broadcast success
			 */
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Update the status locally and persist it
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_LOCATION, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            editor.putString(PREFERENCE_STATUS, status.name());
	            editor.commit();
            }
        }
    }

	/**
	 * Broadcast error information
	 * @param filename The filename to load / save (can be null)
	 * @param playlistId The playlist id to use (can be null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers call setStatus before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		 * Started with intent (LOAD, EXPAND, SAVE).  May be called with null intent.
		 */
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		Playlist playlist;

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

            playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation is checked whatever the load returned. A cancelled load is reported as
			// CANCELLED_LOADING through BROADCAST_ERROR, never as NOT_LOADED.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				/*
				 * Failed to load - report it with the current status
				 */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}


			/**
			 * Update status and broadcast success
			 */
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is assigned before the broadcast, so receivers calling
			// getCurrentPlaylist already get the new one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}

		else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

			Playlist localPlaylist = currentPlaylist;

			if (localPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, null);
				return;
			}

			String playlistId = localPlaylist.id;
			playlist = null;
			Resources res;
			// All four resource ids default to 0. getStringArray(0) throws
			// Resources.NotFoundException, so the EXPAND intent must supply every id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs both the flag and a non-empty filename. A null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, localPlaylist.id);
				return;
			}

			else {

				res = getResources();
				if (res != null) {

					/*
					 * Expand into a new playlist
					 */
					playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
					if (playlistExpander != null) {

                        String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

						playlistExpander.author = localPlaylist.author;
						playlistExpander.imageUrl = localPlaylist.imageUrl;
                        playlistExpander.description = localPlaylist.description;
						playlistExpander.genre = localPlaylist.genre;

						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}

			if (playlist == null) {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}

			/*
			 * Expanded OK
			 */
	        setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist);

			/*
			 * Update status and broadcast success
			 */
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is replaced before the broadcast, so receivers read the
			// expanded playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}

		else if (ACTION_CANCEL.equals(action)) {
			//Processed in onStartCommand()
		}

	}

	/**
	 * The helpers below read the persisted status, so they work from anywhere without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
