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
 * Handles one Intent at a time on a worker thread. Cancelling is done in onStartCommand, which
 * runs on the main thread while the worker may still be busy. Status is kept in private
 * preferences so readStatus can report it outside this instance.
 */
public class Radio243282_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager";

    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";

    // Action that loads a playlist file as a Playlist object.
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.action.LOAD";

    // Action that uses a currently-loaded Playlist object as a basis to create an expanded Playlist
    // object that includes titles, descriptions, and track types in addition to the file names.
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.action.EXPAND";

    // Action that cancels loading or expanding.
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.action.CANCEL";

    // Action that saves the current Playlist object.
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.action.SAVE";

    // Other constants used in Intents:
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcasts from this service have the following actions:
    // PLAYLIST_SAVED -- after a playlist has been successfully saved.
    // PLAYLIST_LOADED -- after a playlist has been successfully loaded.
    // PLAYLIST_NOT_LOADED -- when loading produced no playlist.
    // PLAYLIST_EXPANDED -- after an expanded playlist has been created.
    // ERROR -- signals an error from this service (such as an error saving or loading a playlist
    //   or creating an expanded playlist).  An extra provides the status at the time of the error.
    //   If a problem occurred with a particular playlist, its file name or id is provided in an extra.
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app151528.Radio243282.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once cancelled, this instance treats every later LOAD or EXPAND as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio243282_PlaylistManager() {
        super("Radio243282_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     *
     * @return The playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the persisted status of this playlist manager (saved in private preferences).
     *
     * @param context Context
     * @return The playlist manager status or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN rather than the getString default.
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that no longer matches a
            // PlaylistStatus constant, so renaming constants affects values already persisted.
            result = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * See if we're expanding a playlist now.
     *
     * @param context Context
     * @return True if we're expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if we're loading or expanding.
     *
     * @param context Context
     * @return True if this manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if we're saving or expanding.
     *
     * @param context Context
     * @return True if this manager is saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the prefix of this service's actions.
     *
     * @return Action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an Intent for loading a playlist file.
     *
     * @param context  Context
     * @param filename The filename of the playlist
     * @return The Intent
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent would
        // default to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, the playlist is stale, the file is
     * missing, or reading fails. The status is set accordingly, except on loader cancel, where it
     * is left unchanged.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when loading started.
                final long t1 = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Timestamp error-checking (may invalidate the loaded playlist)
                final long age = t1 - loader.timestamp;
                // maxAgeMillis <= 0 accepts any age. A negative age (saved after t1) counts as
                // stale. Example: max 86,400,000 and saved 3,600,000 ms before t1 gives FRESH.
                if (maxAgeMillis <= 0L || (age >=0L && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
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
     * Saves the current playlist.
     *
     * @param playlist The playlist to save.
     * @param filename The filename of the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or a null playlist skips saving and reports ERROR_SAVING; a
        // null filename is then left out of the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Use a PlaylistLoader object to wrap and save the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Status is persisted before the broadcast so receivers calling readStatus already
                // see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intentForBroadcast = new Intent();
                intentForBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentForBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentForBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current status to persistent storage (providing access to other processes).
     *
     * @param status The new status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're saving a playlist file then don't cancel that.  Otherwise, cancel loading.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel expanding.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file.

                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms (24
                // hours).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from this or an earlier intent takes precedence over any loaded
                    // result, and currentPlaylist is then left unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Users can cancel via the onDestroy method and also onStartCommand.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intentForBroadcast = new Intent();
                            intentForBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            intentForBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentForBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentForBroadcast);
                        }
                    } else {
                        Intent intentForBroadcast = new Intent();
                        intentForBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        intentForBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentForBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentForBroadcast);
                    }
                    return;
                }
                // Reached only for a missing or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else if (ACTION_EXPAND.equals(action)) {
                // Use the currently-loaded playlist as a basis for creating a complete playlist
                // with titles, descriptions, and track types.

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a concurrent setCurrentPlaylist can't swap the source
                // mid-expansion.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourceId = source.id;
                // All four resource ids must be supplied; the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            // Expand the given source using file names, titles, descriptions, and track types
                            // from the given resources.
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            // The expander starts from the source's author, image, description and
                            // genre so the expanded playlist keeps them.
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            expander.description = source.description;
                            expander.genre = source.genre;

                            playlist = expander.addTracks(
                                    fileNames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // Cancellation during expand() takes precedence over a built playlist, which is
                // then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the source playlist, before currentPlaylist is replaced by
                        // the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent intentForBroadcast = new Intent();
                            intentForBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentForBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentForBroadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs on this worker thread after the EXPANDED broadcast; its outcome
                            // is reported by a separate SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled; a null playlist
                // leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent would not see CANCEL until the current LOAD or
            // EXPAND finished. The CANCEL intent is still queued and is ignored there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued,
                // which triggers onDestroy.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast about an error.  The status must be set before calling this.
     *
     * @param filename   The name of the file being loaded or saved
     * @param sourceId   The id of the playlist that was to be expanded, if any
     */
    private void broadcastError(final String filename, final String sourceId) {
        // The filename and the playlist id are only added when they are given.
        Intent intentForBroadcast = new Intent();
        intentForBroadcast.setAction(ACTION_ERROR);
        intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentForBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentForBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourceId != null) {
            intentForBroadcast.putExtra(EXTRA_PLAYLIST_ID, sourceId);
        }
        broadcastManager.sendBroadcast(intentForBroadcast);
    }
}
