/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * request at a time and reporting results to the app as local broadcasts. onHandleIntent
 * dispatches on the Intent action: loading goes through loadPlaylist, expansion builds a new
 * playlist from four string-array resources, and saving goes through savePlaylist. Progress is
 * kept in a volatile status field and mirrored to private shared preferences, so the static
 * helpers can read it from any context. The loaded or expanded playlist is kept in a static field
 * that outlives service instances, while cancel requests are acted on in onStartCommand on the
 * main thread.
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

public class Radio136562_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, while extras use the different EXTRA_PREFIX below,
     * so the two sets of keys never collide.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.";

    private static final String EXTRA_PREFIX =
        "com.mivorio.dev130378.app151528.PlaylistManager.";

    /** action for an Intent sent to this service to load a playlist */
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    /** action for an Intent sent to this service to save a playlist */
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    /** action for an Intent sent to this service to expand titles, descriptions
     track types and files to match the expanded playlist */
    private static final String ACTION_EXPAND_CURRENT_PLAYLIST =
        ACTION_PREFIX + "action.EXPAND";
    /** action for an Intent sent to this service to cancel whatever the
     playlist manager is currently doing */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** key for extra data with filename */
    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The four resource IDs name string arrays read during expansion; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** key for extra data with the name of the current status */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** key for extra data [long] with maximum file age in milliseconds */
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** filter for the Intent that this service will send when it successfully
     loads a playlist */
    private static final String BROADCAST_PLAYLIST_LOADED_FILTER =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** filter for the Intent that this service will send when it could not
     load a playlist */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_FILTER =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** filter for the Intent that this service will send when it has saved
     a playlist successfully */
    private static final String BROADCAST_PLAYLIST_SAVED_FILTER =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** filter for the Intent that this service will send when it has expanded
    the current playlist */
    private static final String BROADCAST_CURRENT_PLAYLIST_EXPANDED_FILTER =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** filter for the Intent that this service will send when an error
    occurs */
    private static final String BROADCAST_ERROR_FILTER =
            ACTION_PREFIX + "broadcast.ERROR";

    /** shared preferences file name */
    static final String PREFS =
        "com.mivorio.dev130378.app151528.Radio136562.PlaylistManager";
    /** shared preferences key to record the current status of the manager */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Starts as UNKNOWN in memory only; the persisted copy changes only through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** used to broadcast the results of this service */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class clears it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so a cancel on the main thread sees the loader or expander the worker thread
     * created most recently; each load, save or expansion replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it survives the service being destroyed and recreated; written by the worker
     * thread after a load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio136562_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio136562_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The current status name goes with every error, so a receiver can tell which step failed;
     * filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_FILTER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is updated first and the preference second; commit() writes synchronously, so a
     * readStatus call made right after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        final SharedPreferences runtimePrefs = getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE);
        if (runtimePrefs != null) {
            final SharedPreferences.Editor editor =
                    runtimePrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance and report whatever setStatus last stored, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences runtimePrefs = context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE);
        if (runtimePrefs != null && runtimePrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(runtimePrefs.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate always runs before onHandleIntent.
        broadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // if it's a cancel intent then we'll always obey it
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by writing its state directly; the worker notices this
                // through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        /* prevent transition to cancelled state while saving playlist,
        otherwise we will lose valuable data
        */
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();

    }

    /** Handles incoming Intents to load, expand or save the playlist. */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null Intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // With the extra absent the limit is 86400000 ms, that is 24 hours;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // do the loading
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename.
                if (filename != null && !("").equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                } else {

                    // can't load - no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;

                }

                // don't broadcast if we've been cancelled
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    // This runs after loadPlaylist returns, so a cancel that arrives after a
                    // successful load still replaces FRESH with CANCELLED_LOADING, and the
                    // playlist is not stored. A cancelled expander left from an earlier expansion
                    // request also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns a non-null playlist only after setting FRESH.
                if (playlist != null) {

                    // we have a playlist - prepare and broadcast it
                    if (playlist != null) {

                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED_FILTER);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);

                    }

                    return;

                } else {

                    // we don't have a playlist - broadcast failure
                    final Intent loadIntent = new Intent();
                    // The failure broadcast carries the status and filename but no playlist id.
                    loadIntent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED_FILTER);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);

                }


                return;

            } else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {

                // Expansion replaces currentPlaylist with a playlist built from string-array
                // resources named by the Intent.
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so a setCurrentPlaylist call from another thread cannot
                // change the source playlist partway through.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String expandedPlaylistId = null;
                if (originalPlaylist != null) {

                    expandedPlaylistId = originalPlaylist.id;
                    // All four IDs must be supplied: getStringArray with 0 or an unknown ID throws
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist receives null and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("").equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work; the error carries the original playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {

                        final Resources res = getResources();
                        if (res != null) {

                            // A new expander for each request, stored in the field so
                            // onStartCommand or onDestroy can cancel it while the tracks are added
                            // and built.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.title);
                            if (playlistExpander != null) {

                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);

                                // Playlist-level metadata is copied across unchanged; only the
                                // tracks come from the resources.
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.genre = originalPlaylist.genre;

                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }

                    // Checked even when build returned a playlist, so a late cancel wins over
                    // success and currentPlaylist keeps the original.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the original playlist, before currentPlaylist is
                        // swapped for the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {

                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_CURRENT_PLAYLIST_EXPANDED_FILTER);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);

                        }
                        // Saving runs on this same worker thread and moves the status through
                        // SAVING to SAVED or ERROR_SAVING, so the persisted status ends as the
                        // save result rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);

                    }

                } else {

                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
                return;

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // savePlaylist sets SAVING again itself; with no current playlist or an empty
                // filename it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;

            } else if (ACTION_CANCEL.equals(action)) {

                // handled by onStartCommand
                return;
            }
        }

    }

    /**
     * Only an IOException from the save is caught; it and any rejected argument fall through to
     * the shared ERROR_SAVING path at the end.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {

        if (playlist != null && filename != null && !("").equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED_FILTER);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveIntent);
                // The early return keeps the success path from reaching the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Builds an explicit load Intent for this service with a max age of 0, so loadPlaylist skips
     * the staleness check and accepts a file of any age.
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {

        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context,
                Radio136562_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // called from playlist service thread
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this,
                        filename);

                // Returns null, setting ERROR_LOADING for a failure only. The caller then
                // broadcasts a cancel or a not-loaded result.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {

                    // cancelled or failed
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancel without failure leaves the status at LOADING; the caller then sees
                    // the loader as cancelled and sets CANCELLED_LOADING.
                    return playlist;

                }

                // do nothing if the file is older than the max age we've
                // been told to use
                final long ageMillis = currentTimeMillis - playlistLoader.timestamp;
                // Example: with a limit of 86400000 and a file timestamp 90000000 ms before now,
                // the age 90000000 exceeds the limit and gives STALE; a timestamp later than now
                // gives a negative age, which is also STALE.
                if (maxAgeMilliSecs > 0) {
                    if (ageMillis < 0 || ageMillis > maxAgeMilliSecs) {
                        setStatus(
                                PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // AudioService is told about the playlist here, before the caller checks for
                // cancellation and stores it in currentPlaylist.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(
                        PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e1) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(
                        PlaylistStatus.NOT_FOUND);

            } catch (IOException e1) {

                e1.printStackTrace();
                setStatus(
                        PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

}
