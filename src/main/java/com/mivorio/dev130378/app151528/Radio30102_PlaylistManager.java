/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Each action first records
 * a PlaylistStatus through setStatus, which also persists it to shared preferences, so other
 * components can poll it through the static getStatus helpers. The loaded or expanded playlist is
 * held in a static field shared across service instances, and the expand and save actions read it
 * back. A cancel intent is acted on in onStartCommand, before it is queued, by flagging the
 * running loader or expander so the worker thread notices it.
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

public class Radio30102_PlaylistManager extends IntentService {
	/**
	 * Also serves as the name of the shared preferences file that holds the persisted status.
	 */
	private static final String PREFERENCES_KEY_PREFIX = "com.mivorio.dev130378.app151528.Radio30102.PlaylistManager";
	// Intent extras use a key prefix without the station name
	private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";
	/**
	 * Actions and broadcasts are built from this prefix, while extras use EXTRA_KEY_PREFIX.
	 */
	static final String PREFIX = PREFERENCES_KEY_PREFIX + ".";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives the service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Radio30102_PlaylistManager() {
		super("Radio30102_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
	 * fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio30102_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Returns null when the stored playlist is missing, unreadable, cancelled or older than maxAge
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment the load started. For example, with maxAge
				// 86,400,000 and a file timestamp 90,000,000 ms before loadTime, the age exceeds
				// maxAge and the result is STALE. A timestamp later than loadTime gives a negative
				// age, which is also STALE.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns without setting a status; the caller checks for
				// cancellation and reports it.
				if (loader.isCancelled()) return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				if (maxAge > 0) {
					long lastMod = loader.timestamp;
					long age = loadTime - lastMod;
					if (age<0 || age>maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// This is the only path that sets FRESH and notifies AudioService. The caller, not
				// this method, stores the result in currentPlaylist.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when no service instance exists, and returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Radio30102_PlaylistManager.PREFERENCES_KEY_PREFIX, Context.MODE_PRIVATE);
		if (preferences!=null && preferences.contains(Radio30102_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and a saved broadcast is sent. A null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				 try {
					 loader.save(this, filename);
					 setStatus(PlaylistStatus.SAVED);
					 Intent intent = new Intent();
					 intent.setAction(BROADCAST_PLAYLIST_SAVED);
					 intent.addCategory(Intent.CATEGORY_DEFAULT);
					 intent.putExtra(EXTRA_FILENAME, filename);
					 broadcastManager.sendBroadcast(intent);
					 // Returning here keeps a successful save from falling through to the error
					 // path below.
					 return;
				 }
				 catch (IOException e) {
					 e.printStackTrace();
				 }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call on another thread sees the new value once
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_KEY_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this manager; the service lifecycle runs onCreate
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override	
	public void onDestroy() {
		// The loader is left alone while saving so that an in-progress save is not marked
		// cancelled. Pending or running loads are cancelled by setting the loader's state
		// directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending()||loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms, one day.
				// createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load that finished but was
					// cancelled reports CANCELLED_LOADING through the error broadcast instead of
					// announcing the playlist.
					if ((cancelled) || ((loader!=null)&& loader.isCancelled()) || ((expander!=null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentl = new Intent();
								intentl.setAction(BROADCAST_PLAYLIST_LOADED);
								intentl.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intentl.putExtra(EXTRA_FILENAME, filename);
								intentl.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentl);
							}
						}
						else {
							// The status here comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent intentl = new Intent();
							intentl.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentl.addCategory(Intent.CATEGORY_DEFAULT);
							intentl.putExtra(EXTRA_STATUS, status.name());
							intentl.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentl);
						}
					}
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first. Otherwise the else branch reports ERROR_EXPANDING with neither a filename
				// nor an id.
				final Playlist playlist = Radio30102_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each of these extras names a string-array resource, and the four arrays are
					// passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the extra to be true and the filename to be non-empty. A
					// null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current id and title and then copies author,
							// image, description and genre, so the expanded playlist keeps the
							// same id and metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files =  resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while addTracks or build
					// is running on this thread.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent intentl = new Intent();
								intentl.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentl.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before saving, so a save after
								// expanding writes the expanded playlist.
								currentPlaylist = newPlaylist;
								intentl.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(intentl);
							}
							if (save) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist works on currentPlaylist, so if no playlist has been loaded yet the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancellation is handled here on the main thread because IntentService queues intents
			// in order, so a cancel would otherwise reach onHandleIntent only after the running
			// load or expand had finished. The flags set here are read by the worker thread, and
			// stopSelf leads to onDestroy, which cancels any remaining work.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent still passes to super and is queued, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
