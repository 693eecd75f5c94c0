/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Loading reads a file through Playlist.PlaylistLoader and checks its age, expanding rebuilds the
 * current playlist with tracks from four string-array resources, and saving writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoading can answer from any context. The loaded
 * or expanded playlist is kept in a static field shared with callers. A cancel intent, intercepted
 * in onStartCommand on the main thread, flags the running loader or expander so the worker reports
 * a cancelled status.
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

public class Radio136563_PlaylistManager extends IntentService {

    /**
     * Serves both as the prefix of the action and broadcast names and as the name of the
     * SharedPreferences file that holds the persisted status; the extra keys below use their own
     * literal prefix instead.
     */
    private static final String PACKAGE = "com.mivorio.dev130378.app151528.Radio136563.PlaylistManager";

    /**
     * Requests handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand, so
     * it can interrupt a request that is already running.
     */
    public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, and every one carries
     * CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category or the broadcast will
     * not match.
     */
    public final static String PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading ends without a playlist; its EXTRA_STATUS tells receivers whether the file
     * was stale, missing or unreadable.
     */
    public final static String PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations; the filename or playlist id is added only when known.
     */
    public final static String ERROR = PACKAGE + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), which a receiver can turn back into the constant with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";

    // Extras for expanding a playlist
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; the expanded playlist is then saved
     * to that file after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Playlist last loaded or expanded by this service
    private static Playlist currentPlaylist;

    // Current status of loading or saving
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile; each field keeps the last loader or expander even after its request
     * finishes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand assigns this, so once a cancel arrives it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio136563_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio136563_PlaylistManager.class.getSimpleName());
    }

    // Builds an intent that asks the service to load a playlist file
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // An explicit intent, so it is delivered only to this service, and with ACTION_LOAD it
        // takes the loading branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio136563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file. On
     * success the status becomes FRESH. For stale, missing or unreadable files it becomes the
     * matching error. hasFailed gives ERROR_LOADING. For cancel the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        long now, age;
        Playlist result = null;
        PlaylistStatus errorStatus = null;

        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of the
                // request rather than its end.
                now = System.currentTimeMillis();
                loader.load(this,playlistFilename);
                if (loader.isCancelled()) {
                    // Operation was cancelled so no result
                } else if (loader.hasFailed()) {
                    // An error occurred loading the playlist so no result
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // All good, calculate age and return result
                    age = now - loader.timestamp;
                    // Example: with the one-day limit of 86400000 ms and a timestamp 90000000 ms
                    // before now, age is 90000000, which exceeds the limit, so the file is stale.
                    // A negative age, from a timestamp in the future, also counts as stale, and a
                    // limit of 0 skips the check entirely.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // Stale
                        result = null;
                        errorStatus = PlaylistStatus.STALE;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fileErr) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioErr) {
                ioErr.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only failures set the status here; the success branch already set FRESH, and a
            // cancel leaves LOADING for onHandleIntent to replace.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet;
     * because setStatus stores name(), valueOf turns it back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns PACKAGE followed by a dot, for building names under the same prefix.
     */
    public static String getPreferencePrefix() {
        return PACKAGE + ".";
    }

    /**
     * Replaces the shared playlist that ACTION_SAVE writes and ACTION_EXPAND uses as its source.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves through a PlaylistLoader wrapped around the given playlist. On success it broadcasts
     * PLAYLIST_SAVED with the filename. It broadcasts ERROR with status ERROR_SAVING when the
     * playlist or filename is missing or when writing throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename,null);
        } else {
            // While SAVING is set, onDestroy leaves the loader alone so the write can finish.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, replacing any loader from a load, so a cancel intent can
            // still reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    Intent broadcast = new Intent();
                    // The status is stored before the broadcast is sent, so a receiver that reads
                    // it sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioErr) {
                    ioErr.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename,null);
                }
            }

        }

    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the field, so callers must call setStatus first, as every call site
     * here does.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so isLoading is true for both kinds of request.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
                // Force the loader to cancel if we're not doing the final save before shutting down
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is still pending or running, with no exception for
        // a save in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread for one queued intent at a time, so
        // requests never overlap, but a long load delays later ones.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Operation was cancelled so no result
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename,null);
                    } else if (playlist == null) {
                        // Not loaded, for some reason.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS,status.name());
                        broadcast.putExtra(EXTRA_FILENAME,playlistFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME,playlistFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId;
                String playlistFilename;

                // Expanding builds a playlist from the resource arrays of files, titles, descriptions and track types
                Playlist sourcePlaylist = Radio136563_PlaylistManager.getCurrentPlaylist();
                // Without a current playlist there is nothing to take the id and metadata from, so
                // the request fails with ERROR_EXPANDING and no id.
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each array id defaults to 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException unless all four
                    // extras are supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;

                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null rather than empty, so the flag is still
                    // read, and savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        // Operation was cancelled so no result
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,sourcePlaylist.id);
                        // Returns before building anything, so the expander field keeps its
                        // earlier value.
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resource = getResources();
                        if (resource != null) {
                            // Stored in the field so a cancel intent can call cancel on it while
                            // tracks are being added.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resource.getStringArray(filesResId);
                                String[] titles = resource.getStringArray(titlesResId);
                                String[] descriptions = resource.getStringArray(descriptionsResId);
                                String[] trackTypes = resource.getStringArray(trackTypesResId);
                                // Id, title and the other metadata come from the source playlist.
                                // Only the tracks come from the resource arrays.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks discards the
                    // built playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Operation was cancelled so no result
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the shared current
                            // playlist before receivers are told.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist,playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks the request as a save so onDestroy will not cancel the loader;
                // savePlaylist then records SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds, which is the last playlist loaded,
                // expanded or set through setCurrentPlaylist.
                savePlaylist(Radio136563_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can set the cancel flags while onHandleIntent is still
        // busy on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Checked by onHandleIntent before it reports a result
                cancelled = true;
                // Force the loader to cancel
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
