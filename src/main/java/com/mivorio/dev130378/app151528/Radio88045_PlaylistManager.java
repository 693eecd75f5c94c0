/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each step records its status in SharedPreferences through setStatus, so the static is… helpers
 * can read the state from any context. Results go out as local broadcasts. The playlist produced
 * by a load or an expand is kept in the static currentPlaylist, and later expand and save requests
 * work on it. A CANCEL intent is handled in onStartCommand on the main thread, where it can reach
 * the loader or expander that the worker thread is using.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio88045_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; cancelling means setting its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only while an expand request runs. It keeps its value afterwards, so later requests in
     * the same service instance still see it in their cancellation checks.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set through setStatus; broadcastError and the NOT_LOADED
     * broadcast read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent in onStartCommand; the load and expand paths check it after
     * their work or before it.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio88045_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio88045_PlaylistManager");
    }

    //==============================================================================================
    static Intent createLoadIntent(Context context, String playlistId) {
        // Passing 0 as the maximum age turns off the staleness check in loadPlaylist, because that
        // check applies only when maxAgeMsecs is above 0.
        final Intent loadIntent = new Intent(
            ACTION_LOAD, null, context, Radio88045_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistId);
        loadIntent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, finds the file too
     * old, is missing or throws an IOException. Each null case except cancellation sets a status
     * first, and onHandleIntent relays that status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // Stored in the field before loading starts, so that a CANCEL arriving on the main thread
        // can mark this loader as cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        final Playlist.PlaylistLoader l = loader;
        if (l != null) {
            try {
                long loadStartMsecs = System.currentTimeMillis();
                // load can end cancelled or failed without throwing. Then null is returned, and a
                // failure is stored as ERROR_LOADING.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // The age counts from the stored timestamp to the start of this load. For example,
                // with the 86,400,000 ms default, a file stamped 90,000,000 ms earlier is STALE. A
                // timestamp later than the start gives a negative age and is also treated as
                // STALE.
                long ageMsecs = loadStartMsecs - loader.timestamp;
                if (maxAgeMsecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMsecs)) {
                    // The playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is told before returning, so the status is already
                // FRESH when onHandleIntent broadcasts.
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

    //==============================================================================================
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the status that setStatus persisted; this works from any ContextWrapper, not just
        // the service. It returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = contextWrapper.getSharedPreferences(
            PLAYLIST_PREF_KEY, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name, so
            // the key must only ever hold values written by setStatus.
            playlistStatus = PlaylistStatus.valueOf(
                pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    //==============================================================================================

    private static String PLAYLIST_PREF_KEY = "com.mivorio.dev130378.app151528.Radio88045.PlaylistManager";
    /**
     * These are built through getActionPrefix() rather than a field, so their values do not depend
     * on where they sit among the static initializers.
     */
    private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Static fields are initialized in textual order. XTRA must stay above the EXTRA_ fields, or
     * they would be built from null (for example "nullFILENAME").
     */
    private static String XTRA = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
    private static String EXTRA_FILENAME = XTRA + "FILENAME";
    private static String EXTRA_PLAYLIST_ID = XTRA + "PLAYLIST_ID";
    private static String EXTRA_FILES_RES_ID = XTRA + "FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = XTRA + "TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = XTRA + "DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = XTRA + "TRACK_TYPES_RES_ID";
    private static String EXTRA_STATUS = XTRA + "STATUS";
    private static String EXTRA_MAX_AGE_MSECS = XTRA + "MAX_AGE_MILLISECS";
    private static String EXTRA_SAVE_AFTER_EXPANDING = XTRA + "SAVE_AFTER_EXPANDING";

    /**
     * For the same reason, BROADCAST must stay above the BROADCAST_ names that append to it.
     */
    private static String BROADCAST = getActionPrefix() + "broadcast.";
    private static String BROADCAST_ERROR = BROADCAST + "ERROR";
    private static String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

    /**
     * Callers that register receivers or build intents need this prefix, so it is public.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.";
    }

    //==============================================================================================
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reflects the last status any instance of this service
        // wrote.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    //==============================================================================================
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // True while a load or expand request has begun and has not yet reached a later status.
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING;
    }

    //==============================================================================================
    private static Playlist currentPlaylist;

    /**
     * The playlist is static, so it outlives the service instance; it holds the last successfully
     * loaded or expanded playlist, or whatever setCurrentPlaylist stored.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * ACTION_SAVE writes whatever this holds, so setting it here chooses the playlist the next
     * save request will write.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //==============================================================================================
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Treats EXPANDING as busy as well, because an expand may end in a save.
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING;
    }

    //==============================================================================================
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING
        // through broadcastError.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader puts it in the loader field. onDestroy leaves that
            // loader alone while the status is SAVING, so a save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            final Playlist.PlaylistLoader ld = loader;
            if (ld != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast carries only the filename and no playlist id.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Here the filename, even if null, is passed as broadcastError's first argument, which
            // ends up under EXTRA_FILENAME.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted value in step; the static is… helpers read only the
     * persisted value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences pref = getSharedPreferences(
            PLAYLIST_PREF_KEY, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after this already sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * The first argument goes under EXTRA_FILENAME and the second under EXTRA_PLAYLIST_ID; each is
     * added only when non-null. EXTRA_STATUS comes from the status field, so callers set the
     * failure status before calling this.
     */
    private void broadcastError(String playlistId, String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
        }
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, filename);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //==============================================================================================
    //
    // Event hooks.
    //
    //==============================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Every local broadcast goes out through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled when the service is
        // destroyed, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An unfinished expander is cancelled the same way, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD order: LOADING, then cancellation checks, then a LOADED or NOT_LOADED
            // broadcast. When the filename is null or empty, the request fails straight away.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day (1000 × 60 × 60 × 24 = 86,400,000 ms);
                // createLoadIntent passes 0 to turn the check off.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation overrides the result. A playlist that loaded before a CANCEL
                    // arrived is still reported as CANCELLED_LOADING and is not made current. A
                    // cancelled loader, which makes loadPlaylist return null without setting a
                    // status, also ends here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The empty-filename case sends an error broadcast rather than NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist, normally from an earlier LOAD. Without one it
                // fails with ERROR_EXPANDING and sends an error broadcast with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpaning = false;
                Playlist compactPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (compactPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(playlistId, filename);
                    return;
                }
                playlistId = compactPlaylist.id;
                // All four resource ids must be supplied. A missing one defaults to 0, and
                // getStringArray throws Resources.NotFoundException for it, which is not caught
                // here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. Saving is then still requested, and
                // savePlaylist rejects the null filename with ERROR_SAVING.
                if (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpaning = true;
                }
                // This checks only for a CANCEL that arrived before the expansion began.
                // Cancellation during build is caught after it.
                if (cancelled) {
                    // No expanded playlist; the cancellation is reported once here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
                    return;
                } else if (compactPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                            compactPlaylist.id, compactPlaylist.title);
                        if (expander != null) {
                            String[] filepaths = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Author, image, description and genre come from the compact playlist;
                            // the tracks come from the four arrays.
                            expander.author = compactPlaylist.author;
                            expander.imageUrl = compactPlaylist.imageUrl;
                            expander.description = compactPlaylist.description;
                            expander.genre = compactPlaylist.genre;
                            expandedPlaylist = expander
                                .addTracks(filepaths, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Failure statuses are checked in order: cancelled expander, then missing result.
                // Only an uncancelled, non-null result becomes current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the compact playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(compactPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, the new playlist is made current before the broadcast goes
                        // out.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // When saving follows, the final status becomes SAVED or ERROR_SAVING instead
                    // of staying EXPANDED.
                    if (saveAfterExpaning) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point, which is the result of the
                // last successful load or expand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can cancel work that
        // onHandleIntent is doing now instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop, which ends in onDestroy. The CANCEL intent is still
            // passed on and queued, and onHandleIntent ignores it.
            stopSelf();
        }
        // IntentService's onStartCommand queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
