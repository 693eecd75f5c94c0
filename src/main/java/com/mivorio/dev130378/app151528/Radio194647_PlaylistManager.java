/*
 * A background service that loads, expands and saves playlists on request and reports each outcome
 * through local broadcasts. Requests arrive as intents and run one at a time on the IntentService
 * worker thread in onHandleIntent. The static lastPlaylist links the steps: a successful load or
 * expansion stores its result there, and EXPAND and SAVE read their input from it, so one of those
 * must come first. Every status change is saved to shared preferences, so other components can
 * query it through the static readers. Cancellation arrives on the main thread through
 * onStartCommand or onDestroy while a request may still be running, which is why the fields they
 * touch are volatile.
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
import com.mivorio.dev130378.app151528.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Radio194647_PlaylistManager extends IntentService {
	    
     /**
      * Prefix for the action and broadcast names below; the static fields call it during class
      * initialization, so it must not depend on instance state.
      */
     public static String getActionPrefix() {
	     return "com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.";
     }

     // extra parameters
     final static String PM_EXTRAS_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
     /**
      * Extra keys are shared by request intents and result broadcasts; FILENAME and PLAYLIST_ID
      * appear in both directions.
      */
     public final static String EXTRA_FILENAME = PM_EXTRAS_PREFIX + "FILENAME";
     public final static String EXTRA_FILES_RES_ID = PM_EXTRAS_PREFIX + "FILES_RES_ID";
     public final static String EXTRA_TITLES_RES_ID = PM_EXTRAS_PREFIX + "TITLES_RES_ID";
     public final static String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
     public final static String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
     /**
      * For LOAD, zero or less turns the age check off; when the extra is missing, onHandleIntent
      * uses one day (86400000 ms).
      */
     public final static String EXTRA_MAX_AGE_MILLISECS = PM_EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
     public final static String EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
     /**
      * Holds a PlaylistStatus name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
      */
     public final static String EXTRA_STATUS = PM_EXTRAS_PREFIX + "STATUS";
     public final static String EXTRA_PLAYLIST_ID = PM_EXTRAS_PREFIX + "PLAYLIST_ID";
    
     // broadcast actions
     final static String PM_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
     /**
      * All broadcasts go through LocalBroadcastManager, so only receivers registered with it in
      * this process get them; ERROR covers cancellations and failures of every action.
      */
     public static final String PM_BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";
     public static final String PM_BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_LOADED";
     public static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
     public static final String PM_BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PREFIX + "PLAYLIST_SAVED";
     public static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
     // actions
     private final static String PM_ACTION_LOAD = getActionPrefix() + "action.LOAD";
     /**
      * The action names are private; createLoadIntent builds the LOAD request.
      */
     private final static String PM_ACTION_SAVE = getActionPrefix() + "action.SAVE";
     private final static String PM_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
     private final static String PM_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
     
     /**
      * Created in onCreate and used by every broadcast this service sends.
      */
     private LocalBroadcastManager broadcastManager;
     /**
      * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
      * class resets it, so it stays set for the rest of this instance.
      */
     private volatile boolean cancelRequested;
     /**
      * Replaced for each load or save so that onStartCommand and onDestroy can mark the running
      * operation as cancelled from another thread.
      */
     private volatile PlaylistLoader loader;
     /**
      * Replaced for each expansion so that it can be cancelled from another thread in the same
      * way.
      */
     private volatile PlaylistExpander expander;
     
     /**
      * In-memory copy of the latest status, kept equal to the saved one by setStatus; broadcasts
      * read their EXTRA_STATUS from it.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     
     /**
      * Static, so it outlives service instances; it is the input of EXPAND and SAVE and is
      * replaced after a successful load or expansion.
      */
     private static Playlist lastPlaylist;
     

    /**
     * The name is given to the worker thread of IntentService.
     */
    public Radio194647_PlaylistManager() {
        super("Radio194647_PlaylistManager");
    }
    
    /**
     * Puts a maximum age of 0, which turns the staleness check off; a LOAD intent without that
     * extra would get the one-day limit instead.
     */
    static Intent createLoadIntent ( Context context,  String file) 
    {
        Intent intent = new Intent (Radio194647_PlaylistManager.PM_ACTION_LOAD, null, context, Radio194647_PlaylistManager.class);
        intent.putExtra (Radio194647_PlaylistManager.EXTRA_FILENAME, file);
        intent.putExtra (Radio194647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is not found, or hits an
     * IOException. When the loader is cancelled, the status is left as it was.
     */
    private Playlist loadPlaylist (String file, long maxAge) {
    	Playlist result = null;
    	// use a new loader for each call to enable canceling
   		loader = new PlaylistLoader();
    	if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request started.
				final long now = System.currentTimeMillis ();
				loader.load (this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 3600000 and a timestamp two hours old give age 7200000,
					// which exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and is stale too.
					final long age = now - loader.timestamp;
					// check maximum age only if maxAge is set
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// playlist is too old
						setStatus (PlaylistStatus.STALE);
					} else {
						// On success the status becomes FRESH and AudioService receives the
						// playlist before the caller broadcasts it.
						result = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (result);
					}
				} else if (loader.hasFailed()) {
					// A cancelled loader matches neither branch, so the status stays LOADING and
					// null is returned; onHandleIntent reports the cancellation.
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it.
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result; 
    }
    
    /**
     * Returns the saved status.
     * <br>Does not access member variable status because this might not exist yet.
     */
    static PlaylistStatus readStatus (ContextWrapper cw) {
    	String textId = "";
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp;
    	// The file name and the key "STATUS" must match those in setStatus, or the status written
    	// there is never found.
    	sp = cw.getSharedPreferences ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		textId = "STATUS";
    		// If nothing has been saved yet, UNKNOWN is returned.
    		if (sp.contains (textId))
    			result = PlaylistStatus.valueOf (sp.getString (textId, PlaylistStatus.UNKNOWN.name ()));
    	}
    	return result;
    }
    
    static boolean isExpanding (ContextWrapper cw) {
    	return readStatus (cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An expansion counts as loading here.
     */
    static boolean isLoading (ContextWrapper cw) {
    	PlaylistStatus status = readStatus (cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper cw) {
    	PlaylistStatus status = readStatus (cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Lets callers supply the input of EXPAND or SAVE without a LOAD.
     */
    static void setLastPlaylist (Playlist playlist) {
    	Radio194647_PlaylistManager.lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist () {
    	return Radio194647_PlaylistManager.lastPlaylist;
    }


    @Override
    public void onCreate() {
    	super.onCreate();
        // Created here, so it exists before onHandleIntent runs for the first intent.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }
    
    /**
     * Marks pending or running work as cancelled; the loader is left alone during SAVING, because
     * it then holds the save in progress.
     */
    @Override
    public void onDestroy () {
       // request cancellation; do not request cancel if saving
       if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    	   loader.state = LoaderState.CANCELLED;
       if (expander != null && (expander.isPending() || expander.isRunning())) 
    	   expander.cancel();
    	super.onDestroy();
    }
    
    /**
     * Runs on the worker thread with one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * inside one service instance.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
    	// called asynchronously for each call to startService ()
        if (intent != null) {
            final String action = intent.getAction();
            if (PM_ACTION_LOAD.equals (action)) {
            	// Set before any checks so that readers of the saved status see the request as in
            	// progress.
            	setStatus (PlaylistStatus.LOADING);
           		Playlist playlist = null;
            	final String file = intent.getStringExtra (Radio194647_PlaylistManager.EXTRA_FILENAME);
            	// Uses one day when the extra is missing; createLoadIntent always puts 0.
            	final long maxAge = intent.getLongExtra (Radio194647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
           		if (file != null && !"".equals (file)) {
           			playlist = loadPlaylist (file, maxAge);
	           		// Checked after loading because loadPlaylist also returns null when cancelled;
	           		// without this check a cancellation would be reported as not loaded.
	           		if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	           			// request to cancel
	           			Radio194647_PlaylistManager.this.setStatus (PlaylistStatus.CANCELLED_LOADING);
	           			Radio194647_PlaylistManager.this.broadcastError (file, null);
	           		} else if (playlist != null) {
	           			if (playlist != null) {
		           			Intent broadcastIntent = new Intent ();
		           			broadcastIntent.setAction (PM_BROADCAST_PLAYLIST_LOADED);
		            		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		           			// Stored before the broadcast so that receivers can fetch it with
		           			// getLastPlaylist; the intent carries only its id.
		           			lastPlaylist = playlist;
		           			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_FILENAME, file);
		           			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		           			broadcastManager.sendBroadcast (broadcastIntent);
	           			}
	           		} else {
	           			// playlist could not be loaded
	           			Intent broadcastIntent = new Intent ();
	           			// Sent for stale, missing and failed files alike, with the status set by
	           			// loadPlaylist.
	           			broadcastIntent.setAction (PM_BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
	           			// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	           			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_STATUS, status.name ());
	           			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_FILENAME, file);
	           			broadcastManager.sendBroadcast (broadcastIntent);
	           		}
           		} else {
           			// file name is null or empty
           			setStatus (PlaylistStatus.ERROR_LOADING);
           			broadcastError (file, null);
           		}
            	
            } else if (PM_ACTION_EXPAND.equals (action)) {
            	setStatus (PlaylistStatus.EXPANDING);
           		Playlist playlist = null;
        		// A single read of the static, so the same base playlist is used for the whole
        		// expansion.
        		final Playlist lastPlaylist = Radio194647_PlaylistManager.lastPlaylist;
           		if (lastPlaylist != null) {
	           		final String lastPlaylistId = lastPlaylist.id;
	           		// Missing ids default to 0; each id names a string array resource that is
	           		// passed to addTracks.
	           		int filesResId = intent.getIntExtra (Radio194647_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	           		int titlesResId = intent.getIntExtra (Radio194647_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	           		int descriptionsResId = intent.getIntExtra (Radio194647_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	           		int trackTypesResId = intent.getIntExtra (Radio194647_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	           		String filename = intent.getStringExtra (Radio194647_PlaylistManager.EXTRA_FILENAME);
	           		// Saving needs the flag to be true and the file name not to be the empty
	           		// string.
	           		final boolean saveAfterExpanding = 
	           			!"".equals (filename) && intent.getBooleanExtra (Radio194647_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	           		// check cancelled
	           		if (cancelRequested) {
	           			// request to cancel
	           			Radio194647_PlaylistManager.this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	           			// The return skips the result handling below.
	           			Radio194647_PlaylistManager.this.broadcastError (null, lastPlaylist.id);
	           			return;
	           		} else if (lastPlaylist != null) {
	           			// expand
	           			final Resources resources = getResources ();
	           			if (resources != null) {
	        				expander = new PlaylistExpander (lastPlaylist.id, lastPlaylist.title);
        					if (expander != null) {
	        					String[] files, titles, descriptions, strTrackTypes;
	        					files = resources.getStringArray (filesResId);
	        					titles = resources.getStringArray (titlesResId);
	        					descriptions = resources.getStringArray (descriptionsResId);
	        					strTrackTypes = resources.getStringArray (trackTypesResId);
	        					// Copied to a local so that every setting and the addTracks() call
	        					// reach the same instance.
	        					final PlaylistExpander currentExpander = expander;
        						currentExpander.author = lastPlaylist.author;
        						currentExpander.imageUrl = lastPlaylist.imageUrl;
        			      		currentExpander.description = lastPlaylist.description;
        						currentExpander.genre = lastPlaylist.genre;
        		  		        playlist = currentExpander
										.addTracks (files, titles, descriptions,
												strTrackTypes)
										.build();
	        				}
	           			}
	           		}
	           		// Catches a cancellation that arrived from onStartCommand or onDestroy while
	           		// addTracks or build was running.
	           		if (expander != null && expander.isCancelled()) {
	           			// request to cancel
	           			Radio194647_PlaylistManager.this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	           			Radio194647_PlaylistManager.this.broadcastError (null, lastPlaylistId);
	           		} else if (playlist != null) {
	           			Radio194647_PlaylistManager.this.setStatus (PlaylistStatus.EXPANDED);
		        		// AudioService is given lastPlaylist, the base that was expanded.
		        		AudioService.onPlaylistExpanded (lastPlaylist);
	           			if (playlist != null) {
		        			Intent broadcastIntent = new Intent ();
		        			broadcastIntent.setAction (PM_BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		        			// Replacing the static makes a later SAVE write the expanded playlist.
		        			Radio194647_PlaylistManager.lastPlaylist = playlist;
		           			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		           			broadcastManager.sendBroadcast (broadcastIntent);
	           			}
	           			if (saveAfterExpanding) {
	           				// Runs on the same worker thread before the next intent, so the status
	           				// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	           				savePlaylist (playlist, filename);
	           			}
	           		} else {
	           			// playlist could not be expanded
	           			Radio194647_PlaylistManager.this.setStatus (PlaylistStatus.ERROR_EXPANDING);
	           			Radio194647_PlaylistManager.this.broadcastError (null, lastPlaylistId);
	           		}
           		} else {
           			// playlist is null
           			Radio194647_PlaylistManager.this.setStatus (PlaylistStatus.ERROR_EXPANDING);
           			// With no base playlist, the error carries neither a file name nor an id.
           			Radio194647_PlaylistManager.this.broadcastError (null, null);
           		}
            	
            } else if (PM_ACTION_SAVE.equals (action)) {
	    		setStatus (PlaylistStatus.SAVING);
            	final String file = intent.getStringExtra (Radio194647_PlaylistManager.EXTRA_FILENAME);
	    		// Saves whatever lastPlaylist holds at this point; savePlaylist sets the final
	    		// status and broadcast.
	    		savePlaylist (Radio194647_PlaylistManager.lastPlaylist, file);
            	
            } else if (PM_ACTION_CANCEL.equals (action)) {
            	// cancellation is handled by onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread when startService is called, before the intent is queued, so a
     * CANCEL can reach a loader or expander that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// override onStartCommand to be able to cancel the service
    	// this method is called while the services is possibly still processing previous calls to onHandleIntent()
    	if (intent != null) { 
    		final String action = intent.getAction ();
            if (PM_ACTION_CANCEL.equals (action)) {
            	cancelRequested = true;
            	// cancel loading or expansion if any
            	if (loader != null)
            		loader.state = LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	// cancel this service
            	stopSelf ();
            }
    	}
    	// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand (intent, flags, startId);
    }
    
    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
     * missing file name or an IOException leads to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist (Playlist playlist, String file) {
    	if (playlist != null && file != null && !"".equals (file)) {
    		setStatus (PlaylistStatus.SAVING);
    		// use a new loader for each call to enable canceling 
    		loader = new PlaylistLoader (playlist);
        	// The new loader wraps the playlist, so onDestroy sees it while the status is SAVING
        	// and leaves it running.
        	if (loader != null) 
	    		try {
					loader.save (this, file);
					setStatus (PlaylistStatus.SAVED);
	    			Intent broadcastIntent = new Intent ();
	    			broadcastIntent.setAction (PM_BROADCAST_PLAYLIST_SAVED);
		    		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_FILENAME, file);
	    			broadcastManager.sendBroadcast (broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
			        setStatus (PlaylistStatus.ERROR_SAVING);
			        // additional broadcast message enables showing error messages
			        broadcastError (file, null);
				}
    	} else {
    		setStatus (PlaylistStatus.ERROR_SAVING);
		    broadcastError (file, null);
    	}
    }
    
    /**
     * Saves the status in shared preferences.
     */
    private void setStatus (PlaylistStatus status) {
    	// sets the member and saves it
    	this.status = status;
    	// commit() writes synchronously, so readStatus sees the new value as soon as this method
    	// returns.
    	SharedPreferences sp = getSharedPreferences ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit ();
    		if (editor != null) {
    			String textId = "STATUS";
    			editor.putString (textId, status.name ());
    			editor.commit ();
    		}
    	} 
    }

    /**
     * The status extra comes from the member field, so callers set the status first; for example,
     * an error after setStatus(ERROR_SAVING) carries "ERROR_SAVING".
     */
    private void broadcastError (String file, String playlistId) {
    	Intent broadcastIntent = new Intent ();
    	broadcastIntent.setAction (PM_BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_STATUS, status.name ());
		if (file != null)
			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_FILENAME, file);
		if (playlistId != null)
			broadcastIntent.putExtra (Radio194647_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast (broadcastIntent);
    }

}
