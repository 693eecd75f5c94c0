/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-app receivers through local broadcasts whose actions
 * share getActionPrefix(). Each step records a PlaylistStatus both in the volatile status field
 * and in private SharedPreferences, so readStatus and the isLoading, isSaving and isExpanding
 * helpers can check progress from other components. A loaded or expanded playlist is kept in a
 * static field, and expand and save act on whatever that field holds, so both end in an error
 * status unless a playlist was set first. A CANCEL intent is handled at once on the main thread in
 * onStartCommand, which marks the active loader and expander cancelled so the worker's later
 * checks report a CANCELLED status.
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

public class Radio164217_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent replaces it on the worker thread; the same field holds the loader for loads
	 * and for saves.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Broadcasts read this field, so it must match what setStatus last wrote to the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared here, so later LOAD and EXPAND intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio164217.PlaylistManager";
	private static final String STATUS_PREFS_NAME = "STATUS";

	public Radio164217_PlaylistManager() {
		super("Radio164217_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app151528.Radio164217.PlaylistManager.";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio164217_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
		// 1000 * 60 * 60 * 24 * 0 is 0, and loadPlaylist treats any limit of 0 or less as no age
		// limit, so a stored playlist of any age is accepted.
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l * 0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus RetVal = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status was ever written; a stored string that names no constant
		// makes valueOf throw IllegalArgumentException.
		if ((preferences != null) && (preferences.contains(STATUS_PREFS_NAME)))
			RetVal = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFS_NAME, PlaylistStatus.UNKNOWN.name()));
			
		return RetVal;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here as well as in isLoading.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent call, since every result is sent through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Let's not cancel an in-progress save on exit.
		if (((status != PlaylistStatus.SAVING) && (playlistLoader != null)) &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Carries the current status name, so receivers can tell which failure or cancellation
	 * happened; a null filename or id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is set first, then commit() writes synchronously on the worker thread, so
	 * readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newValue) {
		status = newValue;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_NAME, newValue.name());
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist RetVal = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;

		try {
			// Example with the default one-day limit of 86,400,000 ms: a file stamped 100,000,000
			// ms before now gives an age above the limit, so status becomes STALE and null is
			// returned; a timestamp later than now gives a negative age and is also STALE.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On cancel no status is set here, so it stays LOADING and null is returned.
			if ((playlistLoader.isCancelled() == false) && (playlistLoader.hasFailed() == false)) {
				long ageInMilliseconds = now - playlistLoader.timestamp;
				if ((maxAgeInMilliseconds <= 0) ||
						((ageInMilliseconds >= 0) && (ageInMilliseconds <= maxAgeInMilliseconds))) {
						RetVal = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(RetVal);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return RetVal;
	}

	/**
	 * A null or empty filename or a null playlist fails at once with ERROR_SAVING, without
	 * creating a loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, replacing any load loader; onDestroy leaves it running
			// because status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so load, expand and save never
	 * overlap each other.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
				// One day, 86,400,000 ms, applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Even after a successful load that set FRESH, a cancel flag on the instance,
					// loader or a leftover expander turns the result into CANCELLED_LOADING and
					// the playlist is not stored.
					if (!cancelled &&
							((playlistLoader == null) ||
							(playlistLoader.isCancelled() == false)) &&
							((playlistExpander == null) ||
									(playlistExpander.isCancelled() == false))) {
						if (playlist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(playlist);
							notificationIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
							notificationIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						} else {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notificationIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
							notificationIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local copy shadows the static field, so the whole expansion works on one
				// snapshot even if another thread sets a new playlist.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String oldPlaylistId = currentPlaylist.id;
					// Each id defaults to 0 when its extra is missing, and getStringArray(0)
					// throws Resources.NotFoundException, so all four extras must be sent.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this check and
					// savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.genre = currentPlaylist.genre;
								playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the built playlist, so a cancel that arrives while tracks are
					// being added wins over a finished result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the pre-expansion snapshot, not the expanded playlist.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist before the broadcast and before any
							// save below, so the save writes the expanded one.
							setCurrentPlaylist(playlist);
							notificationIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
						// The save overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is stored or
				// the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Intent is already consumed by onStartCommand() and things are already in motion.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
	 * waiting behind the intent being handled; stopSelf() ends the service, so intents still
	 * queued are not handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
