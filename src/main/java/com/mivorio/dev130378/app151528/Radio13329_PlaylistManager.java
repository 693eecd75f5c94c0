/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each job records its progress as a PlaylistStatus, both in a field and committed to shared
 * preferences so the static helpers can read it from other components, and ends with a local
 * broadcast carrying the filename, playlist id or status. The static currentPlaylist links the
 * jobs: a successful load or expand replaces it, and expand and save work on it. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * through volatile fields.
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

/**
 * Loads, expands and saves playlists on the IntentService worker thread.
 */
public class Radio13329_PlaylistManager extends IntentService
{

	/**
	 * Every broadcast here is sent through LocalBroadcastManager, so receivers must register these
	 * exact action strings with the local broadcaster.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Extras we use in Intents
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";

	/**
	 * These are private, so other classes start a load through createLoadIntent.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Preferences file and key under which setStatus stores the status enum name and readStatus
	 * reads it back.
	 */
	static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio13329.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and on the worker thread by the
	 * jobs, hence volatile; each holds the job in progress so a cancel can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance and is shared with package callers through
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save act on it.
	 */
	private static Playlist currentPlaylist = null;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio13329_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long startMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load is left at LOADING here; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// nothing loaded
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Age is measured from the start of the load. With maxAgeMillis 86400000 and a
					// timestamp 90000000 ms before the start, millisOld is 90000000 and the
					// playlist is STALE; a timestamp after the start gives a negative age, also
					// STALE. In that case the loaded data is dropped, null is returned and the
					// status tells why.
					long millisOld = (startMillis - loader.timestamp);
					if (maxAgeMillis > 0 && (millisOld < 0 || millisOld > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Loaded playlist from file
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before the wider IOException so a missing file is reported apart from
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the last status committed by setStatus, which persists after the service stops; with
	 * nothing stored it gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, so they reflect the last step written, not whether
	 * the service is currently running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio13329_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Updates the field used for broadcast extras and commits synchronously so readStatus
	 * elsewhere sees the change at once; callers set the status before broadcastError because that
	 * method sends the field's value.
	 */
	private void setStatus(PlaylistStatus setStatus)
	{
		this.status = setStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, setStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or id is left out of the intent, so receivers must allow for either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Radio13329_PlaylistManager()
	{
		super("Radio13329_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * PlaylistLoader wrapping the playlist replaces the loader field, and while the status is
	 * SAVING onDestroy leaves it uncancelled.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Builds a playlist from an expander seeded with the given playlist's id, title, author,
	 * genre, description and image URL plus tracks from four parallel string-array resources;
	 * returns null when the playlist is null. The expander is kept in the field so onStartCommand
	 * or onDestroy can cancel it mid-build.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final String filename, final int filesResId,
						 final int titlesResId, final int descriptionsResId,
						 final int trackTypesResId, boolean saveAfterExpanding)
	{
		Playlist toReturn = null;
		if (playlist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// Copy the remaining playlist properties to the expander.
					expander.author = playlist.author;
					expander.genre = playlist.genre;
					expander.description = playlist.description;
					expander.imageUrl = playlist.imageUrl;

					toReturn = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return toReturn;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any intent is handled; every broadcast in the jobs goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a load still running or pending is flagged
		// cancelled, as is any pending or running expansion.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the max age defaults to one day (86400000 ms);
				// createLoadIntent always sets 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a playlist loaded just before a cancel is
					// neither broadcast nor made current.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Loaded playlist from file: broadcast its filename and id
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio13329_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist get the
							// new playlist.
							Radio13329_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Radio13329_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Radio13329_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// come first; otherwise the error broadcast carries neither filename nor id.
				Playlist playlist = Radio13329_PlaylistManager.currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Captured before expanding so error broadcasts name the input playlist.
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped only for an empty filename; a missing filename with the
					// flag set still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						expandedPlaylist = playlist;
						if (expandedPlaylist != null)
						{
							expandedPlaylist = expandPlaylist(expandedPlaylist, null, filesResId, titlesResId,
									descriptionsResId, trackTypesResId, saveAfterExpanding);
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, for the same reason as after a
								// load.
								Radio13329_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Status then runs EXPANDED, SAVING, and SAVED or ERROR_SAVING; the
							// expanded broadcast goes out before the save result.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio13329_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so it can reach a job the worker
			// thread is still running; the load and expand paths check these flags after their
			// long step.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Interrupt loading, expanding
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
