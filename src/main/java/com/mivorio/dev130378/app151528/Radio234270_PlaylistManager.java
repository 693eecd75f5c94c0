/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time on the
 * service's worker thread, and reports each outcome through local broadcasts. Callers start it
 * with LOAD, EXPAND, SAVE or CANCEL intents. LOAD reads a file into the static current playlist,
 * and EXPAND rebuilds that playlist from four string-array resources and can save the result. Each
 * step records a PlaylistStatus both in an instance field and in private SharedPreferences, so
 * other components can poll progress through the static getters. CANCEL is acted on in
 * onStartCommand on the main thread, before any queued work runs.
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

public class Radio234270_PlaylistManager extends IntentService {
    
    // Prefix shared by actions and broadcasts
    public static String getActionPrefix() { return "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager."; }
    
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.LOAD";  
    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist take its
     * maxAge < 1 branch, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Radio234270_PlaylistManager.ACTION_LOAD, null, context, Radio234270_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // stale = never
        return i;
    }
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.SAVE";
    /**
     * Never reaches real work in onHandleIntent; onStartCommand sets the cancel flag and stops the
     * service before the intent is queued.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.CANCEL";
    
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries the STATUS extra, and a filename or playlist id only when the failing step
     * had one.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.ERROR";
    
    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name as a String, so receivers convert it back with valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    
    // Current playlist
    private static Playlist currentPlaylist;
    /**
     * Static, so it outlives a single service instance and is shared with every caller in the
     * process; LOAD and EXPAND replace it from the worker thread.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
    
    // Playlist state
    private static final String PLAYLIST_MANAGER_SETTINGS = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Mirrors the stored preference for use inside this instance, such as onDestroy and broadcast
     * extras; outside callers read the preference instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Reads the persisted status so callers without a service instance can query it. Falls back to
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, MODE_PRIVATE);
        return (sp != null && sp.contains(PREF_STATUS)) ? PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }
    
    // Busy state
    static boolean isExpanding(final ContextWrapper contextWrapper) { return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); }
    /**
     * EXPANDING counts as loading as well, so the UI can show one loading state for both phases.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) { PlaylistStatus sps = getStatus(contextWrapper); return (sps == PlaylistStatus.LOADING || sps == PlaylistStatus.EXPANDING); }
    /**
     * LOADING is not busy here, unlike in isLoading, so a load alone doesn't block work that
     * checks this.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) { PlaylistStatus sps = getStatus(contextWrapper); return (sps == PlaylistStatus.SAVING || sps == PlaylistStatus.EXPANDING); }
    
    // States
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing shown clears it once it is set.
     */
    private volatile boolean cancelled;
    
    // Broadcasts
	private LocalBroadcastManager broadcastManager;
	
    public Radio234270_PlaylistManager() {
        super("Radio234270_PlaylistManager");        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every success and error path sends
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {        
        // Skips cancelling the loader while saving, because savePlaylist reuses the loader field
        // for the write and marking it cancelled would interrupt the save.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so pollers see LOADING before any disk work starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the allowed age defaults to 86400000 ms, which is 24 hours.
                // createLoadIntent always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);                
                // Rejects the request before any loader is made. broadcastError then reports
                // ERROR_LOADING with no filename extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrived mid-load is reported as
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                if (loaded == null) {                
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published only on success, so a failed or stale load leaves the previous
                        // playlist in place.
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion always works on the in-memory current playlist, so a LOAD must have
                // succeeded earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);    
                Playlist loaded = currentPlaylist;
                String expandedPlaylistId = null;
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                expandedPlaylistId = loaded.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then rejects it and reports ERROR_SAVING.
                final boolean saveWhenFinished = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                else if (loaded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Copies id, title, author, image, description and genre from the loaded
                        // playlist, so the expanded one keeps its metadata and only its tracks
                        // come from resources.
                        expander = new Playlist.PlaylistExpander(expandedPlaylistId, loaded.title);
                        if (expander != null) {
                            final String filenames[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descResId);
                            final String trackTypes[] = res.getStringArray(trackTypesResId);
                            expander.author = loaded.author;
                            expander.imageUrl = loaded.imageUrl;
                            expander.description = loaded.description;
                            expander.genre = loaded.genre;                                                     
                            // The four arrays are passed side by side: entry i of each describes
                            // the same track.
                            expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loaded);
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the current playlist before saving means a later SAVE intent also
                    // writes the expanded version.
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread, so the next queued intent waits until
                // the file is written.
                if (saveWhenFinished) {
                    savePlaylist(expanded, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist is when this intent is reached in the queue,
                // not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can flag a job that is
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After stopSelf, onDestroy also checks the loader and expander.
            stopSelf();
        }
        // Still queues the CANCEL intent like any other; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validates before touching the loader, so a bad call leaves the loader field as it was.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;    
        }
        setStatus(PlaylistStatus.SAVING);
        // Overwrites the loader field, so a CANCEL received during the save targets this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }                        
    }
    
    /**
     * Updates the field and the preference together; commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Read before the load, so age is measured from the start of the read. Example:
                // maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000, which
                // is over the limit, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which also counts as STALE
                    // unless maxAge is below 1.
                    if (maxAge < 1 || (age >= 0 && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {                    
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } 
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return result;
    }
    
    /**
     * Sends the status last set by setStatus, so every caller sets the error status before calling
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
