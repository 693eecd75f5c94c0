/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loads go through loadPlaylist, expansion builds a new playlist from four resource string
 * arrays and may chain into savePlaylist, and saves write the static current playlist. Every
 * status change goes through setStatus, which keeps it in a volatile field and persists it to
 * private shared preferences so the static readStatus helpers can query it without a service
 * instance. Cancellation arrives in onStartCommand on the main thread and sets volatile state that
 * the worker checks after each step.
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

public class Radio194483_PlaylistManager extends IntentService {
	/** Broadcast when a playlist has been successfully loaded. */
	static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast when a playlist load fails. */
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast when a playlist has been successfully saved. */
	static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast when a playlist has been successfully expanded. */
	static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Error broadcast. */
	static final String BCAST_ERROR_OCCURRED = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.broadcast.ERROR";

	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so the handlers depend
	 * on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** Start the load process. */
	static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.action.LOAD";
	
	/** Start (or continue) the expansion process. */
	static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.action.EXPAND";
	
	/** Start the save process. */
	static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.action.SAVE";
	
	/** Cancel current action. */
	static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.action.CANCEL";

	/** Extra used to specify source file name. */
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	
	/** Extra used to return the playlist ID. */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Files array resource id. */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";

	/** Titles array resource id. */
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";

	/** Descriptions array resource id. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Track types array resource id. */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Save playlist after expanding */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Maximum age of a playlist in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra used to return playlist status. */
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	
	/** Default maximum playlist age (one day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/** Preference path. */
	private static final String PREF_PATH = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager";
	
	/**
	 * Preference key holding the status as an enum constant name, which readStatus parses back
	 * with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; replaced by a successful load or expand,
	 * and read by the save and expand actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Cancel flag. */
	private volatile boolean cancelled;

	/**
	 * Kept in a field, like loader, so onStartCommand and onDestroy can reach the running job from
	 * the main thread and cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;
	
	public Radio194483_PlaylistManager() {
		super("Radio194483_PlaylistManager");
	}

	/**
	 * Because the extra is 0L, loads started through this helper never end as STALE; an intent
	 * without the extra gets DEFAULT_MAX_AGE_MILLISECS in onHandleIntent instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// A maximum age of 0 disables the staleness check.
		Intent loadIntent = new Intent(Radio194483_PlaylistManager.ACTION_LOAD, null, 
				context,
				Radio194483_PlaylistManager.class);
		loadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_FILENAME,
				filename);
		loadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and passed the age check; otherwise
	 * returns null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING), while a
	 * cancelled load leaves status at LOADING for the caller to detect.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				playlist = null;

				// Captured before loading, so the time the load takes does not count toward the
				// playlist's age.
				final long nowMillisecs = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the playlist only after a successful load.
					final long diffMillisecs = nowMillisecs - loader.timestamp;
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, diff
					// exceeds the limit, so STALE is set and null is returned; a timestamp in the
					// future (negative diff) is also stale, and a max age of 0 skips the check.
					if (maxAgeMillisecs > 0 
							&& (diffMillisecs < 0
									|| diffMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/** Read the status from preferences.
	 * @param context 
	 *
	 * @return the current status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returned unchanged when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREF_PATH, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * @return the preferencePrefix
	 */
	public static String getPreferencePrefix() {
		// Appending the char '.' yields a String, the preference path followed by a dot.
		return PREF_PATH + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Save a playlist and broadcast the result.
	 * @param playlist the playlist to save
	 * @param filename the target file name
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException, and each
		// of these ends in ERROR_SAVING plus an error broadcast.
		boolean success = false;

		
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the loader field, so an ACTION_CANCEL in onStartCommand can mark it
			// cancelled, while onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			final Intent intent = new Intent();
			intent.setAction(Radio194483_PlaylistManager.BCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio194483_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			// Set before broadcastError because that method copies the status field into the
			// broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Set the playlist status and persist it to preferences.
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first for readers in this instance; the preference copy serves the
		// static helpers.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREF_PATH, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the persisted status is in place before the
				// worker moves on to the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	/** Broadcast an error with the current status.
	 * @param filename the file name, or null
	 * @param playlistId the playlist ID, or null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio194483_PlaylistManager.BCAST_ERROR_OCCURRED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so callers must set the failing status before calling this.
		intent.putExtra(Radio194483_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio194483_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio194483_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// GETTERS
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status rather than the field, so it answers even when no service
		// instance exists, reflecting whatever status was last written.
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status 
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status 
				|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here, before any intent is handled, because all broadcast paths use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {  
		// Cancel a running load unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// Only cancels a loader that is still pending or running.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Radio194483_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio194483_PlaylistManager.EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(Radio194483_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a cancelled load is reported as
					// CANCELLED_LOADING through the error broadcast rather than as
					// PLAYLIST_NOT_LOADED.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast playlist to any listeners.
								final Intent broadIntent = new Intent();
								broadIntent.setAction(Radio194483_PlaylistManager.BCAST_PLAYLIST_LOADED);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_FILENAME, filename);
								broadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadIntent);
							}
						} else {
							// Broadcast failure to any listeners.
							final Intent broadIntent = new Intent();
							broadIntent.setAction(Radio194483_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left in status, such as STALE or
							// NOT_FOUND.
							broadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_STATUS, status.name());
							broadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadIntent);
						}
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio194483_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static current playlist, so a playlist must already be
				// loaded or set; without one the outer else reports ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				
				String playlistId = null;

				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// extras must be supplied.
					final int filesResId = intent.getIntExtra(Radio194483_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio194483_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Radio194483_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Radio194483_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio194483_PlaylistManager.EXTRA_FILENAME);
					// An empty filename disables saving, but a null filename passes this test and
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && 
							intent.getBooleanExtra(Radio194483_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);										
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the source id, title and metadata copied
							// below; only the tracks come from the resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during expansion takes precedence over any playlist the
					// expander built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);										
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the source playlist; currentPlaylist is replaced with the
						// expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						// Make the expanded playlist current.
						if (expandedPlaylist != null) {
							// Broadcast playlist to any listeners.
							final Intent broadIntent = new Intent();
							broadIntent.setAction(Radio194483_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadIntent.putExtra(Radio194483_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadIntent);
						}

						// Save the playlist after expanding.
						if (saveAfter) {
							// Runs after the EXPANDED broadcast, so listeners get PLAYLIST_SAVED
							// or an error broadcast afterwards.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);									
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);									
					broadcastError(null, playlistId);
				}
			} else if (Radio194483_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Set here as well because savePlaylist only sets SAVING when its inputs are
				// valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(Radio194483_PlaylistManager.EXTRA_FILENAME));
			} else if (Radio194483_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	// THREADING

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect immediately
		// instead of waiting in the queue behind the running job.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio194483_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Stop as soon as possible.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		// The base class queues the intent for onHandleIntent, including ACTION_CANCEL, which then
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
