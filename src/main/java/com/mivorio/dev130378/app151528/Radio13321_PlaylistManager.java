/*
 * Runs playlist work on a background worker thread: loading a playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file.
 * Requests arrive as Intents, and onHandleIntent handles them one at a time. Each step writes a
 * status to private SharedPreferences so the static helpers can check progress from any
 * ContextWrapper, and results go out as local broadcasts. The loaded or expanded playlist is kept
 * in a static field that callers share through getCurrentPlaylist and setCurrentPlaylist. A cancel
 * request is caught in onStartCommand, which flags the service and the live loader or expander,
 * then stops the service.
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

public class Radio13321_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio13321.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * All broadcasts go through LocalBroadcastManager, so receivers must register with that same
	 * local manager in this process to get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. If the extra is missing,
	 * onHandleIntent uses 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * The status is stored as the enum constant's name under PREFS_STATUS, and readStatus parses
	 * it back with valueOf.
	 */
	public static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev130378.app151528.Radio13321.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	// Loader
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Once cancelled is set, it stays true for the
	 * rest of this service instance.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/* Keep a local broadcaster for intra-process communication */
	private LocalBroadcastManager broadcaster;
	
	// The current playlist
	private static Playlist currentPlaylist;

	public Radio13321_PlaylistManager()
	{
		super("Radio13321_PlaylistManager");
	}

    /**
     * Passing 0L as the maximum age skips the timestamp check, so any readable file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio13321_PlaylistManager.class);

        intent.putExtra(com.mivorio.dev130378.app151528.Radio13321_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(com.mivorio.dev130378.app151528.Radio13321_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. A cancelled read
     * returns null without changing the stored status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long now;
		long age;
		Playlist playlist = null;
		PlaylistStatus loadingStatus = PlaylistStatus.ERROR_LOADING;		

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Try to load playlist
				now = System.currentTimeMillis();
				// The time is taken before loading, so age is measured from the start of the
				// request rather than from when the read finishes.
				loader.load(this, filename);
				
				// If successful, check the saved time
				if ((loader.isCancelled() == false) && (loader.hasFailed() == false))
				{
					age = now - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms and a file saved
					// 90,000,000 ms before now, age exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						// Too old.
						writeStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.getPlaylist(this);
					
					writeStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the new playlist before onHandleIntent sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed())
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning here skips the writeStatus below, so only the caught exceptions reach
				// it.
				return playlist;
			} catch (FileNotFoundException e)
			{
				// No playlist to load
				loadingStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e)
			{
				// The FileNotFoundException catch must stay before this one, because it is a
				// subclass of IOException. Any other I/O error keeps ERROR_LOADING.
				e.printStackTrace();
			}
			
			// Update the loading status
			writeStatus(loadingStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it returns the last status
	 * any instance committed, which may be left over from an earlier run.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the shared playlist that ACTION_EXPAND and ACTION_SAVE read from.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. Success sends BROADCAST_PLAYLIST_SAVED with the filename. The saving loader
	 * replaces the field, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist fullPlaylist, String filename)
	{
		if ((fullPlaylist != null) && (filename != null) && !"".equals(filename))
		{
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(fullPlaylist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				
				Intent intent1 = new Intent();
				intent1.setAction(BROADCAST_PLAYLIST_SAVED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				intent1.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent1);
				
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then commits synchronously, so a readStatus on another thread sees
	 * the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREFS_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the status field, so callers write their error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent1 = new Intent();
		intent1.setAction(BROADCAST_ERROR);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent1.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent1);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster is created here, before any intent is handled, so every send in
		// onHandleIntent has it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than the instance field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is not marked cancelled, so a save already under
		// way is not interrupted from here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours, which is 86,400,000 ms. createLoadIntent always passes
				// 0 instead.
				final long expiryHours = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * (long)60 * (long)60 * (long)1000);

				if ((filename == null) || "".equals(filename))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else
				{
					Playlist playlist = loadPlaylist(filename, expiryHours);
					
					// Each of these is true only when the object exists and is cancelled. Any one
					// of them, or the cancelled flag, turns the result into CANCELLED_LOADING and
					// discards the playlist.
					boolean loaderExists = ((loader != null) && loader.isCancelled());
					boolean expanderExists = ((expander != null) && expander.isCancelled());

					if (!cancelled && !loaderExists && !expanderExists)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a load that succeeded and
								// was not cancelled.
								currentPlaylist = playlist;
								intent1.putExtra(EXTRA_FILENAME, filename);
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent1);									
							}
						} else
						{
							// Sent when loadPlaylist returned null without any cancellation being
							// seen.
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent1);									
						}
					} else
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean save;

				if (playlist == null)
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else
				{

					String playlistId = playlist.id;
					// Every id defaults to 0, so callers must supply all four, since each one is
					// passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// save is true only when the flag is set and the filename is not empty. A null
					// filename still passes this test and is then rejected in savePlaylist with
					// ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the source playlist's metadata so the expanded playlist
								// keeps its author, image, description and genre.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during addTracks or build marks the expander
					// cancelled, so the built result is thrown away as CANCELLED_EXPANDING.
					boolean expanderExists = ((expander != null) && expander.isCancelled());
					if (!expanderExists)
					{
						if (expandedPlaylist != null)
						{
							writeStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion. Just
							// below, currentPlaylist is switched to the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null)
							{
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(intent1);									
							}
							
							// Saving runs after the expanded broadcast, so listeners hear about
							// the expansion before SAVING and SAVED are written.
							if (save)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						} else
						{
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// When its inputs are valid, savePlaylist writes SAVING again itself. When they
				// are not, it overwrites this with ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the cancel request arrives, so the flags reach a
		// request already running on the worker. stopSelf ends the service, and onDestroy then
		// cancels any loader or expander still active. The cancel intent is still passed to super,
		// and onHandleIntent ignores it because no branch matches ACTION_CANCEL.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();			
		}
		
        return super.onStartCommand(intent, flags, startId);
    }
	
}
