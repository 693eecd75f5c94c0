/*
 * Runs playlist loading, track-list expansion and saving on the worker thread of an IntentService,
 * one queued intent at a time, chosen by the intent's action. Progress is written to a
 * SharedPreferences status that the static query methods read back from any context. Outcomes go
 * out as local broadcasts. The loaded or expanded playlist is kept in a static field that other
 * code reads and replaces. A cancel request is caught in onStartCommand on the main thread, before
 * queueing, so it can flag work that the worker thread is still running.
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

public class Radio194487_PlaylistManager extends IntentService
{
	// Parameters for startService().
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Parameters for broadcast.
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	// Broadcasts.
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// SharedPreferences file and the key of the status stored in it.
	private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio194487.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;



	public Radio194487_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio194487_PlaylistManager");
	}

	// Convenience static method to get an intent that will trigger the load of the specified file.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194487_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// onHandleIntent reads this extra, and its default of one day applies only when the extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means ignore the age.
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistFile = new Playlist.PlaylistLoader();
		if (null == playlistFile)
			return null;

		try
		{
			// Taken before load(), so the age is measured from the start of loading.
			long time = System.currentTimeMillis();
			// Stored in the field before loading so that a concurrent cancel can mark this loader
			// as cancelled.
			playlistFile.load(this, filename);
			if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return null;

			long file_age = time - playlistFile.timestamp;
			// The file counts as stale only when maxAge is positive. For example, with maxAge
			// 86400000 and a file timestamp two days before time, file_age is 172800000, which
			// exceeds maxAge and gives STALE. A timestamp later than time gives a negative age,
			// which is also treated as stale.
			if (0 < maxAge && (0 > file_age || file_age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// The audio service is told of the new playlist before it is returned, and the LOADED
			// broadcast comes later.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}



	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Names are only ever stored by setStatus via status.name(), so valueOf gets back a valid
		// constant. With no stored key, the result stays UNKNOWN.
		if (null != prefs && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}



	public static String getActionPrefix()
	{
		return "com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.";
	}



	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}



	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or missing target name fails at once with ERROR_SAVING and no loader is
		// created. This is also reached when the EXPAND branch asks to save with no filename.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (null == playlistFile)
			return;

		try
		{
			// The SAVED status and broadcast follow only when save returns without an IOException.
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast_intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * The in-memory copy drives broadcastError and onDestroy, and the persisted copy drives the
	 * static queries. commit() writes synchronously, so other readers see the status once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit)
			{
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}



	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure reason from the status last set, so callers must set it
		// before calling this.
		broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlist_id)
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(broadcast_intent);
	}



	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}



	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}



	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING counts as loading as well as busy, so both checks report true while tracks are
		// expanded.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}



	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// LOADING is deliberately not counted as busy here, and only SAVING or EXPANDING are.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast is local to the app, and this must run before any intent is handled,
		// because the handlers send through broadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy()
	{
		// Cancel a loader that is still running, unless it is saving.
		if (status != PlaylistStatus.SAVING && null != playlistFile)
		{
			// The loader is cancelled by setting its state directly, the same way onStartCommand
			// does it.
			if (playlistFile.isRunning() || playlistFile.isPending())
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status is, unlike the loader above.
		if (null != expander)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String path = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit, while createLoadIntent passes 0 to disable
			// the age check.
			long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day

			if (null == path || "".equals(path))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
				return;
			}

			// This blocks the worker thread, so queued intents wait until it returns.
			Playlist playlist = loadPlaylist(path, max_age);

			// If we, the loader or the expander were cancelled, report that instead of the result.
			if (cancelled
					|| (null != playlistFile && playlistFile.isCancelled())
					|| (null != expander && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(path, null);
				return;
			}

			// currentPlaylist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist get the new playlist.
			if (null != playlist)
			{
				if (null != playlist)
				{
					Intent main_activity_intent = new Intent();
					main_activity_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					main_activity_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					main_activity_intent.putExtra(EXTRA_FILENAME, path);
					main_activity_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(main_activity_intent);
				}
			}
			else
			{
				Intent main_activity_intent = new Intent();
				main_activity_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				main_activity_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
				main_activity_intent.putExtra(EXTRA_STATUS, status.name());
				main_activity_intent.putExtra(EXTRA_FILENAME, path);
				broadcastManager.sendBroadcast(main_activity_intent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// A local copy, so a setCurrentPlaylist call during expansion does not change what is
			// expanded.
			Playlist unexpanded_playlist = currentPlaylist; // Taken at the start of expansion.
			if (null == unexpanded_playlist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String unexpanded_playlist_id = unexpanded_playlist.id;

			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String path = intent.getStringExtra(EXTRA_FILENAME); // Optional playlist file to save to.
			// A null path still passes this test, so a true SAVE_AFTER_EXPANDING with no filename
			// ends in ERROR_SAVING from savePlaylist.
			boolean save = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// If cancelled before starting, don't expand; no playlist then follows.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded_playlist_id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (null != resources)
				{
					// The expander is stored in the field before its long-running work, so
					// onStartCommand and onDestroy can cancel it.
					expander = new Playlist.PlaylistExpander(unexpanded_playlist.id, unexpanded_playlist.title);
					if (null != expander)
					{
						// The four resource ids come from the intent extras and default to 0 when
						// absent. The arrays are handed to addTracks together.
						String[] files = resources.getStringArray(files_res_id);
						String[] titles = resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] track_types = resources.getStringArray(track_types_res_id);

						expander.description = unexpanded_playlist.description;
						expander.imageUrl = unexpanded_playlist.imageUrl;
						expander.author = unexpanded_playlist.author;
						expander.genre = unexpanded_playlist.genre;

						playlist = expander.addTracks(files, titles, descriptions, track_types).build();
					}
				}
			}

			// The expander may have been cancelled while it was running.
			if (null != expander && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded_playlist_id);
				return;
			}

			// The audio service receives the playlist as it was before expansion, and the expanded
			// one is then published as currentPlaylist and broadcast.
			if (null != playlist)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(unexpanded_playlist);

				if (null != playlist)
				{
					Intent main_activity_intent = new Intent();
					main_activity_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					main_activity_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					main_activity_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(main_activity_intent);
				}

				// Saving runs only after the EXPANDED broadcast, so listeners may first see
				// EXPANDED and then SAVING or ERROR_SAVING.
				if (save)
					savePlaylist(playlist, path);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpanded_playlist_id);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself, or ERROR_SAVING for bad input. The status set
			// here covers the read of currentPlaylist.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String path = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, path);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand().
		}
	}



	// For cancellation.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may still be working, so
				// cancellation acts only through these shared volatile fields.
				cancelled = true;

				// Playlist loader.
				if (null != playlistFile)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Playlist expander.
				if (null != expander)
					expander.cancel();

				// After stopping, onDestroy also cancels a loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
