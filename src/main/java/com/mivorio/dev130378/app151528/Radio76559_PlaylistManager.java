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
 * Runs one intent at a time on a worker thread, while cancel requests arrive in onStartCommand()
 * on the main thread. That is why the shared state below is volatile.
 */
public class Radio76559_PlaylistManager extends IntentService {
	/**
	 * Loads, expands and saves playlists. All of its entry points are intents sent using
	 * the Context's startService() method.
	 */

	private volatile boolean cancelled;
	/**
	 * Replaced on every load or save, so a cancel always targets the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist that was most recently loaded or expanded */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;


	private static final String ACTION_LOAD = getActionPrefix() + "LOAD";

	/**
	 * Creates an intent that loads a saved playlist. A maximum age of 0 skips the
	 * freshness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76559_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		// 0 disables the age check. An intent without this extra gets the one-day default in
		// onHandleIntent() instead.
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, path);

				// was the playlist read successfully?
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// if there's a maximum age for the data, check whether it's fresh
					if (maxAgeMillis > 0) {
						// For example, saved at 1,000 ms and loaded at 86,401,000 ms gives a delta
						// of 86,400,000. That equals one day, so it is still fresh.
						long savedCreationDelta = timestamp - playlistLoader.timestamp;
						// A negative delta means the saved time is later than now. This is treated
						// as stale, like an over-age file.
						if (savedCreationDelta < 0 || savedCreationDelta > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
							// Returns before createPlaylist(), so AudioService never receives
							// stale data. The caller then broadcasts PLAYLIST_NOT_LOADED with
							// status STALE.
							return null;
						}
					}

					// load the audio playlist
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// set the static playlist on the audio service
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					// When the load is cancelled, the status is left as the caller set it; a
					// failure sets ERROR_LOADING.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Returns UNKNOWN if no status was ever stored. The stored text must be an enum name as
	 * written by setStatus(), otherwise valueOf() throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs =
			context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		if (prefs != null && prefs.contains("STATUS")) {
			//read in the string that corresponds to the status property
			//and convert the string into an instance of the enum
			result = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return result;
	}


	public static String getPrefix() {
		return "com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.";
	}

	private static String getActionPrefix() {
		return getPrefix() + "action.";
	}

	private static String getBroadcastPrefix() {
		return getPrefix() + "broadcast.";
	}

	/**
	 * Unlike getPrefix(), this has no Radio76559 segment. Senders and receivers must use this
	 * exact extra prefix.
	 */
	private static String getExtraPrefix() {
		return "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
	}

	public Radio76559_PlaylistManager() {
		//used to name the worker thread, important only for debugging.
		super("Radio76559_PlaylistManager");
	}

	/**
	 * Sets the static Playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist survives the service being destroyed and recreated between
		// intents.
		loadedPlaylist = playlist;
	}

	private static String getPreferencesName() {
		return "com.mivorio.dev130378.app151528.Radio76559.PlaylistManager";
	}

	private static final String ACTION_SAVE = getActionPrefix() + "SAVE";


	private void savePlaylist(Playlist playlist, String filename) {

		// no work to do if there's no playlist or no filename
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null filename is left out of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save the new playlist
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				// Set before broadcasting, so receivers that call readStatus() see SAVED.
				setStatus(PlaylistStatus.SAVED);

				//broadcast intent with action of PLAYLIST_SAVED
				Intent intent = new Intent();
				intent.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when save() threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status of the playlist manager. Also saves it to a preferences
	 * value so other activities can get it at any time.
	 */
	private void setStatus(PlaylistStatus status) {
		// Committed synchronously so the status is already stored before any broadcast that
		// follows.
		this.status = status;

		final SharedPreferences prefs =
			getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);

