/*
 * Runs playlist loading, expansion and saving on a background worker thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * progress through the static read helpers without a service instance. Load intents go through
 * loadPlaylist and PlaylistLoader with an optional freshness check. Expand intents build a full
 * playlist from the shared compact currentPlaylist plus four string-array resources via
 * PlaylistExpander, and can save it afterwards. Save intents write currentPlaylist. Outcomes are
 * reported as local broadcasts, while CANCEL is handled on the main thread by setting flags that
 * the worker checks between steps.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app151528.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app151528.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time by onHandleIntent on a single
 * worker thread, so load, expand and save never overlap within one instance.
 */
public class Radio234268_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.";
    /**
     * This preferences file holds only the STATUS key, which setStatus writes and readStatus reads
     * back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio234268.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, ERROR
     * carries status plus filename or playlist id when known, EXPANDED carries the playlist id,
     * SAVED carries the filename.
     */
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    // intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // intent "extras" params
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
    /**
     * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so callers must use these
     * constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less disables the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent defaults to 86400000 ms.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Mirrors the persisted status for this instance; broadcastError reads it, so it must be set
     * before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    // playlist shared with the rest of the app
    private static Playlist currentPlaylist = null;
    
    // volatile: always read directly from memory, never from cache
    private volatile boolean cancelled;
    /**
     * Replaced on each operation by the worker thread and read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * May return null until a load or expansion has succeeded.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    /**
     * Reads the persisted value rather than the field, so it works from any component holding a
     * context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * A missing key yields UNKNOWN; a stored string that is not an enum constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS))
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Max age 0 disables the freshness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234268_PlaylistManager.class);
       	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
       	intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (long) 0);		
    	return intent;
    }
    	
    // implement onCreate(): must be public
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set here because every broadcast in onHandleIntent and the helpers uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

   // implement onDestroy(): must be public
    @Override
    public void onDestroy() {
    	// cancel a pending load (unless saving) or expansion
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	// The loader is left alone while SAVING so a save in progress is not aborted, but an
    	// expansion is cancelled in any state.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
   	
    	super.onDestroy();
    }
    
     // traditional constructor for an IntentService:
    public Radio234268_PlaylistManager() {
        super("Radio234268_PlaylistManager");
    }
    
    // implement onStartCommand(): must be public; CANCEL is handled here so it can interrupt onHandleIntent()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is checked here because onStartCommand runs at once on the main thread, whereas
        // onHandleIntent would only see it after the current intent finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			// This flag is never reset, so every later expand intent handled by this instance
    			// reports CANCELLED_EXPANDING.
    			cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
    			stopSelf();
            }
        }
    	// The super call still enqueues the intent, including CANCEL, which onHandleIntent then
    	// ignores.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    // called from this.onHandleIntent()
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null)
        	return playlist;
        try {
        	// Captured before loading so the age is measured against when this load began.
        	long startLoadTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load sets ERROR_LOADING here, then returns null on the next check.
            if (loader.hasFailed())
            	setStatus(PlaylistStatus.ERROR_LOADING);
            // cancelled or failed: nothing to return
            if (loader.isCancelled() || loader.hasFailed())
            	return playlist;
            // Example: start 1,000,000 and saved timestamp 400,000 give age 600,000 ms, which
            // passes a limit of 86,400,000 but is STALE for a limit of 500,000. A negative age,
            // meaning a timestamp later than the start, is also treated as stale.
            long ageMilliSecs = startLoadTimeMillis - loader.timestamp;
            if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
            	// requested freshness criterion not met
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            // FRESH is persisted before AudioService is notified, so status queries made from that
            // callback already see it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fex) {
        	// FileNotFoundException is caught before the more general IOException, so a missing
        	// file gets its own NOT_FOUND status.
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iex) {
			iex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
    }
    
    // implement onHandleIntent(): runs on the worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // load playlist if specified
            if (ACTION_LOAD.equals(action)) {
       			// Persisted first so isLoadingOrExpanding reports true for the whole load.
       			setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
            	// The error broadcast omits the filename extra when the filename is null.
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            		return;
            	}
        		Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
            	// cancelled by another intent during call to this.loadPlaylist ?
            	boolean cancelled = this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled();
            	if (cancelled)
            	{
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
            		return;
            	}
           		// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set
           		// in loadPlaylist.
           		if (playlist == null)
           		{    
           	    	Intent notLoadedIntent = new Intent();
           	    	notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
           	    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
           	    	notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
           	    	notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        	    	broadcastManager.sendBroadcast(notLoadedIntent);
           		}
           		else
           		{
           			if (playlist != null)
           			{
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
           		        // Published before the broadcast so receivers can read it through
           		        // getCurrentPlaylist.
           		        currentPlaylist = playlist;
        		        loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        		        loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        		        broadcastManager.sendBroadcast(loadedIntent);
           			}
           		}
           		return;
            }
            
            // expand playlist if specified
            if (ACTION_EXPAND.equals(action)) {
       			setStatus(PlaylistStatus.EXPANDING);
            	// Snapshot of the shared playlist; later replacement of currentPlaylist does not
            	// affect this expansion.
            	Playlist playlist, compactPlaylist = currentPlaylist;
				if (compactPlaylist == null) {
                   	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
				}
            	String playlistId = compactPlaylist.id;
            	// Resource ids default to 0; callers must supply all four, because getStringArray
            	// throws Resources.NotFoundException for an invalid id.
            	int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            	// An empty filename forces no save, but a null filename still reads the flag, and
            	// savePlaylist then rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false); 
            	// The cancel flag is checked only here, before any arrays are read.
            	if (this.cancelled) {
                   	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
            		return;
            	}
            	else {
	            	Resources resources = compactPlaylist != null ? this.getResources() : null;
	            	if (resources != null) {
	            		// The expander starts from the compact playlist's id and title, and its
	            		// metadata fields are copied over before tracks are added.
	            		expander = new PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
	            		if (expander != null) {
	            			String[] files = resources.getStringArray(filesResId);
	            			String[] titles = resources.getStringArray(titlesResId);
	            	        String[] descriptions = resources.getStringArray(descriptionsResId);
	            			String[] trackTypes = resources.getStringArray(trackTypesResId);
	            		    expander.description = compactPlaylist.description;
	            		    expander.imageUrl = compactPlaylist.imageUrl;
	            		    expander.author  = compactPlaylist.author;
	            		    expander.genre = compactPlaylist.genre;
	            		    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	            		else
	            			playlist = null;
	            	}
	            	else
	            		playlist = null;
            	}
				// user cancelled the expansion process ?
               	if (expander != null && expander.isCancelled()) {
                   	// An expander cancelled during addTracks or build is reported even if a
                   	// playlist object was returned.
                   	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
           		else if (playlist != null) {
                   	setStatus(PlaylistStatus.EXPANDED);
                   	// AudioService receives the compact playlist, before currentPlaylist is
                   	// replaced by the expanded one.
                   	AudioService.onPlaylistExpanded(compactPlaylist);
                    if (playlist != null)
               		{    
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
        		        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        		        broadcastManager.sendBroadcast(broadcastIntent);
               		}
		        	// Moves status from EXPANDED to SAVING, then SAVED or ERROR_SAVING, and sends
		        	// a second broadcast.
		        	if (saveAfterExpanding)
		        		this.savePlaylist(playlist, filename);
            	}
           		else {
                   	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
           		}
           		return;
            }
            
            // save playlist if specified
            if (ACTION_SAVE.equals(action)) {
       			setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        		// A null currentPlaylist or filename ends in ERROR_SAVING via savePlaylist.
        		this.savePlaylist(currentPlaylist, filename);
           		return;
            }
            
            // ACTION_CANCEL is handled in onStartCommand()
        }
    }
 
    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
   		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy sees it, but the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new PlaylistLoader(playlist);
	        if (loader == null)
	        	return;
	        try {
	            loader.save(this, filename);
	           	setStatus(PlaylistStatus.SAVED);
	            Intent saveIntent = new Intent();
	            saveIntent.setAction(BROADCAST_SAVED);
	            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		saveIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
	            broadcastManager.sendBroadcast(saveIntent);
	            return;
			} catch (IOException iex) {
				iex.printStackTrace();
 			}
   		}
       	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is updated first, then commit writes synchronously, so readStatus in other
     * components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    	    SharedPreferences.Editor prefsEditor = prefs.edit();
    	    if (prefsEditor != null) {
    	    	prefsEditor.putString(PREFS_STATUS, status.name());
    	    	prefsEditor.commit();
    	    	return;
    	    }
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers set the error status before calling this.
        errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null)
	        errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(errorIntent);   	
    }
    
}
