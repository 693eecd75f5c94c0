/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a longer playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static helpers such as getStatus and isExpanding can read progress
 * without a service instance. Results reach other components through local broadcasts and calls
 * into AudioService. The loaded or expanded playlist is kept in a static field shared by every
 * instance. A CANCEL intent is handled in onStartCommand on the main thread, which marks the
 * loader and expander that the worker thread later checks.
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

public class Radio107141_PlaylistManager extends IntentService {

	/**
	 * Shared by every service instance and by callers of the static accessors; in this class it is
	 * replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; LOAD checks it after loading and
	 * EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the most recent loader, whether it was made for a load or a save, so that
	 * onStartCommand and onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	/**
	 * Set only during EXPAND; a cancel() on it from the main thread is checked by the worker
	 * through isCancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio107141_PlaylistManager() {
		super("Radio107141_PlaylistManager");
	}
	
    /**
     * Creates an Intent to load a playlist.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
    	// The action string must match the one onHandleIntent compares against, or the intent
    	// falls through every branch and does nothing.
    	Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.LOAD", null, context, Radio107141_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of zero makes loadPlaylist skip the age check and accept any stored
        // playlist; the default in onHandleIntent applies only when this extra is missing.
        long maxMillisecs = 0L;
    	intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
        return intent;
    }
    
	/**
	 * Load the playlist if possible.
	 */
	private Playlist loadPlaylist(String filename, long maxMillisecs) {
    	Playlist playlist = null;
		// Stored in the field rather than a local, so a CANCEL arriving while load runs can mark
		// this loader.
		playlistStorage = new Playlist.PlaylistLoader();
    	if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled loader sets no status here, and a failed one sets ERROR_LOADING. Both
				// return null.
				if ((!playlistStorage.isCancelled()) && (!playlistStorage.hasFailed())) {
		            // Example: with maxMillisecs 60000 and a timestamp 90000 ms before
		            // currentTime, the age is 90000, above the limit, so the status is STALE; a
		            // timestamp later than currentTime gives a negative age and is also STALE.
		            long menuAgeMillisecs = currentTime - playlistStorage.timestamp;
		        	if (maxMillisecs <= 0 || (!((menuAgeMillisecs < 0) || (menuAgeMillisecs > maxMillisecs)))) {
		            	// Got a freshly loaded playlist
		            	playlist = playlistStorage.getPlaylist(this);
		            	PlaylistStatus status = PlaylistStatus.FRESH; 
		            	setStatus(status);
		            	
		            	// Notify any interested services that playlist has changed.
		            	AudioService.onPlaylistLoaded(playlist);
		        	} else {
		        		// Playlist is too old so don't use it.
		        		PlaylistStatus status;
		        		status = PlaylistStatus.STALE;
		
		        		setStatus(status);
		        	}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of PLAYLIST_NOT_LOADED can tell the two apart.
				PlaylistStatus status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
    	}
		// Null unless the playlist loaded, was not cancelled and was fresh enough; the status
		// field then says which case applied.
		return playlist;
	}

	/**
	 * Reads the value setStatus writes with commit, so it works from any context without a running
	 * service, and returns UNKNOWN until a first status is stored. The stored string is an enum
	 * name from setStatus, which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPref = wrapper.getSharedPreferences("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPref != null) {
	    	if (sharedPref.contains("STATUS")) {
	    		status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    
		return status;
	}
	
	/**
	 * Prefix shared by the action and broadcast names in this class, though not by the extra keys,
	 * which lack the Radio107141 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Moves the status through SAVING to SAVED and broadcasts PLAYLIST_SAVED with the filename. A
	 * null playlist, a null or empty filename, or an IOException from save instead ends at
	 * ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status;
		boolean success = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				
				// Replaces the field, so a later CANCEL marks this saver too; onDestroy leaves it
				// alone while the status is SAVING.
				playlistStorage = new Playlist.PlaylistLoader(playlist);
				if (playlistStorage != null) {
					try {
						playlistStorage.save(this, filename);
						status = PlaylistStatus.SAVED;
						setStatus(status);
						success = true;
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(intent);
					} catch (IOException ioException) {
						ioException.printStackTrace();
					}
				}
			}
		}
		
		if (!success) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, the static status helpers on other
	 * threads see the new value.
	 */
	private void setStatus(PlaylistStatus statusVal) {
		status = statusVal;
	    SharedPreferences sharedPref = this.getSharedPreferences("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPref != null) {
	    	SharedPreferences.Editor editor = sharedPref.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
	    }
	}

