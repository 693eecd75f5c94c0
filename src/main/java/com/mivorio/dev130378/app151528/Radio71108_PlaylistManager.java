package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving Playlists.
 */
public class Radio71108_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix. Receivers must build matching names from
	 * getPrefix(). The extra keys below use their own literal prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.";

	/**
	 * Key in shared preferences. The value is a PlaylistStatus name parsed back with valueOf, so
	 * renaming an enum constant stops older stored values from being read.
	 */
	private static final String STATUS = "STATUS";

	// IntentService can perform tasks based on a request parameters.
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Action parameters
	private static final String FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_NAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";

	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Static fields
	private static Playlist currentPlaylist;

	// The manager maintains a reference to its loader and expander, used for the purposes of
	// cancelling tasks.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	// Local status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio71108_PlaylistManager() {
		super("Radio71108_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Creates an intent to load a playlist file.
	 * 
	 * @param context
	 *            the Context for the applications package manager
	 * @param filename
	 *            the filename to load the playlist from
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71108_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);

		// Will cause any file, no matter what age, to be loaded.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist from a saved file.
	 * 
	 * @param filename
	 *            the filename to load the playlist from
	 * @param maxAgeMillisecs
	 *            the maximum age of the file, in milliseconds, beyond which it is considered stale
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. The
		// status set here is the only record of which case happened.
		Playlist playlist = null;

		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Taken before loading, so age is measured from when the request started, not when
				// reading finished.
				long now = System.currentTimeMillis();

				// loader.load throws FileNotFoundException and IOException - FileNotFound is more
				// specific so it is handled first down below.
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diffTimeMillisecs = now - loader.timestamp;

					// With maxAgeMillisecs 86400000, a file stamped 90000000 ms ago is STALE. A
					// stamp in the future (negative difference) is also STALE. Zero or negative
					// maxAgeMillisecs turns the age check off.
					if (maxAgeMillisecs > 0 && (diffTimeMillisecs < 0 || diffTimeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about fresh loads, never stale ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Do not change the loader to null, or else, for async operations, its status makes it
		// impossible later to cancel the operation since it will no longer exist.

		return playlist;
	}

	/**
	 * Returns the current playlist from memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the current status that was last saved to the application shared preferences.
	 * 
	 * @param context
	 *            the Context for the applications package manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when nothing has been stored yet. The preferences file name must match the one
		// in setStatus.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev130378.app151528.Radio71108.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusString;

			if (preferences.contains(STATUS)) {
				statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}

		return result;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to a file.
	 * 
	 * @param playlist
	 *            the playlist to be saved
	 * @param filename
	 *            the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// Starts true so a null playlist or an empty filename falls through to ERROR_SAVING.
		boolean error = true;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// Stored in the field so a cancel arriving through onStartCommand can reach the
				// save in progress.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						// throws IOException
						loader.save(this, filename);

						error = false;
						setStatus(PlaylistStatus.SAVED);

						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(FILENAME, filename);
						localBroadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Do not change the loader to null, or else, for async operations, its status
					// makes it impossible later to cancel the operation since it will no longer
					// exist.
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit rather than apply so the value is on disk before the next step. readStatus
	 * callers on other threads then see it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev130378.app151528.Radio71108.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell the cause apart. Call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_NAME, status.name());

		if (filename != null)
			intent.putExtra(FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the save is not marked cancelled part way
		// through.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread. A queued CANCEL still arrives
		// here and does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);

				// This one-day default applies only when the extra is absent. createLoadIntent
				// always sends 0, which disables the age check.
				final long maxAgeMillisecs = 1000L * 60L * 60 * 24; // one day = 24 hrs = 1440 mins =
																	// 86400 secs
				final long maxAgeMillisecs2 = intent.getLongExtra(MAX_AGE_MILLISECS, maxAgeMillisecs);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs2);

					// Checked after loading because a cancelled load returns normally with a null
					// playlist.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								intent2.putExtra(FILENAME, filename);
								intent2.putExtra(PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(intent2);
							}
						} else {
							// Notify that playlist could not be loaded
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers whether the file was STALE, NOT_FOUND or
							// failed.
							intent2.putExtra(STATUS_NAME, status.name());
							intent2.putExtra(FILENAME, filename);
							localBroadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever LOAD left in currentPlaylist. With none, it ends as
				// ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					// Captured now so error broadcasts name the playlist even when expansion
					// fails.
					String playlistId = unexpandedPlaylist.id;

					String filename;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					boolean saveAfterExpanding;

					filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
					// Only an empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist and ends as ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					boolean cancelReported = false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						cancelReported = true;
					} else if ((null != unexpandedPlaylist)) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// The expander builds a new playlist, so playback settings are
								// copied across from the unexpanded one.
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;

								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}

					// Cancellation wins over any result the expander returned.
					if (cancelReported) {
						// Already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, not the
						// result.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						// Notify playlist has been expanded, with the expanded playlist's ID
						// as an intent parm.
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(intent2);
						}

						// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist.
							savePlaylist(playlist, filename);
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
				// A null currentPlaylist or missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets a cancel reach a task already
	 * running on the worker thread. The CANCEL intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
}
