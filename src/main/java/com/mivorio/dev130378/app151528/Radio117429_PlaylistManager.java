/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it, with each outcome
 * reported through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so static helpers such as getStatus can read progress without a
 * service instance. The loaded or expanded playlist lives in a static field shared by every
 * caller. Cancel requests skip the intent queue in onStartCommand, which sets a flag and cancels
 * the active loader or expander; the queued handlers check both after their work returns.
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

public class Radio117429_PlaylistManager extends IntentService
{
/**
 * Actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
 */
private static final String ACTION_LOAD =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.action.CANCEL";

/**
 * Sent through LocalBroadcastManager, so only receivers in this app's process get them; ERROR
 * carries EXTRA_STATUS plus the filename or playlist id when known.
 */
private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.broadcast.ERROR";

/**
 * Extra keys use a shorter prefix than the actions, so they do not start with getActionPrefix.
 */
private static final String EXTRA_FILENAME =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
private static final String EXTRA_STATUS =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";

/**
 * Status is persisted in this preferences file so it outlives the service instance and can be read
 * statically.
 */
private static final String SHARED_PREFS_FILENAME =
		"com.mivorio.dev130378.app151528.Radio117429.PlaylistManager";
private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

private LocalBroadcastManager localBroadcastManager;
/**
 * Static, so it outlives each service instance; it holds the last loaded or expanded playlist and
 * is the input to EXPAND and SAVE.
 */
private static Playlist currentPlaylist;
/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker thread, and both sides touch these.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Never cleared once set, so any LOAD or EXPAND this instance handles afterwards ends as
 * cancelled.
 */
private volatile boolean cancelled;

/**
 * Mirrors the persisted status; broadcasts read it for EXTRA_STATUS.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


/**
 * Max age 0 makes loadPlaylistFile accept a saved playlist of any age; an intent without this
 * extra gets one day (86,400,000 ms) instead.
 */
static Intent createLoadIntent(Context context,String filename)
{
	Intent intent =
			new Intent(
					ACTION_LOAD,
					null,
					context,
					Radio117429_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * Uses the persisted status, so it reflects the last step any instance recorded, even after the
 * service has stopped.
 */
static boolean isLoadingOrExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
}

static boolean isExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
}

static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}

static void setCurrentPlaylist(Playlist playlist)
{
	currentPlaylist = playlist;
}

/**
 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
 * stored string is not a PlaylistStatus name.
 */
static PlaylistStatus getStatus(ContextWrapper context)
{
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPrefs = context.getSharedPreferences(
			SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	if (sharedPrefs != null &&
			sharedPrefs.contains(SHARED_PREFS_STATUS_KEY)) {
		status = PlaylistStatus.valueOf(
				sharedPrefs.getString(SHARED_PREFS_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}

/**
 * Common start of every ACTION_ and BROADCAST_ string in this class.
 */
public static String getActionPrefix()
{
	return "com.mivorio.dev130378.app151528.Radio117429.PlaylistManager.";
}

public Radio117429_PlaylistManager()
{
	super("Radio117429_PlaylistManager");
}

@Override
public void onCreate()
{
	super.onCreate();
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
	// The loader is left alone while status is SAVING, so the loader that savePlaylist created is
	// not cancelled mid-save; the expander is cancelled in any status.
	if (status != PlaylistStatus.SAVING &&
			loader != null &&
					(loader.isRunning() || loader.isPending())) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if (expander != null &&
			(expander.isRunning() || expander.isPending()))
		expander.cancel();
	super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	// expander while onHandleIntent is still busy; the cancel intent is still passed to super and
	// reaches onHandleIntent, where it does nothing.
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent)
{
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylistFile(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a playlist that finished loading
				// is discarded if a cancel arrived meanwhile.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success; failed or cancelled
						// loads keep the previous one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// EXTRA_STATUS holds whatever loadPlaylistFile left: STALE, NOT_FOUND or
					// ERROR_LOADING. A failure reported by the loader without throwing also
					// gives ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// A null or empty filename loads nothing and reports ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works on the static current playlist, so a LOAD or setCurrentPlaylist must come
			// first; with none, the outer else reports ERROR_EXPANDING without an id.
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				String playlistId = playlist.id;
				// Missing resource ids default to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null one leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = "".equals(savedFilename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expandedPlaylist = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
		
	    	    // A cancel arriving during addTracks or build is seen here through the expander,
	    	    // since the cancelled flag was checked only before expanding.
	    	    if (expander != null && expander.isCancelled()) {
	    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, playlistId);
	    	    } else if (expandedPlaylist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);

		        	// AudioService gets the original playlist, before currentPlaylist is swapped
		        	// for the expanded one.
		        	AudioService.onPlaylistExpanded(playlist);
		        	
			     	if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
			     	
			     	if (saveAfterExpand) {
			     		// Status then moves to SAVING and SAVED or ERROR_SAVING, so EXPANDED stays
			     		// the final status only when no save is asked for.
			     		savePlaylist(expandedPlaylist, savedFilename);
			     	}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever the static playlist holds; null gives ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
     		savePlaylist(playlist,filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
}

private Playlist loadPlaylistFile(String filename,long maxAgeMillisecs)
{
	Playlist playlist = null;

	// Stored in the field before load runs so a cancel on the main thread can mark it cancelled
	// mid-load.
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			// now is taken before load, so loading time is not counted in the age. Example: maxAge
			// 86,400,000 and a timestamp 90,000,000 ms before now give STALE and a null playlist;
			// a timestamp after now gives a negative age, also STALE unless maxAge is 0 or less.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (!loader.isCancelled() &&
					!loader.hasFailed()) {
				long age = now - loader.timestamp;
				// a max age of zero or less means any age is accepted
				if (maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
		     	    AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// map a missing file to NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException  e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	
	return playlist;
}

private void savePlaylist(Playlist playlist,String filename)
{
	if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} else {
		// Set again because EXPAND calls this directly without passing through the SAVE branch.
		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, so onDestroy now sees the save loader and spares it only
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);	

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException  e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}

/**
 * commit writes synchronously on the worker thread, so the status is stored before any broadcast
 * that follows and a receiver calling getStatus sees it.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	SharedPreferences sharedPrefs = getSharedPreferences(
			SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	if (sharedPrefs != null) {
		SharedPreferences.Editor edit = sharedPrefs.edit();
		if (edit != null) {
			edit.putString(SHARED_PREFS_STATUS_KEY, status.name());
			edit.commit();
		}
	}
}

/**
 * EXTRA_STATUS comes from the field, so setStatus must run before this call for the broadcast to
 * carry the right reason.
 */
private void broadcastError(String filename,String playlistId)
{
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
		broadcast.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	localBroadcastManager.sendBroadcast(broadcast);
}
} // PlaylistManager
