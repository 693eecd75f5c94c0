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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Radio136564_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, so changing it changes every
	 * string that receivers and callers must match.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    // ========= Local Broadcast fields =========
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /** Notifies that a playlist has been loaded successfully */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Notifies that a playlist was not loaded successfully */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Notifies that a playlist has been expanded successfully */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Notifies that the current playlist has been saved to a file */
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Notifies that an error occurred while loading, expanding or saving a playlist */
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    // ========= Local Broadcast fields =========


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Cancels the current loading or expanding */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /**
     * Status is stored here so the static status checks can read it without a running service
     * instance.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev130378.app151528.Radio136564.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Extra keys use a different prefix from the action names. Callers should use these constants
     * rather than rebuild the keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";

    /**
     * The extra key used to specify the playlist file name.
     */
    public static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "FILENAME";

    /**
     * The extra key used to specify the string array resource with the track files.
     */
    public static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The extra key used to specify the string array resource with the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The extra key used to specify the string array resource with the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * The extra key used to specify the string array resource with the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The extra key used to specify whether the expanded playlist is saved to the file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The extra key used to specify the maximum age (in milliseconds) that a playlist can be.
     * If the playlist file is older, it is reported as stale. A value of 0 or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The extra key used to report the current status of this service.
     */
    public static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "STATUS";

    /**
     * The extra key used to specify the id of the current playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "PLAYLIST_ID";


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Both threads reach them for cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;


    private LocalBroadcastManager broadcastManager;

    /**
     * This field is static so the playlist outlives the service instance. An IntentService stops
     * once its queue is empty, and later EXPAND or SAVE requests read it from here.
     */
    private static Playlist loadedPlaylist;

    /**
     * This is set by a cancel request on the main thread and read on the worker. Nothing shown
     * resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * This is the in-memory copy of the persisted status. Broadcasts read it for their status
     * extra, so set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an explicit {@link Intent} that can be used with the {@link Context#startService}
     * method to start this service and load a playlist from the indicated file.
     * The playlist age is not checked.
     *
     * @param context A {@link Context} used to create the {@link Intent}.
     * @param filename The name of the playlist file that will be loaded.
     * @return An Intent that will start this service with the request to load the playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// The action string is the same one as ACTION_LOAD.
    	Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio136564_PlaylistManager.class);

        // Add the playlist file name to extras
    	loadIntent.putExtra(EXTRA_FILENAME, filename);

    	// Zero disables the age check. Without this extra, onHandleIntent falls back to a one-day
    	// maximum age.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio136564_PlaylistManager() {
        super("Radio136564_PlaylistManager");
    }


    /**
     * @param context
     * @return The status of the most recent attempt to load a playlist, or
     * {@link PlaylistStatus#UNKNOWN} if the status is not available.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
			String status = statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, for example after an enum constant is renamed.
			savedStatus = PlaylistStatus.valueOf(status);
		}

		return savedStatus;
	}

    /**
     * @param context
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if the playlist is being loaded OR expanded
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if the playlist is being saved OR expanded
     */
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// LOADING does not count as busy here.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// The loader is stored in the field before reading so a cancel request on the main thread
    	// can reach it mid-read.
    	loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

		    	// A cancelled read returns null without touching the status, so it stays LOADING.
		    	// A failed read sets ERROR_LOADING and returns null. onHandleIntent then reports
		    	// either the cancellation or NOT_LOADED.
		    	if (loader != null && (loader.isCancelled() || loader.hasFailed())) {
		    		if (!loader.isCancelled()) {
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    		return playlist;
		    	}

		    	// Check for stale data (1 day is max age by default)
				long age = now - loader.timestamp;
				// The timestamp is compared with the time taken before reading. Example: with the
				// 86400000 ms limit, a file written 25 hours ago has an age of 90000000 ms and is
				// stale. A negative age, from a timestamp in the future, also counts as stale.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				setStatus(errorStatus);
			}
		}

		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty name reports ERROR_SAVING. The broadcast leaves out the filename extra
    	// when it is null.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);

    	// This replaces the loader field, so a cancel request during a save reaches this writer.
    	// onDestroy skips it while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);

    	if (loader == null) {
    		return;
    	}

    	try {
        	loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// Notify local receivers that the playlist has been saved
			Intent saveIntent = new Intent();

            saveIntent.setAction(ACTION_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Add the playlist file name to extras
    		saveIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(saveIntent);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}

    }

    /**
     * Persists the status to the SharedPreferences of this service.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// local status
		this.status = status;

		// Save the status to the preferences
    	SharedPreferences statusPrefs = this.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				statusEditor.commit();
			}
		}
	}

    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio136564_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * The status extra is whatever was set last, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistTitle) {
		// Notify local receivers that an error has occurred
		Intent errorIntent = new Intent();

        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistTitle != null) {
			// The value passed here is the playlist id and is sent under EXTRA_PLAYLIST_ID.
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be created before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader in the SAVING state is not cancelled, so a write in progress is left to finish when
	 * the service stops.
	 */
	@Override
    public void onDestroy() {
        // Cancel any unfinished loading or expanding
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                	return;
                }

    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Check if an attempt to cancel this thread has been made.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		// The loaded playlist is discarded if any of the three cancel signals was
            		// raised during loading.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
            	} else {
		        	if (playlist != null) {
		    			if (playlist != null) {
		    			    // Notify local receivers that a new playlist has been loaded successfully
							Intent messageIntent = new Intent();

		                    messageIntent.setAction(ACTION_PLAYLIST_LOADED);
		                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		                    // The playlist is stored before the broadcast so receivers calling
		                    // getLoadedPlaylist see the new one.
		                    Radio136564_PlaylistManager.setLoadedPlaylist(playlist);

		                    // Add the playlist file name to extras
		            		messageIntent.putExtra(EXTRA_FILENAME, filename);

		            		// Add the playlist id, e.g. for clients that want to expand the playlist
		            		messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		            		broadcastManager.sendBroadcast(messageIntent);
		    			}
		        	} else {
		    			Intent messageIntent = new Intent();

		                messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		                // Add status
		        		messageIntent.putExtra(EXTRA_STATUS, status.name());

		                // Add the playlist file name to extras
		        		messageIntent.putExtra(EXTRA_FILENAME, filename);

		        		broadcastManager.sendBroadcast(messageIntent);
		        	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = Radio136564_PlaylistManager.getLoadedPlaylist();

            	String playlistTitle = null;

            	if (playlist != null) {
            		playlistTitle = playlist.id;
            		Playlist expandedPlaylist = null;
            		// All four resource ids must be supplied. The default 0 is not a valid
            		// resource, and getStringArray throws Resources.NotFoundException for it.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            		String filename = intent.getStringExtra(EXTRA_FILENAME);

            		// A null filename passes this test. If the save flag is set, savePlaylist then
            		// rejects the null name with ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		// This is the real work: expanding the current playlist
					if (cancelled) { // Check for cancelled status before doing stuff
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field so a cancel request on the main
							// thread can stop it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Expanding is finished--expanded or cancelled
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTitle);
	            	} else {
			        	if (expandedPlaylist != null) { // Expanding was successful
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							// Notify local receivers that the playlist has been expanded successfully
			    			Intent messageIntent = new Intent();

			                messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

			                // The expanded playlist replaces the stored one before the broadcast,
			                // so receivers read the expanded version.
			                Radio136564_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

			                // Add the playlist id to extras
			        		messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			        		broadcastManager.sendBroadcast(messageIntent);

			        		if (saveAfterExpanding) {
			        			// The save runs only after the EXPANDED broadcast. Its outcome is
			        			// reported separately, as SAVED or as an error.
			        			savePlaylist(expandedPlaylist, filename);
			        		}
						} else { // Expanding failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistTitle);
						}
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistTitle);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// This saves whatever playlist is stored statically. If none was loaded, it is
            	// null and the request ends in ERROR_SAVING.
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles a cancel request immediately, before it is queued for the worker thread.
     *
     * @param intent    The Intent supplied to {@link android.content.Context#startService}.
     * @param flags     Additional data about this start request.
     * @param startId   A unique integer representing this specific request to start.
     *
     * @return The value returned by {@link IntentService#onStartCommand}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	       	final String action = intent.getAction();

	       	if (ACTION_CANCEL.equals(action)) {
	        	// onStartCommand runs on the main thread before the intent is queued. That lets
	        	// these flags reach a worker that is still busy with an earlier intent.
	        	cancelled = true; // for expander
	    		if (loader != null) { // for loader
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	        	// Stopping the service leads to onDestroy, which cancels any pending or running
	        	// loader or expander.
	        	stopSelf();
	        }
    	}

    	// The cancel intent is still queued here, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
