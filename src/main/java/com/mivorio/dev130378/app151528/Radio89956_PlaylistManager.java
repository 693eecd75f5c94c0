/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. The action of each Intent picks the branch in
 * onHandleIntent. A playlist produced by a load or an expand becomes the static current playlist,
 * which later expand and save requests work on. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static status queries can answer from any component. A
 * cancel intent is caught in onStartCommand before it is queued, and it flags the running loader
 * and expander.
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

public class Radio89956_PlaylistManager extends IntentService {
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * These initializers run before ACTION_PREFIX is declared. That works because a static final
	 * String with a literal value is a compile-time constant, so getActionPrefix already returns
	 * it filled in.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.";
	// Intent extras use a prefix without the "Radio89956." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the "STATUS" key read by getStoredStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev130378.app151528.Radio89956.PlaylistManager";
	/**
	 * Kept in memory for broadcastError, which copies its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, for a load or a save; onStartCommand and onDestroy reach
	 * into it to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared with the static getters and setters; a successful load or expand
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a loader, publishes that loader so a cancel can reach it, and writes the
	 * file. Success sends PLAYLIST_SAVED with the file name; an IOException falls through to the
	 * same error path as bad input.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader savePlaylistLoader = new Playlist.PlaylistLoader(playlist);
			loader = savePlaylistLoader;
			if (savePlaylistLoader == null) {
				return;
			}
			Throwable exception = null;
			try {
				savePlaylistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() +
					"broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(
					Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					EXTRA_PREFIX + "extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex) {
				exception = ex;
			}
			exception.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// No playlist id is sent, because this path can run with a null playlist.
		broadcastError(fileName, null);
	}
	
	/**************/
	// Broadcasts /
	/**************/
	
	private LocalBroadcastManager broadcastManager;
	
	/********************/
	// INTENT METHODS /
	/********************/
	
	static Intent createLoadIntent(Context context, String fileName) {
		// The max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file however old it is. An intent without this extra gets a one-day limit instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
		                           Radio89956_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	public Radio89956_PlaylistManager() {
		super("Radio89956_PlaylistManager");
	}
	
	/*************/
	// GETTERS /
	/*************/
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*******************/
	// STATIC GETTERS /
	/*******************/
	
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet, for example before the first
		// request has run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
			    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**********************/
	// STATIC SETTERS /
	/**********************/
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/***********************/
	// PRIVATE SETTERS /
	/***********************/
	
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so a getStoredStatus call made after this returns sees the
		// new value.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/*******************/
	// PRIVATE METHODS /
	/*******************/
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		Playlist.PlaylistLoader loadPlaylistLoader = new Playlist.PlaylistLoader();
		loader = loadPlaylistLoader;
		if (loadPlaylistLoader == null) return loadedPlaylist;
		try {
			long nowMilliSecs = System.currentTimeMillis();
			// Runs on the worker thread; onStartCommand can cancel it meanwhile by setting
			// loader.state.
			loader.load(this, fileName);
			// A failed load without an exception returns null with status ERROR_LOADING.
			if (loader.isCancelled()) return loadedPlaylist;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			}
			
			// The start time is taken before the load. For example, with the one-day default of
			// 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE. A timestamp later than
			// the start time gives a negative age and is also STALE. A max age of 0 or less skips
			// the check.
			long ageMillisecs = nowMilliSecs - loader.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			
			loadedPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent sends its own broadcast.
			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		} catch (FileNotFoundException ex) {
			// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
			// apart from a read failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex2) {
			ex2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	/**
	 * The status extra carries the current status field, so each caller sets the error status
	 * before calling.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			EXTRA_PREFIX + "extra.STATUS", status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra(
				EXTRA_PREFIX + "extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(
				EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/*******************/
	// OVERRIDE METHODS /
	/*******************/
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast is sent from onHandleIntent, which only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so its write is not marked cancelled. A running
		// load and a running or pending expander are cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING &&
		        loader != null &&
		        loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Recorded before the file name check, so isLoadingOrExpanding reports true as soon as
			// the request starts.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(
			    EXTRA_PREFIX + "extra.FILENAME");
			// Defaults to 86,400,000 ms (24 × 60 × 60 × 1000), one day, when the intent has no max
			// age extra.
			long maxAge = intent.getLongExtra(
			                  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			                  (long) (24 * 60 * 60 * 1000));
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// A cancel can arrive while the load runs, so the flags are checked after it returns.
			// A cancelled load reports CANCELLED_LOADING through the error broadcast rather than
			// through PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) ||
			        (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() +
					                "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
					    EXTRA_PREFIX + "extra.FILENAME", fileName);
					broadcastIntent.putExtra(
					    EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Covers not found, stale and failed loads; the status extra tells them apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() +
				                          "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(
				    Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
				    EXTRA_PREFIX + "extra.STATUS",
				    status.name());
				broadcastIntent.putExtra(
				    EXTRA_PREFIX + "extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist loadedPlaylist = null;
			String playlistId = null;
			// Works on the playlist left by an earlier load or expand. With none, the branch ends
			// in ERROR_EXPANDING with no playlist id.
			Playlist playlistToExpand = currentPlaylist;
			Resources resources;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
				String playlistName = playlistToExpand.title;
				// Each id defaults to 0, which is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it. The caller must supply all four ids.
				int filesResId = intent.getIntExtra(
				                     EXTRA_PREFIX + "extra.FILES_RES_ID",
				                     0);
				int titlesResId = intent.getIntExtra(
				                      EXTRA_PREFIX + "extra.TITLES_RES_ID",
				                      0);
				int descriptionsResId = intent.getIntExtra(
				                            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
				                            0);
				int trackTypesResId = intent.getIntExtra(
				                          EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
				                          0);
				String fileName = intent.getStringExtra(
				    EXTRA_PREFIX + "extra.FILENAME");
				// True only when the SAVE_AFTER_EXPANDING extra is true and the file name is not
				// empty. A missing file name still gives true, and savePlaylist then rejects it
				// with ERROR_SAVING.
				boolean saveAfterExpanding = !(
				                                 "".equals(fileName) || !intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlistToExpand != null) {
					resources = getResources();
					if (resources != null) {
						expander =
						    new Playlist.PlaylistExpander(playlistId, playlistName);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(
							                         filesResId);
							String[] titles = resources.getStringArray(
							                      titlesResId);
							String[] descriptions = resources.getStringArray(
							                            descriptionsResId);
							String[] trackTypes = resources.getStringArray(
							                          trackTypesResId);
							// Copies the metadata of the current playlist so the expanded playlist
							// keeps it.
							expander.author = playlistToExpand.author;
							expander.genre = playlistToExpand.genre;
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							loadedPlaylist = expander.addTracks(
							                     fileNames, titles,
							                     descriptions, trackTypes).
							                 build();
						}
					}
				}
				
				// A cancel can land during addTracks or build, so the expander is checked again
				// once it finishes.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (loadedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() +
						                          "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(
						    EXTRA_PREFIX + "extra.PLAYLIST_ID",
						    loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after EXPANDED has been broadcast, and it overwrites the status
					// with SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(loadedPlaylist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			String fileNameToSave = intent.getStringExtra(
			                            EXTRA_PREFIX + "extra.FILENAME");
			
			savePlaylist(playlistToSave, fileNameToSave);
		} else if (ACTION_CANCEL.equals(action)) {}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag the loader and expander while onHandleIntent is
		// still busy with an earlier intent on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
