/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome as
 * a local broadcast. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources and can then call savePlaylist,
 * and SAVE writes the static currentPlaylist. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences through setStatus, so other components can query it with
 * readStatus and the is… helpers. CANCEL is acted on in onStartCommand on the main thread, which
 * marks the shared loader and expander cancelled while the worker thread may still be using them.
 * EXPAND and SAVE need currentPlaylist to have been set first by a LOAD or setCurrentPlaylist.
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
 * Loads, expands and saves playlists on the IntentService worker thread.
 * The playlist loading/expanding/saving operations are started using Intents.
 * The result is broadcast using a LocalBroadcastManager.
 */
public class Radio136565_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names share this prefix; extras use the separate EXTRA_PREFIX below.
     */
    static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.";
    // Actions
    static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    // Extras
    static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Broadcast messages
    static final String BROADCAST_PLAYLIST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_PREFIX + "ERROR";

	private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy cancel it
     * from the main thread; both loadPlaylist and savePlaylist replace it, so it holds whichever
     * ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL and never reset, so it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is the input for later EXPAND and SAVE
     * intents.
     */
    private static Playlist currentPlaylist;

    public Radio136565_PlaylistManager() {
    	super("Radio136565_PlaylistManager");
    }

    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
	/**
	 * Create an intent that loads the specified playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136565_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because the
		// age check passes for any maxAgeMillisecs <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
		/**
		 * Reads the same prefs file and key that setStatus writes; returns UNKNOWN when nothing is
		 * stored, and the stored name must match a PlaylistStatus constant since valueOf throws
		 * IllegalArgumentException otherwise.
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager", Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy here as well as in isLoadingOrExpanding, since an EXPAND can end by
	 * calling savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Get the playlist most recently loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist for a later EXPAND or SAVE without going through a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any onHandleIntent call, and every broadcast below goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, loader is the one savePlaylist wrapped around the playlist, so it is left
		// alone and the write is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
		        if (loader.isPending() || loader.isRunning()) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
			}
		}
        if (expander != null) {
	        if (expander.isPending() || expander.isRunning()) {
	        	expander.cancel();
	        }
        }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// Without the extra the limit is 86400000 ms, one day; createLoadIntent always
    	    	// passes 0 instead.
    	    	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
    	    	// An empty or missing name is reported as ERROR_LOADING without any file access; a
    	    	// null name is left out of the error broadcast.
    	    	if (filename == null || "".equals(filename)) {
	   				setStatus(PlaylistStatus.ERROR_LOADING);
	   				broadcastError(filename, null);
    	    	} else {
    	    		// Cancellation is checked before the result, so a cancelled run reports
    	    		// CANCELLED_LOADING even if a playlist came back.
    	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
   	    			// Broadcast info on status of loading
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
	        	    	if (playlist != null) {
			    			if (playlist != null) {
			    				// Broadcast playlist loaded
			    				Intent playlistStatusIntent = new Intent();
			    				playlistStatusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    				playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// currentPlaylist changes only on success, so a failed or stale
			    				// load keeps the previous playlist.
			    				currentPlaylist = playlist;
			    				playlistStatusIntent.putExtra(EXTRA_FILENAME, filename);
			   					playlistStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			   					localBroadcastManager.sendBroadcast(playlistStatusIntent);
			    			}
	        	    	} else {
							// For example, a file two days old loaded with the default one-day
							// limit ends up here with status STALE.
							Intent playlistStatusIntent = new Intent();
							playlistStatusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// By now status is STALE, NOT_FOUND or ERROR_LOADING.
							playlistStatusIntent.putExtra(EXTRA_STATUS, status.name());
							playlistStatusIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(playlistStatusIntent);
	        	    	}
					}
    	    	}
	    	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
	    		// Expand the current playlist
	    		Playlist unexpandedPlaylist = currentPlaylist;
	    		Playlist expandedPlaylist = null;
	    		String playlistId;
	        	if (unexpandedPlaylist == null) {
    	    		playlistId = null;
    	   			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	   			broadcastError(null, null);
	        	} else {
    	    		playlistId = unexpandedPlaylist.id;
	
		        	// Missing ids default to 0, so all four extras must name string-array
		        	// resources for getStringArray to return anything.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this check, in which case savePlaylist later reports
		    		// ERROR_SAVING; an empty one disables saving.
		    		boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	    			// A cancel that arrived before expanding starts returns at once without
	    			// building anything.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, unexpandedPlaylist.id);
	    				return;
	    			} else if (unexpandedPlaylist != null) {
		        		Resources resources = getResources();
			        	if (resources != null) {
					   		// Stored in the field so onStartCommand and onDestroy can cancel this
					   		// run; the id and title carry over to the expanded playlist.
					   		expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
			        		if (expander != null) {
					           	String[] filenames = resources.getStringArray(filesResId);
					           	String[] titles = resources.getStringArray(titlesResId);
					           	String[] descriptions = resources.getStringArray(descResId);
					           	String[] trackTypesCsv = resources.getStringArray(trackTypesResId);
					           	// The shuffle and repeat settings are copied so the expanded playlist
					           	// keeps them.
					           	expander.shuffleMode = unexpandedPlaylist.shuffleMode;
					           	expander.repeatMode = unexpandedPlaylist.repeatMode;
					           	expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypesCsv).build();
			        		}
			        	}
	    			}
	    			// Cancellation wins over a built result, so a playlist finished just as a
	    			// cancel arrived is still reported as CANCELLED_EXPANDING.
	    			if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService is passed the unexpanded playlist, before currentPlaylist
		    			// is replaced.
		    			AudioService.onPlaylistExpanded(unexpandedPlaylist);
		    			if (expandedPlaylist != null) {
		    				// Broadcast playlist expanded
		    				Intent playlistStatusIntent = new Intent();
		    				playlistStatusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// From here a later SAVE writes the expanded playlist, not the one
		    				// originally loaded.
		    				currentPlaylist = expandedPlaylist;
		   					playlistStatusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		   					localBroadcastManager.sendBroadcast(playlistStatusIntent);
		    			}
		    			if (saveAfterExpanding) {
		    				// Runs after the EXPANDED broadcast, so status then moves on to SAVING
		    				// and finally SAVED or ERROR_SAVING.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	        	}
	    	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// If nothing has been loaded yet this is null and savePlaylist reports
        		// ERROR_SAVING.
        		Playlist playlistToSave = currentPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlistToSave, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// Cancelling is handled in onStartCommand
	    	}
    	}
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
    		// Handled here because intents reach onHandleIntent one at a time, so a CANCEL queued
    		// behind a running load or expand would only be seen after that work finished.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
	    			// Stop loader immediately
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
	    			// Stop expanding immediately
    				expander.cancel();
    			}
	    		// Ends the service; onDestroy then repeats the cancellation for anything still
	    		// pending or running.
	    		stopSelf();
	    	}
    	}
        // The CANCEL intent is still queued to onHandleIntent by the superclass, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is young enough; otherwise it leaves status
     * at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long playlistLastModified = 0;
		Playlist playlist = null;
        // Load playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	            try {
	            	// See how old the file is
	            	long currentTimeMillisecs = System.currentTimeMillis();
	        		loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		            	playlistLastModified = loader.timestamp;
					long age = currentTimeMillisecs - playlistLastModified;
					// Example: now 1,000,000 and timestamp 400,000 give age 600,000, which passes
					// the one-day limit; a timestamp later than now gives a negative age and
					// counts as STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
	                        // Load playlist from disk
			        	playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
   			broadcastError(filename, null);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
		    // Replacing loader here makes the SAVING check in onDestroy refer to this saver rather
		    // than an earlier loader.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
		    	try {
					loader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
			    	// Broadcast playlist saved
			    	Intent playlistStatusIntent = new Intent();
			    	playlistStatusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	playlistStatusIntent.putExtra(EXTRA_FILENAME, filename);
			    	localBroadcastManager.sendBroadcast(playlistStatusIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
	        }
		}
    }
    
	/**
	 * Save the playlist status state
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so readStatus sees the new value as soon as this method
		// returns.
		status = newStatus;
		// Save status to shared prefs
		SharedPreferences mPrefs = this.getSharedPreferences("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager", Context.MODE_PRIVATE); 
		if (mPrefs != null) {
			SharedPreferences.Editor prefsEditor = mPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// Apply changes
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorStatusIntent = new Intent();
		errorStatusIntent.setAction(BROADCAST_ERROR);
		errorStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorStatusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorStatusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorStatusIntent);
	}

}
