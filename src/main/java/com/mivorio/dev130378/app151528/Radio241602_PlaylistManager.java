/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome through local broadcasts. Callers start it with an intent whose action picks the job and
 * whose extras carry the file name, maximum age or resource ids; onHandleIntent handles these jobs
 * one at a time. CANCEL is acted on in onStartCommand, on the main thread, so it can mark the
 * running loader or expander as cancelled. The working playlist sits in a static field shared with
 * other classes: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so they
 * report an error if nothing has been stored yet. Each status change is written both to a volatile
 * field and to shared preferences, so other components can poll it through readStatus.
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

public class Radio241602_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is one of these prefixes plus a suffix, so receivers must
     * filter on the full joined string.
     */
    private static final String ACTION_BASE_NAME = "com.mivorio.dev130378.app151528.Radio241602.PlaylistManager.action.";
    private static final String BROADCAST_BASE_NAME = "com.mivorio.dev130378.app151528.Radio241602.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_BASE_NAME + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + "CANCEL";

    private static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";

    /**
     * Names the preferences file that holds the persisted status; ACTION_BASE_NAME and
     * BROADCAST_BASE_NAME both begin with this string followed by a dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio241602.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extras use a different prefix from actions and broadcasts, so getActionPrefix does not match
     * extra keys.
     */
    private static final String EXTRA_BASE_NAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these tasks, while onStartCommand and onDestroy
     * read them and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    /**
     * Static, so it outlives the service instance and is the only hand-off of a loaded playlist to
     * later EXPAND and SAVE jobs.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches every action and broadcast name declared above, for example
     * "...PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
     * this extra would instead get the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio241602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status, not the field, so they report the last value
     * written even from another component or after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus python_status = readStatus(context);
        return python_status == PlaylistStatus.LOADING || python_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus python_status = readStatus(context);
        return python_status == PlaylistStatus.SAVING || python_status == PlaylistStatus.EXPANDING;
    }

    public Radio241602_PlaylistManager() {
        super("Radio241602_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the file task is left alone, so only a load is marked
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING)
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();

        super.onDestroy();
    }

    /**
     * Carries the current status name so receivers can tell which job failed; the file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String id) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(error);
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all end at
     * ERROR_SAVING; only a save that completes returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader also performs the save, and storing it in fileTask lets a CANCEL intent
            // reach it.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(saved);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the stored one is fresh, and sets status to FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader is cancelled, status keeps its earlier value; if it
     * fails without an exception, status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the time load takes is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // Example: timestamp 1,000, now 90,000,000 and max_age 86,400,000 give an age
                    // of 89,999,000, which is over the limit, so the status becomes STALE; a
                    // timestamp later than now gives a negative age, which is also stale when
                    // max_age is positive.
                    long age = now - fileTask.timestamp;
                    // A max age of zero or less accepts a stored playlist of any age
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void setStatus(PlaylistStatus python_status) {

        // The field is updated first so broadcasts built on this thread see the new value.
        this.status = python_status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, python_status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus python_status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            python_status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return python_status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms, one day.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // A cancelled flag, a cancelled loader, or a cancelled expander left in the
                    // field from an earlier job all count as cancellation, and that outranks a
                    // playlist that did load.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        Intent not_loaded = new Intent();
                        not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        not_loaded.putExtra(EXTRA_STATUS, status.name());
                        not_loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(not_loaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a later setCurrentPlaylist does
                // not change which playlist this job expands.
                Playlist playlist = currentPlaylist;
                Playlist expanded_playlist = null;
                if (playlist != null) {
                    String id = playlist.id;

                    // A missing extra gives id 0, and getStringArray with that id throws
                    // Resources.NotFoundException, which this method does not catch, so callers
                    // must supply all four ids.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean save_after_expanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's id, title and metadata,
                            // then appends tracks built from the four string arrays.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                expandTask.description = playlist.description;

                                expandTask.imageUrl = playlist.imageUrl;
                                expandTask.author = playlist.author;
                                expandTask.genre = playlist.genre;

                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);

                                expanded_playlist = expandTask.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Cancellation during addTracks() takes precedence over any built result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // static field below is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded_playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded_playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            broadcaster.sendBroadcast(expanded);
                        }
                        // The save follows the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, once it has checked its arguments.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind queued jobs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
