/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a local broadcast. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static query helpers can read progress from any
 * component. A successful LOAD or EXPAND stores its result in the static currentPlaylist, which
 * later EXPAND and SAVE requests work from. CANCEL is caught in onStartCommand on the calling
 * thread, where it sets flags and cancels the active loader or expander so the handler that is
 * running can see it.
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

public class Radio149863_PlaylistManager extends IntentService {

	/**
	 * The status helpers read the persisted value, so they work without a bound service instance
	 * and return UNKNOWN before any status has been stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age; an
	 * intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String urlOrFileName) {
		Intent i = new Intent(
				"com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.action.LOAD", null, ctx,
				Radio149863_PlaylistManager.class);
		i.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
				urlOrFileName);
		i.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return i;
	}
	/**
	 * This is static, so it outlives any single service instance between requests; LOAD, EXPAND
	 * and setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio149863.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.broadcast.ERROR";

	/**
	 * Every action and broadcast string declared here starts with this prefix.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread; they are how a CANCEL reaches work that is in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	public Radio149863_PlaylistManager() {
		super("Radio149863_PlaylistManager");
	}

	/**
	 * The stored string is an enum name written by setStatus, and valueOf would throw for any
	 * other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			} else {
				return PlaylistStatus.UNKNOWN;
			}
		}
		return PlaylistStatus.UNKNOWN;
	}

	// Keeps the status in memory and persists it so other components can query it.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and passed the age check; otherwise it
	 * returns null and leaves the reason in status, or leaves LOADING unchanged if the load was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String urlOrFileName, long maxAgeMills) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, urlOrFileName);
				// A cancelled loader leaves the result null and the status unchanged; a failed one
				// gives ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAgeMills 86400000 and a saved timestamp 90000000 ms
					// before now, age is 90000000, which is past the limit and gives STALE; a
					// timestamp in the future gives a negative age, which also counts as stale.
					long age = now - loader.timestamp;
					// A non-positive max age accepts a saved playlist of any age.
					if (maxAgeMills > 0
							&& (age < 0 || age > maxAgeMills)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// While saving, the loader is the one writing the file, so it is not marked cancelled.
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
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String urlOrFileName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
				long maxAgeMills = intent.getLongExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(long) (24 * 60 * 60 * 1000));
				// A missing or empty name fails at once with ERROR_LOADING, and the broadcast then
				// carries no file name extra.
				if (urlOrFileName == null || "".equals(urlOrFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(urlOrFileName, null);
				} else {
					Playlist playlist = loadPlaylist(urlOrFileName, maxAgeMills);
					// Cancellation is checked after loading returns, so a CANCEL that arrives
					// during the load gives CANCELLED_LOADING even if a playlist was produced.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(urlOrFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", urlOrFileName);
								localIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// The STATUS extra carries whatever loadPlaylist left, such as STALE
							// or NOT_FOUND, so receivers can tell the cases apart.
							Intent localIntent = new Intent();
							localIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS",status.name());
							localIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",urlOrFileName);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if ("com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int fileResId = intent
							.getIntExtra(
									"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titleResId = intent.getIntExtra(
							"com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent
							.getIntExtra(
									"com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypeArrayResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag and a file name that is not empty; a
					// null name passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpando = !"".equals(fileName)
							&& intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This check runs before any building, so a CANCEL that arrived earlier skips
					// the resource work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before building so that
							// onStartCommand can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(fileResId);
								final String[] titles = resources
										.getStringArray(titleResId);
								final String[] descs = resources
										.getStringArray(descResId);
								final String[] trackTypeArray = resources
										.getStringArray(trackTypeArrayResId);
								// The expander starts from the loaded playlist's fields, and
								// addTracks adds the entries from the resource arrays.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expandedPlaylist = expander.addTracks(files,
										titles, descs,
										trackTypeArray).build();
							}
						}
					}
					// Cancellation is checked before the result, so an expander cancelled while
					// building is reported as cancelled even if build returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist is replaced by the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then either SAVED or an error.
						if (saveAfterExpando) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist or no file name, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * another request is still being handled. The intent is then queued as usual and reaches the
	 * empty CANCEL branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio149863.PlaylistManager.action.CANCEL".equals(action)) {

				this.cancelled = true;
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

	/**
	 * Replacing the loader field means onDestroy sees this saving loader and leaves it running
	 * while status is SAVING. An invalid input and an IOException both fall through to
	 * ERROR_SAVING below.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent
						.putExtra(
								"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
								fileName);
				broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * STATUS is read from the status field, so callers must set the failure status first. FILENAME
	 * and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String fileName,
			String onlyApplyToPlaylistWithId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			localIntent
					.putExtra(
							"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
							fileName);
		}
		if (onlyApplyToPlaylistWithId != null) {
			localIntent
					.putExtra(
							"com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID",
							onlyApplyToPlaylistWithId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Because this is static, any caller in the package can replace the playlist that a later
	 * EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
