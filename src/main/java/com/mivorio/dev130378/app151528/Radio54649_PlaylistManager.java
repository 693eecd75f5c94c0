/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * through a Playlist.PlaylistLoader and checks its age, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the shared last playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences under "STATUS", so the static helpers
 * can report progress without a service instance. Results go out as local broadcasts carrying a
 * filename, playlist id or status name. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag a loader or expander while onHandleIntent is still busy.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio54649_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getLastPlaylist. A successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE both read it.
     */
    private static Playlist lastPlaylist;
    /**
     * Set when a CANCEL intent arrives, so that the ongoing task is cut short.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
     * hence volatile; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so cancellation always reaches whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /** Used for sending local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reads the persisted status rather than the field, so it reflects the last setStatus call
     * made by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers the save that EXPAND performs when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist plist) {
        lastPlaylist = plist;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which lack the
     * Radio54649 segment.
     */
    public static String prefix() {
        return "com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.";
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and mode as setStatus, which is what lets the two share the value.
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so it reaches this service directly.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.LOAD", null,
                context, Radio54649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    public Radio54649_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Radio54649_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast method relies on it being set before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* The loader is not cancelled while a playlist is being saved, so that the save can finish. */
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles intents passed via startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one by one on its worker thread, so LOAD, EXPAND and
        // SAVE never run at the same time within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoadingOrExpanding
            	// reports true from the start.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
                				86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL can flag the loader while load() runs on this thread, so
                    // cancellation is checked only after loadPlaylist returns.
                    if (cancelled ||
                    		(loader != null && loader.isCancelled()) ||
                    		(expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else {
	                    // A null playlist means loadPlaylist already stored NOT_FOUND, STALE or
	                    // ERROR_LOADING; that status is sent so receivers can tell the reasons
	                    // apart.
	                    if (playlist != null) {
		                    if (playlist != null) {
			                    final Intent broadcast = new Intent();
			                    broadcast.setAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Set before sending, so receivers that call getLastPlaylist get
			                    // the new playlist.
			                    lastPlaylist = playlist;
			                    broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
			                    broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                    localBroadcastManager.sendBroadcast(broadcast);
		                    }
	                    } else {
		                    final Intent broadcast = new Intent();
		                    broadcast.setAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
		                    broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
		                    localBroadcastManager.sendBroadcast(broadcast);
	                    }
	                }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy, so a change to the static field during expansion does not
				// affect this run.
				Playlist currentPlaylist = lastPlaylist;
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = null;
				if (currentPlaylist != null) {
					expandedPlaylistId = currentPlaylist.id;
	                // All four ids default to 0 when missing; the caller must supply real array
	                // resource ids for getStringArray to succeed.
	                final int filesResID = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResID = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResID = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResID = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final Resources res = getResources();
	                final String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
	                // Saving needs both the flag and a non-empty filename; with filename "" the
	                // flag is ignored.
	                final boolean saveAfterExpanding = !"".equals(filename)
	                		&& intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                // A CANCEL that arrived before this point stops the work before any resources
	                // are read.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id);
	                    return;
	                } else if (currentPlaylist != null && res != null) {
	                    // The expander takes the id and title, then copies the remaining metadata;
	                    // the four arrays are passed to addTracks together in this order.
	                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	                    if (expander != null) {
	                        final String[] files = res.getStringArray(filesResID);
	                        final String[] titles = res.getStringArray(titlesResID);
	                        final String[] descs = res.getStringArray(descriptionsResID);
	                        final String[] trackTypes = res.getStringArray(trackTypesResID);
	                        expander.description = currentPlaylist.description;
	                        expander.author = currentPlaylist.author;
	                        expander.genre = currentPlaylist.genre;
	                        expander.imageUrl = currentPlaylist.imageUrl;
	                        expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes)
	                                .build();
	                    }
	                }
	                // Checked after build, because onStartCommand can cancel the expander while
	                // addTracks or build is running.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, expandedPlaylistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is told before any broadcast receiver.
	                    AudioService.onPlaylistExpanded(currentPlaylist);
	                    if (expandedPlaylist != null) {
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the shared one, so a later SAVE
	                        // writes the expanded version.
	                        lastPlaylist = expandedPlaylist;
	                        broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        localBroadcastManager.sendBroadcast(broadcast);
	                    }
	                    // Runs within the same intent, so the status moves from EXPANDED to SAVING
	                    // and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, expandedPlaylistId);
	                }
	            } else {
	                // No playlist was loaded, so the error carries neither a filename nor an id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
            } else if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
        // effect while an earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.CANCEL".equals(action)) {
            	// The flag is never cleared, so for the rest of this instance's life a LOAD
            	// reports CANCELLED_LOADING and an EXPAND stops early.
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping leads to onDestroy, which cancels the loader and expander again.
            	stopSelf();
            }
        }
        // CANCEL is still queued here; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the given file.
     * @param filename Name of the file to load
     * @param maxAge Maximum accepted age in milliseconds; 0 or less accepts any age
     * @return The loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        // Stored in the field before load() starts, so a CANCEL arriving during loading can flag
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // No status is set here; the caller notices the cancellation through
                // loader.isCancelled().
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: timestamp 10:00 and now 10:30 give an age of 1,800,000 ms, within a
                // one-day limit. A timestamp later than now gives a negative age, which is also
                // treated as stale. A maxAge of 0 or less skips the check.
                long age = now - loader.timestamp;
                if (maxAge > 0l && (age < 0l || age > maxAge)) {
                    // the existing playlist isn't usable if it's too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist and broadcasts the result.
     * @param playlist Playlist to save
     * @param filename Name of file to which to save playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes this saving loader the one that CANCEL targets, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error tail; invalid arguments and an IOException both
                // fall through to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * The field is set first, then the preference is written with commit, which is synchronous, so
     * readStatus sees the value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
            	e.putString("STATUS", status.name());
            	e.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed; filename and id are added only
     * when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
                broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
                broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
