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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving playlists in the background.
 */
public class Radio194486_PlaylistManager extends IntentService {
	
	/**
	 * The playlist last loaded or expanded.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Set once a cancel request has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Background loader
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	
	/**
	 * Background expander
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Current status, also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Obtained in onCreate. Every result and error goes through it, so broadcasts reach only
	 * receivers in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Construct and return a Playlist created from the indicated file.
	 * Returns null if the playlist is stale or could not be loaded.
	 * 
	 * @param filename name of the playlist file
	 * @param maxAgeMillis maximum accepted age, 0 or less for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in a field, not a local, so that onStartCommand and onDestroy can mark it cancelled
		// from another thread while it runs.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Age is measured from when this load began. With the 24-hour default of
				// 86,400,000 ms, a file last checked 25 hours earlier has an age of 90,000,000 and
				// is stale.
				long loadStarted = System.currentTimeMillis();
				loadTask.load(this, filename);
				// On cancel this returns null without changing the status, which stays as the
				// caller set it. On failure it returns null with the status ERROR_LOADING.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (!loadTask.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Check to see if we need to get a fresh copy of the playlist
				long age = loadStarted - loadTask.timestamp;
				// A limit of 0 or less skips the check. A negative age, meaning a check time later
				// than the start, also counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// sharedPlaylist is not set here; that happens when the loaded broadcast is
					// sent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so callers without the service instance can query
	 * it. The preference file and key must match setStatus. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper target) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = target.getSharedPreferences("com.mivorio.dev130378.app151528.Radio194486.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPackagePrefix() {
		// Ends with a dot, because the action and broadcast names are appended to it.
		return "com.mivorio.dev130378.app151528.Radio194486.PlaylistManager.";
	}

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Radio194486_PlaylistManager() {
		super("Radio194486_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load the indicated playlist in the background.
	 * 
	 * @param context the calling context
	 * @param filename name of the playlist file
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194486_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent would apply its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // i.e. no age limit
		return intent;
	}
	
	static void setSharedPlaylist(Playlist _sharedPlaylist) {
		sharedPlaylist = _sharedPlaylist;
	}

	/**
	 * Saves the playlist to the given file
	 * 
	 * @param playlist the playlist to save
	 * @param filename name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The saver is stored in loadTask, so a cancel request reaches it. onDestroy leaves it
		// alone while the status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();   
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		// commit writes synchronously, so readStatus called from other components sees the new
		// value once this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app151528.Radio194486.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcast = new Intent();   
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the playlist that is currently loaded, or in the middle of
	 * being expanded. No guarantee that it is the playlist just loaded.
	 * 
	 * @return the shared playlist, or null
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns true if the stored status says a playlist is being expanded,
	 * otherwise false.
	 *  
	 * @param target context used to read the status
	 * @return whether a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper target) {
		return readStatus(target) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is being loaded or expanded, otherwise false.
	 * 
	 * @param target context used to read the status
	 * @return whether a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper target) {
		PlaylistStatus status = readStatus(target);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if a playlist is being saved or expanded, otherwise false.
	 * 
	 * @param target context used to read the status
	 * @return whether a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper target) {
		PlaylistStatus status = readStatus(target);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	/**
	 * Cancels pending or running work on shutdown. A loader is left untouched while the status is
	 * SAVING.
	 */
	@Override
	public void onDestroy() {
		// If currently saving don't destroy it
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if (loadTask.isPending() || loadTask.isRunning()) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) { // i.e. if it is pending or running
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Performs the load, expansion or save action with the parameters
	 * given in the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age
				// extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // default., =24hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					// Null covers stale, missing, failed and cancelled loads; the checks below
					// tell cancellation apart from the rest.
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancelled while loading
					if (cancelled 
							|| (loadTask != null && loadTask.isCancelled()) 
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (newPlaylist != null) {
						sendPlaylistLoadedBroadcast(filename, newPlaylist);
					}
					else {
						sendFailedToLoadBroadcast(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, because sharedPlaylist is static and another request can replace it
				// while this one runs.
				Playlist oldPlaylist = sharedPlaylist; // local copy of the playlist being expanded
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				// Each ID defaults to 0 when absent. Callers need to supply all four, since
				// getStringArray throws Resources.NotFoundException for an unknown ID.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expandTask != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);					
							
							// Carry the old playlist's author, image, description and genre over to the expanded one
							expandTask.author = oldPlaylist.author;
							expandTask.imageUrl = oldPlaylist.imageUrl;
							expandTask.description = oldPlaylist.description;
							expandTask.genre = oldPlaylist.genre;
							
							newPlaylist = expandTask.addTracks(files, titles, 
									descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked before the null result, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expandTask != null && expandTask.isCancelled()) {
					// Job cancelled - exit without saving
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the playlist as it was before expansion, not the expanded one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					// Broadcasts first, which also replaces sharedPlaylist, so a later save
					// failure still leaves the expansion reported and stored.
					sendPlaylistExpandedBroadcast(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; null leads to ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, cancelling is handled by onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent handles queued intents
	 * one at a time on a worker thread. Cancelling here reaches a task already running instead of
	 * waiting behind it in the queue. The cancelled flag is never reset, so it lasts for this
	 * service instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendPlaylistLoadedBroadcast(String filename, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();   
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the playlist for later requests
			sharedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistExpandedBroadcast(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();   
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the playlist for later requests
			sharedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendFailedToLoadBroadcast(String filename) {
		Intent intent = new Intent();   
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

}
