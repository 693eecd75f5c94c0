package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio13328_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, but EXTRA_PREFIX is different, so extra keys must
	 * be built from EXTRA_PREFIX on both the sending and the reading side.
	 */
	static private final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.";
	static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static private final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";

	/**
	 * The status is persisted under this file and key so the static helpers can read it without a
	 * service instance. Renaming either makes readStatus fall back to UNKNOWN.
	 */
	static private final String STATUS_PREFS = "com.mivorio.dev130378.app151528.Radio13328.PlaylistManager";
	static private final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * An action to load a playlist from the specified file name.
	 * <p/>
	 * Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED when complete.
	 */
	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * An action to expand the current playlist using the resource files.
	 * <p/>
	 * Broadcasts PLAYLIST_EXPANDED when complete.
	 */
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * An action to save the current playlist and expanded track info to the
	 * specified file name.
	 * <p/>
	 * Broadcasts PLAYLIST_SAVED when complete.
	 */
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * An action to cancel any currently running load or expand operation.
	 * ALthough an intent may be used to stop the service, any current load or
	 * expand operation will not stop. This action will stop operations
	 * immediatley.
	 */
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * A message broadcast when an error occurs.
	 * <p/>
	 * Includes these extras:
	 * <p/>
	 * extra.STATUS
	 * <p/>
	 * extra.FILENAME if available
	 * <p/>
	 * extra.PLAYLIST_ID if available
	 */
	static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * A message broadcast when a playlist has been successfully loaded.
	 * <p/>
	 * Includes these extras:
	 * <p/>
	 * extra.PLAYLIST_ID
	 * <p/>
	 * extra.FILENAME
	 */
	static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/**
	 * A message broadcast when an attempt to load a playlist did not succceed.
	 * <p/>
	 * Includes these extras:
	 * <p/>
	 * extra.STATUS
	 * <p/>
	 * extra.FILENAME
	 */
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * A message broadcast when a playlist has been successfully expanded.
	 * <p/>
	 * Includes these extras:
	 * <p/>
	 * extra.PLAYLIST_ID
	 */
	static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * A message broadcast when a playlist has been successfully saved.
	 * <p/>
	 * Includes these extras:
	 * <p/>
	 * extra.FILENAME
	 */
	static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * The playlist file to load and save.
	 * <p/>
	 * Used for load / save operations.
	 */
	static private final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	/**
	 * The maximum age (in milliseconds) for a playlist file before it needs
	 * updating.
	 * <p/>
	 * Used for load operation.
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * The resource ID of the string array containing the files for each track.
	 * <p/>
	 * Used for expand operation.
	 */
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * The resource ID of the string array containing the titles for each track.
	 * <p/>
	 * Used for expand operation.
	 */
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * The resource ID of the string array containing the descriptions for each
	 * track.
	 * <p/>
	 * Used for expand operation.
	 */
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of the string array containing the type of each track.
	 * <p/>
	 * Used for expand operation.
	 */
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * The status of the playlist manager
	 * <p/>
	 * Used for broadcasting.
	 */
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The ID of the playlist manager's current playlist.
	 * <p/>
	 * Used for broadcasting.
	 */
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * A flag indicating whether to save the expanded track info to a file.
	 * <p/>
	 * Used for expand operation.
	 */
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the persisted status; every broadcast reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 accepts the file at any age. Without the extra, onHandleIntent defaults to
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio13328_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a fresh
	 * playlist is returned and passed to AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist localPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves the status unchanged, so it stays LOADING as set by the
				// caller; a failed one stores ERROR_LOADING.
				if ((loader.isCancelled() == false) && (loader.hasFailed() == false))
				{
					long playlistDate = loader.timestamp;
					long age = currentTime - playlistDate;
					// A maxAge of 0 or less disables the check. A timestamp in the future gives a
					// negative age and counts as stale. Example: with maxAge 86,400,000, a file
					// written 90,000,000 ms ago is STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						localPlaylist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(localPlaylist);
					} else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return localPlaylist;
	}

	/**
	 * Lets other components see the worker's state through the shared preferences. Enum.valueOf
	 * throws IllegalArgumentException if the stored name is no longer a PlaylistStatus constant,
	 * so renaming a constant affects stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREFS_KEY))
		{
			String name = prefs.getString(STATUS_PREFS_KEY,
					PlaylistStatus.UNKNOWN.name());
			readStatus = Enum.valueOf(PlaylistStatus.class, name);
		}
		return readStatus;
	}

	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public Radio13328_PlaylistManager()
	{
		super("Radio13328_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		Intent broadcastIntent;
		if ((playlist != null) && (fileName != null)
				&& ("".equals(fileName) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during the save targets this saver. onDestroy
			// skips that cancel while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor settingsEdit = prefs.edit();
			if (settingsEdit != null)
			{
				settingsEdit.putString(STATUS_PREFS_KEY, status.name());
				settingsEdit.commit();
			}
		}
	}

	/**
	 * Sends the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isPending() || this.loader.isRunning())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same PlaylistManager, but it will not hold up anything else. When all
	 * requests have been handled, the PlaylistManager stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				String fileName;
				Playlist newPlaylist;
				long maxAge;

				// Set before the file name is checked, so the persisted status always changes for
				// this request.
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS * 1);
				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				newPlaylist = this.loadPlaylist(fileName, maxAge);
				// cancelled is set on the main thread by onStartCommand and stays set for the life
				// of this instance.
				if (this.cancelled
						|| ((this.loader != null) && (this.loader.isCancelled() == true))
						|| ((this.expander != null) && (this.expander.isCancelled() == true)))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Playlist current;
				Playlist newPlaylist;
				boolean saveAfterExpanding;
				String fileName;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Resources res;

				setStatus(PlaylistStatus.EXPANDING);
				current = currentPlaylist;
				newPlaylist = null;
				String playlistId = null;
				if (current != null)
				{
					playlistId = current.id;

					// All four IDs must name string array resources. 0 is never a valid resource
					// ID, and getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a non-empty file name. A null file name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null)
					{
						res = this.getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(
									current.id, current.title);
							if (this.expander != null)
							{
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res
										.getStringArray(descriptionsResId);
								trackTypes = res
										.getStringArray(trackTypesResId);
								// Carried over so the expanded playlist keeps the header fields of
								// the current one.
								this.expander.title = current.title;
								this.expander.author = current.author;
								this.expander.description = current.description;
								this.expander.imageUrl = current.imageUrl;
								newPlaylist = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if ((this.expander != null) && (this.expander.isCancelled() == true))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null)
					{
						// AudioService is given the playlist as it was before expansion;
						// currentPlaylist is replaced only afterwards.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
						// so EXPANDED is not the final persisted status.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName);
						}
					} else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					// Expanding requires a loaded current playlist, so this error carries no
					// playlist ID.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action))
			{
				String fileName;
				Playlist current;

				setStatus(PlaylistStatus.SAVING);
				current = currentPlaylist;
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing file name ends in ERROR_SAVING.
				savePlaylist(current, fileName);
			} else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent processes one intent at
		// a time and would only see it after the running job ends. stopSelf() stops the service
		// even with start requests still queued.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on to the queue, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