	/**
	 * Sends the current status field, so each caller sets the failing status first; filename and
	 * contentId are added only when they are not null.
	 */
	private void broadcastError(String filename, String contentId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
		}
		if (contentId != null) {
			intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", contentId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Based on the stored preference, not the field, so it reflects the last status written by any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * LOADING and EXPANDING both count as busy here; every other status, including UNKNOWN, gives
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here because the broadcasts in onHandleIntent, savePlaylist and broadcastError
        // all go through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }    	

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; otherwise a running or pending loader is marked
    	// CANCELLED through its state field.
    	if (status != PlaylistStatus.SAVING) {
        	if ((playlistStorage != null) && (playlistStorage.isRunning() || playlistStorage.isPending())) {
        		playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
    	
    	// The expander is cancelled whatever the status.
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// This local shadows the status field; the field itself changes only through setStatus,
    	// and broadcasts read this.status.
    	PlaylistStatus status;
    	if (intent != null) {
    		final String action = intent.getAction();
        	if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.LOAD".equals(action)) {
        		status = PlaylistStatus.LOADING;
        		setStatus(status);
        		
        		String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
        		// The default is used only when the extra is absent; createLoadIntent always
        		// supplies zero.
        		long maxMillisecs = intent.getLongExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        		Playlist playlist = null;
        		
        		// A null or empty filename fails at once with ERROR_LOADING and an error
        		// broadcast, without creating a loader.
        		if (filename != null && !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxMillisecs);
        		} else {
    				status = PlaylistStatus.ERROR_LOADING;
    				setStatus(status);

    				broadcastError(filename, null);
    				return;
        		}
        		
        		// Cancellation wins over any result: even a loaded playlist is dropped and
        		// CANCELLED_LOADING is broadcast instead.
        		if ((cancelled) || ((playlistStorage != null) && (playlistStorage.isCancelled())) ||
        			((expander != null) && (expander.isCancelled()))) {
        			status = PlaylistStatus.CANCELLED_LOADING;
        			setStatus(status);

        			broadcastError(filename, null);
        		} else if (playlist != null) {
        			if (playlist != null) {
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The static playlist is replaced before the broadcast goes out, so
        				// receivers calling getCurrentPlaylist see the new one.
        				currentPlaylist = playlist;
        				broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        				broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        				broadcaster.sendBroadcast(broadcastIntent);
        			}
        		} else {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status field says why nothing was returned: STALE, NOT_FOUND,
        			// or ERROR_LOADING.
        			broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", this.status.name());
        			broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        			broadcaster.sendBroadcast(broadcastIntent);
        		}
        	} else if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.EXPAND".equals(action)) {
        		status = PlaylistStatus.EXPANDING;
        		setStatus(status);
        		Playlist playlist = null;
    			// EXPAND works from the static current playlist; with none, it ends at
    			// ERROR_EXPANDING with neither filename nor id in the broadcast.
    			Playlist existingPlaylist = currentPlaylist;
    			String contentId = null;
    			if (existingPlaylist != null) {
    				contentId = existingPlaylist.id;
    				// A missing resource-id extra reads as 0.
    				int filesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
    				// Saving needs the flag and a filename other than the empty string; a null
    				// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
    				boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    				// A CANCEL that already arrived stops the expand before any resources are
    				// read.
    				if (cancelled) {
    					status = PlaylistStatus.CANCELLED_EXPANDING;
    					setStatus(status);

    					broadcastError(null, existingPlaylist.id);
    					playlist = null;
    					return;
    				} else if (existingPlaylist != null) {
    					Resources resources = getResources();
        				if (resources != null) {
    						// Kept in the field so a CANCEL can reach it; it is built from the
    						// existing id and title, and the lines below copy author, image,
    						// description and genre onto it.
    						expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
    						if (expander != null) {
    							String[] files = resources.getStringArray(filesResId);
    							String[] titles = resources.getStringArray(titlesResId);
    							String[] descriptions = resources.getStringArray(descriptionsResId);
    							String[] trackTypes = resources.getStringArray(trackTypesResId);
    							Playlist.PlaylistExpander expanderCopy = expander;
    							expanderCopy.author = existingPlaylist.author;
    							expanderCopy.imageUrl = existingPlaylist.imageUrl;
    							expanderCopy.description = existingPlaylist.description;
    							expanderCopy.genre = existingPlaylist.genre;
    							playlist = expanderCopy.addTracks(files, titles, descriptions, trackTypes).build();
    						}
    					}
    				}
    				// Cancellation during addTracks or build is checked before the result is used,
    				// so a cancelled expand leaves the current playlist in place.
    				if ((expander != null) && (expander.isCancelled())) {
    					status = PlaylistStatus.CANCELLED_EXPANDING;
    					setStatus(status);

    					broadcastError(null, existingPlaylist.id);
    				} else if (playlist != null) {
    					status = PlaylistStatus.EXPANDED;
    					setStatus(status);
    					
    					// Notify any interested services that playlist has changed.
    					AudioService.onPlaylistExpanded(existingPlaylist);
    					
        				if (playlist != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
        					broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        					broadcaster.sendBroadcast(broadcastIntent);
        				}
        				
        				// Saving runs after the broadcast and after currentPlaylist is replaced,
        				// so SAVED follows EXPANDED.
        				if (saveAfterExpanding) {
    						savePlaylist(playlist, filename);
        				}
    				} else {
    					status = PlaylistStatus.ERROR_EXPANDING;
    					setStatus(status);

    					broadcastError(null, contentId);
    				}
    			} else {
    				status = PlaylistStatus.ERROR_EXPANDING;
    				setStatus(status);

    				broadcastError(null, null);
    			}
        	} else if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.SAVE".equals(action)) {
        		status = PlaylistStatus.SAVING;
        		setStatus(status);
        		
        		String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
    			// Saves whatever static playlist is current at this moment; savePlaylist sets
    			// SAVING again and turns a null playlist into ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
        	} else if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.CANCEL".equals(action)) {
        		// Cancellation is handled in onStartCommand.
        	}
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while onHandleIntent is still busy with earlier work on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
    		if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
            	if (playlistStorage != null) {
            		playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
    			// The intent is still passed to super below, which queues it, and onHandleIntent
    			// treats a queued CANCEL as a no-op.
    			stopSelf();
    		}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
