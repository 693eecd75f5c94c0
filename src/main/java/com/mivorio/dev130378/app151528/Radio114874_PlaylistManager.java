/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome through in-app local
 * broadcasts. CANCEL is caught on the main thread in onStartCommand and flags or cancels whichever
 * loader or expander the worker is using. The static loadedPlaylist is the state shared between
 * actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so one of them or
 * setLoadedPlaylist must run first. Every status change is also written to private
 * SharedPreferences, so other components can ask what the service is doing through readStatus and
 * the is... helpers without a service instance.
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
 * A service to manage loading, expanding and saving playlists. Offloads this work to a separate
 * thread from the UI. Intent actions offered include:
 * <ul>
 * <li>LOAD - load the playlist from the file named in {@code EXTRA_FILENAME}, unless it is older
 * than {@code EXTRA_MAX_AGE_MILLISECS}. Broadcasts {@code ACTION_PLAYLIST_LOADED} with
 * {@code EXTRA_FILENAME} and {@code EXTRA_PLAYLIST_ID}, or {@code ACTION_PLAYLIST_NOT_LOADED} with
 * {@code EXTRA_STATUS} and {@code EXTRA_FILENAME}.</li>
 * <li>EXPAND - expand the loaded playlist from the string array resources given in
 * {@code EXTRA_FILES_RES_ID}, {@code EXTRA_TITLES_RES_ID}, {@code EXTRA_DESCRIPTIONS_RES_ID} and
 * {@code EXTRA_TRACK_TYPES_RES_ID}. If {@code EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded
 * playlist is then saved to {@code EXTRA_FILENAME}. Broadcasts {@code ACTION_PLAYLIST_EXPANDED}
 * with {@code EXTRA_PLAYLIST_ID}.</li>
 * <li>SAVE - save the loaded playlist to {@code EXTRA_FILENAME}. Broadcasts
 * {@code ACTION_PLAYLIST_SAVED} with {@code EXTRA_FILENAME}.</li>
 * <li>CANCEL - cancel any loading, expanding or saving in progress and stop the service.</li>
 * </ul>
 * Failures are broadcast as {@code ACTION_ERROR} with {@code EXTRA_STATUS}, the
 * {@link PlaylistStatus} at that time, and, where known, {@code EXTRA_FILENAME} and
 * {@code EXTRA_PLAYLIST_ID}.
 */
public class Radio114874_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced only in the two success
     * broadcasts and in setLoadedPlaylist, and null makes EXPAND fail and SAVE report
     * ERROR_SAVING.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and cancel on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in memory so broadcasts can carry it as EXTRA_STATUS; setStatus mirrors each change to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio114874_PlaylistManager() {
        super("Radio114874_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast method depends on it, and the local
        // manager delivers only to receivers registered in this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the loader built by savePlaylist, so it is not
        // marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here instead of being queued, so work already running can be stopped.
        if (intent != null) {
            final String action = intent.getAction();
            // After cancelling, the CANCEL intent is still passed to super and queued, but
            // onHandleIntent matches no branch for it and does nothing.
            if (ACTION_CANCEL.equals(action)) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails before any loader is made; broadcastError then leaves
                // out EXTRA_FILENAME because the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for cancel, failure, staleness or a missing file, with status
                // already set for all but cancel.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load because CANCEL can arrive on the main thread while load()
                // runs; a cancelled loader makes loadPlaylist return null with status still
                // LOADING, and this replaces it with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means status is STALE, NOT_FOUND or ERROR_LOADING, which
                // broadcastPlaylistNotLoaded sends as EXTRA_STATUS.
                if (playlist != null) {
                    broadcastNewPlaylist(filename, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setLoadedPlaylist cannot swap the base partway
                // through expansion.
                final Playlist base = loadedPlaylist;
                String basePlaylistId = null;
                if (base != null) {
                    basePlaylistId = base.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded;
                // Missing extras default to 0, which is not a valid resource id, so callers must
                // supply all four array ids.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty check here, so saveAfter can be true;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    expanded = null;
                    return;
                }
                else {
                    final Resources res = getResources();
                    // With no resources the result stays null and falls through to ERROR_EXPANDING
                    // below.
                    if (res == null) {
                        expanded = null;
                    }
                    else {
                        // Stored in the field before the arrays are read and tracks added, so a
                        // CANCEL on the main thread can call cancel() on it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        String[] files = res.getStringArray(fileResId);
                        String[] titles = res.getStringArray(titleResId);
                        String[] descriptions = res.getStringArray(descriptionResId);
                        String[] types = res.getStringArray(typeResId);
                        final Playlist.PlaylistExpander newExpander = expander;
                        // The expanded playlist carries over the base's author, image,
                        // description and genre.
                        newExpander.author = base.author;
                        newExpander.imageUrl = base.imageUrl;
                        newExpander.description = base.description;
                        newExpander.genre = base.genre;
                        expanded = newExpander.addTracks(files, titles, descriptions, types).build();
                    }
                }
                // Tested before the null check so a cancel during building is reported as
                // CANCELLED_EXPANDING, not as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                else {
                    // AudioService is told about the base playlist, then the broadcast makes the
                    // expanded one the loaded playlist, and only after that is it saved, so a SAVE
                    // queued later writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(base);
                    broadcastPlaylistExpanded(filename, expanded);
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds when this intent is reached in the queue,
                // not when it was sent.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. If the loader
     * itself reports cancel, status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Captured before loading so age is measured from the start of the request.
                final long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: maxAge 86400000 and a timestamp 90000000 ms before time give age
                // 90000000, which exceeds maxAge, so the result is STALE; a timestamp later than
                // time gives a negative age, also STALE. A maxAge of 0 or less skips the check.
                long age = time - loader.timestamp;
                if (maxAge > 0 && ( age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before the caller broadcasts it and
                // sets loadedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Also requires a non-null playlist, so a SAVE with nothing loaded ends in ERROR_SAVING.
        final boolean filenameOk = playlist != null && filename != null && !"".equals(filename);

        if (filenameOk) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy skips cancelling the loader while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after status is SAVED, so a receiver reading the stored status
                    // sees the finished state.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that setStatus writes.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(WORKING_STATUS))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(WORKING_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Goes by the persisted status, so it reflects the last status written, not necessarily
        // work still running.
        switch (readStatus(contextWrapper)) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        switch (readStatus(contextWrapper)) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the field first so a broadcast sent right after carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(WORKING_STATUS, status.name());
                // commit() writes synchronously; that is acceptable because setStatus runs on the
                // worker thread for every call but none, and readers elsewhere see the value once
                // this returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastNewPlaylist(String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            // LocalBroadcastManager needs every intent category in a receiver's filter, so
            // receivers must add the default category to match.
            intent.addCategory("android.intent.category.DEFAULT");
            // Replaced only when a non-null playlist is broadcast, so a failed or stale load keeps
            // the previous playlist.
            loadedPlaylist = newPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the base as the loaded one; filename is not sent in
            // this broadcast.
            loadedPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries why loading stopped, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are optional, so receivers must allow for either extra being
        // absent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names start with the string returned by getPrefix; the extra keys below
     * use a different prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Null until a load or expansion succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getPrefix() {
        return "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.";
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114874_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
        // any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other code install a playlist so EXPAND or SAVE can run without a LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private static final String ACTION_ERROR = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file shared by setStatus and readStatus; WORKING_STATUS is the one key
     * stored in it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager";
    private static final String WORKING_STATUS = "STATUS";
}
