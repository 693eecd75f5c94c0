/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each step writes its progress as a
 * status name to shared preferences, so other components can poll it through the static status
 * helpers without a reference to the service. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE only work after a LOAD or setCurrentPlaylist has filled it. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the running loader or
 * expander while the worker is still busy.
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

public class Radio194488_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio194488.PlaylistManager."; 
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";
	/**
	 * Preferences file that setStatus writes and readStatus reads under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app151528.Radio194488.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Assigned in onCreate; every broadcast relies on it being set.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander hold the job in progress so a cancel can reach it; they are volatile
	 * because the main thread writes them in onStartCommand while the worker thread reads them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
		
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast report this
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    public Radio194488_PlaylistManager() {
        super("Radio194488_PlaylistManager");
    }

	/**
	 * Builds a LOAD intent for this service to handle on its worker thread.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194488_PlaylistManager.class);
		// A maximum age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; after a cancel the
	 * status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading, so the time spent loading does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with a one-day maximum (86400000 ms), a playlist stamped 90000000 ms ago is
			// stale; a timestamp in the future gives a negative age and is also treated as stale.
			long ageInMillisec = now - loader.timestamp;
			// A playlist older than the maximum age is not used.
			if ((maxAgeInMillisec > 0) && ((ageInMillisec < 0) || (ageInMillisec > maxAgeInMillisec))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
            // AudioService is told about the playlist here, before onHandleIntent stores it and
            // sends the loaded broadcast.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null && preferences.contains("STATUS")) {
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		} 
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to the error branch, as does an
	 * IOException; the early return keeps a successful save from reaching it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}		
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = 
			getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * The status extra carries the reason, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled
		// through its state field, and an expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Without the extra, the maximum age defaults to one day in milliseconds, while
        	// createLoadIntent passes 0 to turn the check off.
        	long maxAgeInMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
				return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxAgeInMillisec);
        	// Any cancel flag turns the result into CANCELLED_LOADING, even if a playlist was
        	// loaded.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
				return;
        	}
        	if (playlist != null) {
	        	if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
	        	}
        	} else {
				// The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = currentPlaylist;
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = playlist.id;
        	// Callers must pass all four array IDs; a missing extra reads as 0, which is not a
        	// valid resource ID for getStringArray.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename passes this test, so autoSave can be true; savePlaylist then rejects
    		// the filename and reports ERROR_SAVING.
    		boolean autoSave = !"".equals(filename) && 
    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				if (playlist != null) {
		        	Resources res = getResources();
		        	if (res != null) {
		        		// The expander copies the current playlist's id, title and metadata, then
		        		// appends tracks built from the four parallel string arrays.
		        		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			        	if (expander != null) {
			        		String files[] = res.getStringArray(filesResId);
			        		String titles[] = res.getStringArray(titlesResId);
	                        String descriptions[] = res.getStringArray(descriptionsResId);
	                        String trackTypes[] = res.getStringArray(trackTypesResId);
	                        expander.description = currentPlaylist.description;
	                        expander.imageUrl = currentPlaylist.imageUrl;
	                        expander.author = currentPlaylist.author;
	                        expander.genre = currentPlaylist.genre;
			        		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build(); 
			        	} else {
			        		playlist = null;
			        	}
		        	} else {
		        		playlist = null;
		        	}
				}
			}
        	// A cancel that arrives during addTracks or build is seen here, after the work has
        	// returned.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
        		return;
        	}
        	if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService receives currentPlaylist before setCurrentPlaylist below replaces
        		// it with the expanded playlist.
        		AudioService.onPlaylistExpanded(currentPlaylist);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs on the same worker thread after the expanded broadcast, moving the
				// status to SAVING and then to SAVED or ERROR_SAVING.
				if (autoSave) {
					savePlaylist(playlist, filename);
				}
        	} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// Saves whatever is in currentPlaylist; if it is null, savePlaylist reports
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent is still queued and later reaches onHandleIntent, which
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
