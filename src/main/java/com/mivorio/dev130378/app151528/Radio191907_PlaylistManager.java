/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, handling one intent at a time on the service's worker
 * thread. Each step records a PlaylistStatus in a volatile field and in SharedPreferences, so
 * other components can check progress through the static readStatus helpers. Each step also
 * reports its outcome with local broadcasts. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE intents read, so they do useful work only after a successful
 * LOAD. A CANCEL intent is acted on in onStartCommand, which flags and cancels the running loader
 * or expander.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app151528.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app151528.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app151528.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// used to load, expand, and save the playlist
public class Radio191907_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio191907.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the value last written by setStatus. broadcastError reads it for EXTRA_STATUS, and
     * onDestroy checks it before cancelling the loader. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent, and read by the worker thread after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can cancel
     * either one by setting its state.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio191907_PlaylistManager() {
        super("Radio191907_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio191907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise it converts the stored name back
     * to the enum, so the stored text must be a PlaylistStatus name as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here, as well as a load itself.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for SAVING or EXPANDING, so a load in progress does not count as busy.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader or expander that is still running or pending. The loader is left alone
     * while the status is SAVING, so a save already under way runs on.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && null != this.loader
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if (null != this.expander && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit defaults to 24 hours (86,400,000 ms). A missing or
            // empty filename fails at once with ERROR_LOADING.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after the load returns because a CANCEL can arrive on the main thread while
            // it runs. A cancelled load ends with CANCELLED_LOADING and currentPlaylist unchanged,
            // even if a playlist was read.
            if( cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING).
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // notify listeners that a new playlist has loaded
                if(playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist left by an earlier LOAD or setCurrentPlaylist. With none, the
            // intent ends with ERROR_EXPANDING and an error broadcast that carries no filename or
            // id.
            Playlist playlist = currentPlaylist;
            if(null != playlist)
            {
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;

                // Missing extras default to 0, so the caller must supply all four string-array
                // IDs. The arrays are read together and passed to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the extra set to true and a non-empty filename. A null
                // filename still passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean shouldSaveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only the flag is checked here. A cancel that arrives during addTracks or build
                // is caught by the expander check further down.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    final Resources resources = getResources();

                    if (null != resources) {
                        // Held in a field so onStartCommand and onDestroy can cancel it while
                        // it runs.
                        this.expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (null != this.expander) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            this.expander.description = playlist.description;
                            this.expander.genre = playlist.genre;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expansion is reported as cancelled even if build() returned a
                // playlist, and currentPlaylist is left unchanged.
                if (null != this.expander && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // update the AudioService playlist after expanding
                    AudioService.onPlaylistExpanded(playlist);

                    // notify listeners that the current playlist has been expanded
                    if(expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs before the next queued intent and overwrites EXPANDED with
                    // SAVING, then SAVED or ERROR_SAVING.
                    if(shouldSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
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
            // Writes whatever currentPlaylist holds. If there is none, or the filename is missing
            // or empty, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL reaches a load or expansion that is already running instead of waiting behind it. The
     * intent still goes to super, which queues it, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = LoaderState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first, and broadcastError reads it, so callers must set the status
     * before broadcasting. commit() writes synchronously, so a readStatus call made after a
     * broadcast sees the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either one
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The loader is replaced with one wrapping the playlist, so a CANCEL during the save sets its
     * state. Success ends with SAVED and BROADCAST_PLAYLIST_SAVED, and an IOException ends with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        this.loader = new PlaylistLoader(playlist);
        if (null == this.loader) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Radio191907_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and the file is
     * recent enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with
     * the status still LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        Playlist loadedPlaylist = null;
        if(null != this.loader) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if( (false == this.loader.isCancelled()) && (false == this.loader.hasFailed()) )
                {
                    // The current time was taken before load(), so loading time does not add to
                    // the age. Example: with a limit of 86,400,000 ms and a file stamped 25 hours
                    // earlier, age is 90,000,000 ms, which is over the limit, so STALE is set and
                    // null returned. A timestamp later than now gives a negative age and is also
                    // stale.
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    loadedPlaylist = loader.getPlaylist(this);
                    // FRESH is set only after getPlaylist() returns without throwing.
                    setStatus(PlaylistStatus.FRESH);
                    // update the AudioService playlist
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file yields
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }
}