		if (prefs != null) {
			//Editor allows us to edit the SharedPreferences
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				//save the edits synchronously
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message.
	 */
	private void broadcastError(String filename, String playlistId) {
		//tell observers that the operation failed
		Intent intent = new Intent();
		intent.setAction(getBroadcastPrefix() + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current field, so callers must call setStatus() before this.
		intent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the Playlist that was most recently loaded or expanded by the playlist manager.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	private static final String ACTION_EXPAND = getActionPrefix() + "EXPAND";

	/**
	 * Returns true if {@link Radio76559_PlaylistManager} is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if {@link Radio76559_PlaylistManager} is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if {@link Radio76559_PlaylistManager} is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the playlist loader if it is still busy and not saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			playlistLoader.isRunning()) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// cancel the playlist expander if it is still busy
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/** Process commands sent to it as intents */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, path;
		Playlist playlist;
		long longExtra;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				//"FILENAME" is the saved playlist file, "MAX_AGE_MILLISECS" is the max data age in millis
				path = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				//defaults to one day
				longExtra = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
				// A null or empty path fails without touching the loader.
				if (path != null && !"".equals(path)) {
					playlist = loadPlaylist(path, longExtra);
					// report a cancellation if the service, the loader or the expander was cancelled
					if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
						// Cancellation is checked before the null playlist, so a cancelled load
						// reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
						return;
					} else if (playlist == null) {
						// notify any observers that the playlist couldn't be loaded
						Intent str = new Intent();
						str.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
						str.addCategory(Intent.CATEGORY_DEFAULT);
						// Here this is the status loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						str.putExtra(getExtraPrefix() + "STATUS", status.name());
						str.putExtra(getExtraPrefix() + "FILENAME", path);
						broadcastManager.sendBroadcast(str);
						return;
					} else {
						//if succesfully loads playlist, send message back
						if (playlist != null) {
							// notify any observers that a new playlist has been loaded
							Intent str = new Intent();
							str.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
							str.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated only on success, so a failed load keeps the previous
							// playlist for later EXPAND and SAVE requests.
							loadedPlaylist = playlist;
							str.putExtra(getExtraPrefix() + "FILENAME", path);
							str.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
							//broadcast intent with action of PLAYLIST_LOADED
							broadcastManager.sendBroadcast(str);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				String savePath;
				int savedResId;
				int stringTitlesResId;
				int stringDescriptionsResId;
				int stringTrackTypesResId;
				Playlist expandedPlaylist = null;
				boolean savedAfterExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local, so a later change to the static field does not affect this
				// run.
				Playlist unExpandedPlaylist = loadedPlaylist;

				if (unExpandedPlaylist != null) {
					String playlistId = unExpandedPlaylist.id;

					//read in the resource ids of the audio files, titles, descriptions
					//and track types from the intent
					savedResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
					// Any id left at its default of 0 makes getStringArray() throw
					// Resources.NotFoundException, so all four ids must be sent.
					stringTitlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
					stringDescriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					stringTrackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);

					//get the name for the file of the saved playlist
					savePath = intent.getStringExtra(getExtraPrefix() + "FILENAME");
					// A null savePath passes this check, and savePlaylist() then rejects it with
					// ERROR_SAVING.
					savedAfterExpanding = !"".equals(savePath) &&
						intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);


					// were we cancelled while reading in the intent parameters?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, unExpandedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (unExpandedPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources r = getResources();
						if (r != null) {
							//create a new expander with the playlist id and title
							playlistExpander = new Playlist.PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.title);
							if (playlistExpander != null) {
								//create Strings for file names, titles, descriptions and track types
								//stored in the resources at their respective ids
								String audioFiles[] = r.getStringArray(savedResId);
								String audioFileTitles[] = r.getStringArray(stringTitlesResId);
								String audioFileDescriptions[] = r.getStringArray(stringDescriptionsResId);
								String audioFileTrackTypes[] = r.getStringArray(stringTrackTypesResId);

								//write values of unExpandedPlaylist to new playlistExpander

								playlistExpander.description = unExpandedPlaylist.description;
								playlistExpander.author = unExpandedPlaylist.author;
								playlistExpander.genre = unExpandedPlaylist.genre;
								playlistExpander.imageUrl = unExpandedPlaylist.imageUrl;

								//add the tracks from the resource arrays and build the expanded playlist
								expandedPlaylist = playlistExpander.addTracks(audioFiles, audioFileTitles, audioFileDescriptions, audioFileTrackTypes).build();
							}
						}
					}

					// Checked after build(), so a cancel that arrives during the build discards
					// the result.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// pass the unexpanded playlist to the audio service
						setStatus(PlaylistStatus.EXPANDED);
						// loadedPlaylist becomes the expanded playlist below. A second EXPAND
						// without a new LOAD therefore starts from the expanded one.
						AudioService.onPlaylistExpanded(unExpandedPlaylist);

						if (expandedPlaylist != null) {
							// notify any observers that a new playlist has been built
							Intent str = new Intent();
							str.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
							str.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							str.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
							//broadcast intent with action of PLAYLIST_EXPANDED
							broadcastManager.sendBroadcast(str);
						}

						// should we save the playlist?
						if (savedAfterExpanding) {
							// Saving follows the PLAYLIST_EXPANDED broadcast, so the status moves
							// from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePath);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					return;
				} else {
					// Nothing has been loaded, so the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				//save command occured with specified file name
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// A null loadedPlaylist ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand()
			}
		}
	}

	/*
	 * Handles cancel requests as soon as they arrive, before queued intents are processed
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// Handled here so it takes effect before the queued intents ahead of it are processed.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					//flags the state of the loader as cancelled
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Declared last, but static initialisation finishes before any method reads it.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "CANCEL";
}
