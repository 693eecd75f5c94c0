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
 * Loads, expands and saves a playlist in the background.
 * Broadcasts a message when the playlist is ready.
 */
public class Radio113817_PlaylistManager extends IntentService {

	// Actions for PlaylistManager
	private static final String ACTION_PLAYLIST_MANAGER = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.LOAD";
	/**
	 * Action names are matched with equals() in onHandleIntent. CANCEL is also matched in
	 * onStartCommand, so both checks must keep using the same constant.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.action.CANCEL";
	
	// Parameters for PlaylistManager
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";	
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";	
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	
	// Local broadcasts
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * setStatus and readStatus must use the same preferences name and mode, or readers will always
	 * see UNKNOWN.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.broadcast.";
		
	/** Playlist is loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";	
	/** Playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/** Playlist is not loaded.  The <code>status</code> parameter contains detail. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/** @return String with the common prefix of this service's constants. */
	public static String getActionPrefix() {
		// Only the action and broadcast names start with this prefix. The extra keys use a
		// different prefix.
		return "com.mivorio.dev130378.app151528.Radio113817.PlaylistManager.";
	}
	
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE read it, which means a
	 * LOAD or expansion must have succeeded earlier in this process.
	 */
	private static Playlist currentPlaylist;
	/** @return Playlist <code>playlist</code> most recently loaded or expanded. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/** Sets current playlist to given <code>playlist</code>. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Creates an intent to load a specific playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_MANAGER, null, context, Radio113817_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);// A max age of zero disables the staleness check.
		return intent;
	}
	
	/** The status of this PlaylistManager
	 * The values are stored in SharedPreferences so that the activities and services can detect
	 * when this service finishes. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loader handles loading and saving
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander handles expanding
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate before any intent is handled, and used from the worker thread afterwards.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing here ever clears it.
	 */
	private volatile boolean cancelled;
	
	/** Used internally by activities and services to read the status of this PlaylistManager
	 * which is stored in SharedPreferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			// Stored values are PlaylistStatus names written by setStatus. Renaming a constant
			// makes an older stored value throw IllegalArgumentException here.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** A PlaylistLoader or PlaylistExpander is currently loading or expanding? */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// This reflects the last committed status, not whether the service is running.
		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/** A PlaylistLoader or PlaylistExpander is currently saving or expanding? */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	/** A PlaylistExpander is currently expanding? */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public Radio113817_PlaylistManager() {
		super("Radio113817_PlaylistManager");
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Do not cancel the loader while saving
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Ignore if intent is null
		if (intent != null) {
			// Intents are handled one at a time on the worker thread. CANCEL is acted on in
			// onStartCommand, because here it would wait behind the job it is meant to stop.
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER.equals(action)) {
				// Loading
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// The default applies only when the extra is missing: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, one day. Intents from createLoadIntent always carry 0, which
				// disables the check.
				final long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				final Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading returns and wins over a returned
					// playlist. It can come from the service flag, the loader or the expander.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Loading cancelled
						// Broadcast message that loading was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// Playlist loaded successfully
						// Broadcast message that playlist loaded
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						// Playlist not loaded
						// Broadcast message that playlist has not loaded
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is whatever loadPlaylist last set, for example STALE or
						// NOT_FOUND.
						playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
						playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// No filename for the playlist
					// Broadcast message that loading failed
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename. A null filename is left out of the
					// error broadcast.
					this.broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				// Expanding
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final Playlist expandedPlaylist;
					final Resources resources;
					final String[] files, titles, descriptions, trackTypes;
					final int filesId, titlesId, descriptionsId, trackTypesId;
					boolean saveAfterExpanding = false;// Default is do not save playlist
					final String filename;
					
					// Every resource id must be supplied. The default 0 makes getStringArray throw
					// Resources.NotFoundException.
					filesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// Saving also needs the extra set to true, and is skipped for an empty
					// filename.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					// Make sure the job has not already been cancelled before starting this
					if (this.cancelled) {
						// Job cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						resources = this.getResources();
						if (resources != null) {
							// Create a PlaylistExpander
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								// Add parameters
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);
								Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								// No expander
								expandedPlaylist = null;
							}
						} else {
							// No resources
							expandedPlaylist = null;
						}
					}

					// This catches a cancel that arrived while expand() was running.
					if (this.expander != null && this.expander.isCancelled()) {
						// Expander cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Expander finished
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast message that playlist was expanded
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE intent writes the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// Save after expanding?
						if (saveAfterExpanding) {
							// The EXPANDED broadcast goes out before saving starts. savePlaylist
							// sends its own SAVED or error broadcast.
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expander finished (with no playlist)
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
				// Save
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				this.savePlaylist(playlist, filename);
			} else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
				// Cancel
				// See onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so the cancel reaches the
		// job already running. The intent is still queued, but onHandleIntent does nothing with
		// it.
		if (intent != null && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
			// Cancelling job
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when loading is cancelled, fails, finds no file or finds a stale file. Each
	 * case except cancel sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			// Load playlist from file
			try {
				// Taken before load() so the time spent loading is not counted as age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Loading was cancelled or failed
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Is playlist file timestamp acceptable?
					final long age = now - this.loader.timestamp;
					// Example: with maxAge 86,400,000 and a file modified 25 hours ago, age is
					// 90,000,000, so the result is STALE. A negative age, meaning the file time is
					// in the future, is also STALE. maxAge 0 disables both checks.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Playlist was older than maxAge parameter
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Loader succeeded
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Update AudioService with the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Cannot find file (no previous playlist?)
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Ends in exactly one of two outcomes: SAVED plus a saved broadcast, or ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Create a PlaylistLoader with the playlist so that it can save it
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					// Broadcast message that playlist was saved
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);

					// Returning here skips the failure broadcast below.
					return;
				} catch (IOException e) {
					// Cannot save
					e.printStackTrace();
				}
			}
		}
		// Saving failed
		// Broadcast message that saving failed
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously. Every caller sets the status before broadcasting, so a
	 * receiver calling readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// Save the status in class instance
		this.status = status;
		// Save the status in SharedPreferences so it can be read by the app without binding to this service
		SharedPreferences sharedPrefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE); 
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				sharedPrefEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from this.status, so setStatus must run before each call.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast message with the current error status
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

}
