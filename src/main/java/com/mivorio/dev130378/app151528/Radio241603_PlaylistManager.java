/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome as a local broadcast.
 * Load, expand and save work records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so static helpers such as getStatus and isLoadingOrExpanding can read
 * progress from any context without a service instance. A loaded or expanded playlist goes into a
 * static field shared through getCurrentPlaylist and setCurrentPlaylist, and an expand request
 * works on whatever that field holds when it runs. Cancel requests skip the queue in
 * onStartCommand, flag the active loader or expander, and stop the service.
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
 * The system creates instances; callers start work by sending intents, such as the one
 * createLoadIntent builds, with one of the private action strings below.
 */
public class Radio241603_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio241603.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";

    // Load extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Expand extras
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Receivers must match these full action strings; every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name() and turned back into a
     * constant with valueOf in getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio241603.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives the service instance, which stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio241603_PlaylistManager() {
        super("Radio241603_PlaylistManager");
    }

    /**
     * Sets a max age of zero, so loadPlaylist accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio241603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // zero turns off the age check
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    // returns null if cancelled
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader goes into the field before load runs, so a cancel arriving meanwhile can mark
        // it CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // make sure we weren't cancelled while opening the playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = now - loader.timestamp;
                    // ignore the very old or invalid timestamps
                    if ((maxAgeMillis <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text must be a PlaylistStatus
     * constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String stored = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(stored);
            }
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The next expand request starts from the playlist set here.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING path.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field; onDestroy leaves it running
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps the error status and broadcast below for failures only.
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field changes first because broadcastError reads it, so callers must set the status
        // before broadcasting an error.
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so the static status helpers see the new value as
                // soon as this returns.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell a cancel from a failure by this status name; the filename and playlist id
        // are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * and still report the last recorded state after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while it is pending or running, and not during a save, so a
        // save in progress is allowed to finish writing.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any action not matched below is ignored.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even an empty name passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the difference between current time and the last modified time
                // is more than maxAgeMillis, the playlist is considered too stale to be loaded.
                // Set maxAgeMillis to zero to turn off that check.
                // The default is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is tested first, so a playlist that loaded fully is still dropped
                // as CANCELLED_LOADING if a cancel arrived.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on a successful load and is set before
                        // the broadcast, so receivers calling getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once from the static field, so a setCurrentPlaylist call during expansion
                // does not change the playlist being expanded.
                Playlist playlistOriginal = currentPlaylist;
                if (playlistOriginal != null) {
                    String playlistId = playlistOriginal.id;
                    // Each id defaults to 0 when absent, so callers must supply all four
                    // string-array resource ids for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename with the save extra set still yields true here;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;

                    // make sure we weren't cancelled before we started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOriginal.id);
                        return;
                    } else if (playlistOriginal != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Built with the original's id and title and kept in the field so
                            // onStartCommand or onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(playlistOriginal.id, playlistOriginal.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // carry the original playlist's settings over to the expanded one
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.folder = playlistOriginal.folder;
                                playlistExpander.shuffleMode = playlistOriginal.shuffleMode;
                                playlistExpander.repeatMode = playlistOriginal.repeatMode;
                                playlistExpander.source = playlistOriginal.source;
                                playlistExpanded = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistOriginal);
                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers reading getCurrentPlaylist get the new tracks.
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when savePlaylist then rejects a null playlist or
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand()
            }
        }
    }

    // cancel requests are handled right away instead of waiting in the intent queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy on the worker thread,
        // which is why the cancel flag and the loader and expander fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running; the intent is still passed to super below, and
                // onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
