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

// Using IntentService rather than Service means we don't have to explicitly call stopSelf,
// though we still have to call stopSelf to stop the service if we cancel an operation.
public class Radio194646_PlaylistManager extends IntentService {
	// the playlist most recently loaded or expanded by this manager
	private static Playlist currentPlaylist;

	/**
	 * Actions use ACTION_PREFIX; the extra keys below use EXTRA_PREFIX, which is spelled
	 * differently, so callers must build extra keys from EXTRA_PREFIX exactly.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio194646.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
	/**
	 * Name of the preferences file that holds the last status, so other components can read it
	 * through readStatus without binding to the service.
	 */
	private static final String STATUS_PREFERENCE_PREFIX = "com.mivorio.dev130378.app151528.Radio194646.PlaylistManager";
	private static final String STATUS_PREFERENCE_STATUS_KEY = "STATUS";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_LOAD_ASSET = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_URLS = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the default maximum playlist age when a load intent
	 * carries no MAX_AGE_MILLISECS extra.
	 */
	private static final int ONE_DAY_MILLISEC = 86400000;

	/**
	 * Mirrors the persisted status; onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // volatile because onStartCommand may cancel these while onHandleIntent is running;
	// be sure to test for null BEFORE accessing
    volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	// volatile because it is set from onStartCommand so that the current
	// loading or expanding process can be stopped
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Generate an intent that loads the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Tying the action to this class makes it an explicit intent that only this service
		// receives.
		Intent intent = new Intent(ACTION_LOAD_ASSET, null, context, Radio194646_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// a maximum age of 0 disables the age check
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Return the action prefix for any Playlist Manager action or broadcast.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = ctx.getSharedPreferences(STATUS_PREFERENCE_PREFIX, 0);
		if ((settings != null) && settings.contains(STATUS_PREFERENCE_STATUS_KEY)) {
			String statusName = settings.getString(STATUS_PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio194646_PlaylistManager() {
		super("Radio194646_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// allow long-running operations to be cancelled by an activity
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Request that the service stop itself. This results in the service's onDestroy()
				// method being called after the current operation has stopped.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// interrupt any background work, but don't stop the loader while a save is pending
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the load is stopped, the file is missing, reading fails or the file is too
	 * old. Only a FRESH result is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMilliSeconds) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				// get playlist...
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// This is the age of the stored file. For example, a file modified two hours
					// ago gives 7,200,000 ms, which is within the 86,400,000 ms default, so the
					// playlist is FRESH.
					long elapsedTime = startTime - loader.timestamp;
					// A maximum of 0 or less accepts any age. A negative age, meaning the file is
					// dated after startTime, counts as STALE.
					if ((maxCacheAgeMilliSeconds <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxCacheAgeMilliSeconds))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// the stored file is older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * commit() writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// be sure to save any changes to the status in the preferences
		SharedPreferences settings = getSharedPreferences(STATUS_PREFERENCE_PREFIX, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// save the playlist status in preferences so it can be read with readStatus
				editor.putString(STATUS_PREFERENCE_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null or empty filename, like an IOException, ends in ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Reports the current status, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_ASSET.equals(action)) {
				// immediately save the current status as LOADING so that it can be
				// queried before a broadcast has been sent
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// by default the playlist may be at most 24 hours old
				final long maxCacheAgeMilliSeconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_MILLISEC);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxCacheAgeMilliSeconds);
					// Cancellation is checked after loading ends, so a load stopped partway
					// reports CANCELLED_LOADING instead of NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting, so receivers calling getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_URLS.equals(action)) {
				// immediately save the current status as EXPANDING so that it can be
				// queried before a broadcast has been sent
		    	setStatus(PlaylistStatus.EXPANDING);

		    	// Expansion works on whatever playlist was loaded last; if there is none, it ends
		    	// in ERROR_EXPANDING.
		    	Playlist urlsPlaylist = currentPlaylist;
		    	Playlist expandedPlaylist = null;
				String playlistId = null;
		    	if (urlsPlaylist != null) {
					playlistId = urlsPlaylist.id;
		    		// get values from intent
		    		Resources resources = null;
		    		// All four array ids must be supplied; getStringArray throws
		    		// Resources.NotFoundException for an id of 0.
		    		int fileArrayId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
		    		int titleArrayId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
		    		int descriptionArrayId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
		    		int trackTypeArrayId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
		    		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		    		// A null filename still passes this test; savePlaylist then reports
		    		// ERROR_SAVING.
		    		boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

		    		// If this thread was cancelled before it could even start work, skip it.
		    	    if (cancelled) {
		    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	    	broadcastError(null, playlistId);
		    	    	return;
		    	    } else {
		    	    	resources = getResources();
			        	if (urlsPlaylist != null) {
		        	    	if ((urlsPlaylist != null) && (resources != null)) {
		    	        		expander = new Playlist.PlaylistExpander(urlsPlaylist.id, urlsPlaylist.title);
		    	        		if (expander != null) {
		    	        			String[] filenames = resources.getStringArray(fileArrayId);
		    	        			String[] titles = resources.getStringArray(titleArrayId);
		    	        			String[] descriptions = resources.getStringArray(descriptionArrayId);
		    	        			String[] trackTypes = resources.getStringArray(trackTypeArrayId);
		    	        			expander.author = urlsPlaylist.author;
		    	        			expander.description = urlsPlaylist.description;
		    	        			expander.genre = urlsPlaylist.genre;
		    	        			expander.imageUrl = urlsPlaylist.imageUrl;
				            		expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
		    	        		}
		    	        	}
			        	}
		    	    }
	    			if ((expander != null) && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(urlsPlaylist);

	    				if (expandedPlaylist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the loaded one before the broadcast,
	    					// so receivers see the expanded version.
	    					currentPlaylist = expandedPlaylist;
	    					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);

	    					broadcaster.sendBroadcast(broadcastIntent);
	    				}
	    				
	    				if (saveAfterExpanding) {
	    					savePlaylist(expandedPlaylist, filename);
	    				}
	    			} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	    			}
		    	} else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		    	}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// immediately save the current status as SAVING so that it can be
				// queried before a broadcast has been sent
		    	setStatus(PlaylistStatus.SAVING);
		    	// Saves the playlist loaded or expanded last; if there is none, it ends in
		    	// ERROR_SAVING.
		    	Playlist playlist = currentPlaylist;
	    		final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		    	savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
