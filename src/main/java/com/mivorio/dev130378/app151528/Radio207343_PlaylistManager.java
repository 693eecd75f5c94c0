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
 * Service that loads, expands and saves playlists
 *
 */
public class Radio207343_PlaylistManager extends IntentService {
    /**
     * Also the start of every broadcast action, and, without the trailing dot, the
     * shared-preferences file name used by updateStatus and readStatus.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.";
    /**
     * When loading a playlist we have two parameters:
     * * The file name (with or without an absolute path)
     * * The maximum age of the copy on file in milliseconds, or 0 to ignore the age of
     * the file
     *
     * Creates an intent to load a playlist from the internal storage.
     *
     * @param context The context from which the playlist will be loaded
     * @param filename The file name of the playlist
     * @return The intent that starts the loading
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Radio207343_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check. The 24-hour default in
        // onHandleIntent applies only when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from internal storage if it exists and is not older than
     * the maximum age.
     *
     * @param filename The physical path + file name of the playlist file
     * @param maxAgeMillis The maximum age of the file on disk in milliseconds
     * @return The playlist if loaded and not older than the allowed maximum age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the file is opened, so the time spent opening it does
                // not add to the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(Radio207343_PlaylistManager.this, filename);
                // Status is not changed here for a cancelled load; onHandleIntent checks the cancel
                // flags right after this returns.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (!playlistLoader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // The age is measured against the loader's timestamp. With a 24-hour limit
                // (86,400,000 ms), a file 25 hours old (90,000,000 ms) is STALE.
                final long ageMillis = currentTimeMillis - playlistLoader.timestamp;
                if (maxAgeMillis > 0) {
                    // A negative age means the timestamp is in the future, which is also treated
                    // as stale.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistLoader.getPlaylist(Radio207343_PlaylistManager.this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ffe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by sendError. Static readers use the copy persisted by
     * updateStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * If this is true, the intent service should be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reference to the playlist loader used for loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Reference to the expander assigned by the expanding task.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reference to the currently loaded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * Broadcaster for loaded, saved and expanded playlists
     */
    private LocalBroadcastManager broadcastManager;

    public Radio207343_PlaylistManager() {
        super("Radio207343_PlaylistManager");
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty name is rejected before any write, and the error is broadcast with
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(Radio207343_PlaylistManager.this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus in other components sees the new status as soon
     * as this returns. The file name must match the one in readStatus.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences playlistManagerPreferences =
                this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if (playlistManagerPreferences != null) {
            final SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an error to all registered listeners
     *
     * @param filename If the error came from processing a file this is the filename
     * @param id If the error came from expanding a playlist this is the playlist ID
     */
    private void sendError(final String filename, final String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so updateStatus has to be called before sendError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the last loaded playlist (if any)
     *
     * @return The loaded playlist or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the IntentService is currently expanding a playlist.
     *
     * @param context The context used to load the stored status
     * @return True if busy
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the IntentService is currently loading up a playlist
     * or expanding it.
     *
     * @param context The context used to load the stored status
     * @return True if busy
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the IntentService is currently saving a playlist
     * or expanding it.
     *
     * @param context The context used to load the stored status
     * @return True if busy
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the latest status from shared preferences. If there is no status
     * saved then status UNKNOWN is assumed.
     *
     * @param context The context from which the status will be loaded
     * @return The stored status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistManagerPreferences =
                context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if (playlistManagerPreferences != null) {
            if (playlistManagerPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not interrupted. Only loads and
        // expansions are cancelled here.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    // Error - no file name
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked even when a playlist was read, so a cancelled load never replaces
                // loadedPlaylist.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // Status has already been updated. Now let's send the status.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getLoadedPlaylist get this
                    // playlist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a later setLoadedPlaylist does not change the playlist being
                // expanded.
                final Playlist startPlaylist = loadedPlaylist;
                if (startPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String playlistId = startPlaylist.id;
                // A missing extra yields 0, which is not a valid resource ID, so getStringArray
                // below would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so the save still runs and reports
                // ERROR_SAVING from savePlaylist.
                final boolean saveAfterExpanding = (!"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, startPlaylist.id);
                    return;
                } else {
                    if (startPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(startPlaylist.id,
                                    startPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = startPlaylist.author;
                                playlistExpander.imageUrl = startPlaylist.imageUrl;
                                playlistExpander.description = startPlaylist.description;
                                playlistExpander.genre = startPlaylist.genre;
                                playlist = playlistExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked before the null test so a cancelled expansion is reported as
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                updateStatus(PlaylistStatus.EXPANDED);

                /*
                 * Make sure to tell the audio service that the playlist has been expanded
                 */
                AudioService.onPlaylistExpanded(startPlaylist);
                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so later SAVE requests write
                    // the expanded version.
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the EXPANDED broadcast, so listeners see EXPANDED before the
                // status moves to SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFileName);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Set before the checks in savePlaylist, so isBusy reports true during the whole
                // request.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand so that they take
                // effect while other work is still running
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive by stopping any running
     * loader or expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be working on the worker thread,
        // which lets a cancel take effect during a running load or expansion.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                /*
                 * Shutdown any processors that are currently running
                 */
                if (playlistLoader != null) {
                    // The load path checks isCancelled on the loader after opening the file and
                    // again in onHandleIntent.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
