/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the volatile status field and
 * mirrored into shared preferences, so other classes can poll it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and expand and save both read it, so an expand needs a
 * load to have finished first. Cancel requests are caught in onStartCommand on the main thread and
 * flag the running loader or expander, which the worker checks afterwards.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5572_PlaylistManager extends IntentService {

	/**
	 * A max age of zero reaches loadPlaylist, where any value of zero or less skips the age test,
	 * so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio5572_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
		// Force an immediate load.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand and is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The status, cancel flag, loader and expander are written on the main thread by
	 * onStartCommand and onDestroy and read on the worker thread, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	private static final String SHARED_PREFS_KEY
	= "com.mivorio.dev130378.app151528.Radio5572.PlaylistManager";
	// We store the current status of the play list manager in a persistent setting
	// so that other classes can access it.
	static final String STATUS_KEY = "STATUS";

	/**
	 * Read the current status of the play list manager from the persistent state.
	 * @param context Any class derived from ContextWrapper and thus has access to a shared preferences container.
	 * @return The play list manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status was ever stored; a stored value must be a
		// PlaylistStatus constant name, as setStatus writes, or valueOf throws.
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
		= context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String enumName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				statusResult = PlaylistStatus.valueOf(enumName);
			}
		}
		return statusResult;
	}

	/**
	 * Set the current status of the play list manager to the persistent state.
	 * @param newStatus The play list manager status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field is updated first because broadcastError and the not-loaded broadcast
		// read it; commit writes the preference synchronously before returning.
		status = newStatus;
		SharedPreferences prefs
		= getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());          
				prefsEditor.commit();
			}
		}
	} 

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well as loading; the single | evaluates both comparisons
		// but gives the same result as ||.
		return status == PlaylistStatus.SAVING | status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX
	= "com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.";
	private static final String EXTRA_PREFIX
	= "com.mivorio.dev130378.app151528.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String BROADCAST_PREFIX
	= "com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED
	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED
	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED
	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR
	= BROADCAST_PREFIX + "ERROR";

	/**
	 * Turned into milliseconds when the extra is absent: 24 * 3600 = 86,400 seconds, times 1000
	 * gives 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_SECONDS = 24 * 3600;

	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever error status the caller stored just before calling.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist and stores FRESH only when the file opens and is young enough.
	 * Otherwise it returns null and stores STALE, NOT_FOUND or ERROR_LOADING, or leaves the status
	 * alone on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// True while the final status still has to be written; it turns false once FRESH is
		// stored, or when the load was cancelled rather than failed.
		boolean reloadAllowed = true;
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus error = PlaylistStatus.ERROR_LOADING;
			try {
				// Taken before the load, so time spent reading the file is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// A cancelled load leaves the status alone, so it stays LOADING until
					// onHandleIntent stores CANCELLED_LOADING; a failed load stores ERROR_LOADING.
					reloadAllowed = playlistFile.hasFailed();
					error = PlaylistStatus.ERROR_LOADING;
				} else {
					// For example now = 10,000 and timestamp = 4,000 give an age of 6,000 ms, well
					// within the 86,400,000 ms default, so the playlist is used; a timestamp later
					// than now gives a negative age, which counts as STALE unless the max age is
					// zero or less.
					long ageMillis = now - playlistFile.timestamp;
					// If maxAgeMilliseconds is not zero, we are only interested in the play
					// list if it is less than maxAgeMilliseconds old.
					if ((maxAgeMilliseconds <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMilliseconds))) {
				        result = playlistFile.getPlaylist(this);
						error = PlaylistStatus.FRESH;
						// FRESH is stored before AudioService is told about the new playlist.
						setStatus(error);
						reloadAllowed = false;

				        // Notify the audio service that we have a new play list
						AudioService.onPlaylistLoaded(result);
					} else {
						error = PlaylistStatus.STALE;
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				// Attempting to read a non-existent file
				error = PlaylistStatus.NOT_FOUND; 
			} catch (IOException e) {
				e.printStackTrace();
				// On either exception reloadAllowed is still true, so the NOT_FOUND or
				// ERROR_LOADING chosen here is stored below; FileNotFoundException has to be
				// caught before its superclass IOException.
				error = PlaylistStatus.ERROR_LOADING;
			}
			if (reloadAllowed){
				setStatus(error);
			}
		}
		
		return result;
	}
	
	public Radio5572_PlaylistManager() {
		// The name given here is the name of the worker thread.
		super("Radio5572_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any request is handled, so every broadcast below has a manager; the
		// broadcasts stay inside the app's process.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader holds a save and is left untouched; otherwise a
		// pending or running load is marked cancelled. Any active expander is cancelled either
		// way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing name moves from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, only files younger than a day are accepted.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_SECONDS * 1000);
				if ((filename != null) && (!"".equals(filename))){
				    Playlist playlist = loadPlaylist(filename, maxAge);
				    // The result is broadcast only when nothing was cancelled; cancelled is never
				    // cleared in this class, so once set, later requests on the same instance take
				    // the cancel branch.
				    if (!cancelled && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
				    	if (playlist != null) {
				    		if (playlist != null) {
				    			Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			        // Replaced before the broadcast goes out, so receivers that call
		    			        // getCurrentPlaylist see the new playlist.
		    			        currentPlaylist = playlist;
		    			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    		broadcastManager.sendBroadcast(broadcastIntent);
	    			        }
				    	} else {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Carries what loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
				    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastManager.sendBroadcast(broadcastIntent);
				    	}
				    	
				    	
    			    // User has cancelled the operation.
    			    } else {
    			    	// Overwrites whatever loadPlaylist stored, including FRESH if the cancel
    			    	// arrived after the file was read.
    			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    	    		}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
    		} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier successful load.
				Playlist playlist = currentPlaylist;
		        String id = null, filename = null;
		        Playlist expandedPlaylist = null;
		        if (playlist != null){
		        	id = playlist.id;
		        	boolean saveAfterExpanding = false;
					// filenames, titles, descriptions, types
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test too, so the save flag is still read;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
			        if (this.cancelled){
	    			    // User has cancelled the operation.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
			        } else if (playlist != null) {
					    Resources res = getResources();
					    if (res != null){
					    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					    	if (expander != null) {
						    	String[] filenames = res.getStringArray(filesResId);
						    	String[] titles = res.getStringArray(titlesResId);
						    	String[] descriptions = res.getStringArray(descriptionsResId);
						    	String[] trackTypes = res.getStringArray(typesResId);
						    	
						    	expander.title = playlist.title;
						    	expander.description = playlist.description;
						    	expander.author = playlist.author;
						    	expander.imageUrl = playlist.imageUrl;
						    	
						    	// The four arrays are passed side by side, one entry per track, in
						    	// the order filenames, titles, descriptions, types.
						    	expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					    	}
					    }
				    }
			    	// Cancellation is checked before the result, so a cancelled expander reports
			    	// CANCELLED_EXPANDING even when build returned a playlist.
			    	if ((expander != null) && (expander.isCancelled())) {
	    			    // User has cancelled the operation.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
			    	} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is notified before currentPlaylist is replaced with the
			    		// expanded one.
			    		AudioService.onPlaylistExpanded(playlist);
			    		if (expandedPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // After this, a later SAVE writes the expanded playlist.
	    			        currentPlaylist = expandedPlaylist;
	    			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			        
				    		broadcastManager.sendBroadcast(broadcastIntent);
    			        }
			    		if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after
							// a saving expand the final status is a save status rather than
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
			    		}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, id); 
			    	}			        	
		        } else {
		        	// No playlist had been loaded, so there is neither an id nor a filename to
		        	// report.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
		    } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null current playlist or an empty filename ends in ERROR_SAVING inside
		        // savePlaylist.
		        savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, the action will have been picked up in onStartCommand.
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist != null) && (filename != null) && (!"".equals(filename))){
			// Needed for the expand path, which arrives here with EXPANDED still stored.
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistFile so that onStartCommand and onDestroy can reach it; onDestroy
			// leaves it alone because the status is now SAVING.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
		    			Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(broadcastIntent);
	    			    // Returning here skips the failure tail below.
	    			    return;
					} catch (IOException e) {
						e.printStackTrace();
					}			

				}
	    	} 
			// If we've reached this point, the save has failed
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); 
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued for the worker, so a
    	// cancel can reach a load or expand that is already running.
    	if (intent != null) {
    		final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)){
	    		cancelled = true;
	    		if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Stop the service right away instead of waiting for the queued work.
	    		this.stopSelf();
	    	}
    	}
    	// The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
