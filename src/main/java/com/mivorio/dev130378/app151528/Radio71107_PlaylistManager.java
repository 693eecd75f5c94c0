/*
 * Loads, expands and saves a playlist as an IntentService, so each LOAD, EXPAND or SAVE intent
 * runs in turn on the worker thread and reports its outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can read the current state from any ContextWrapper without a service instance.
 * The static currentPlaylist links the actions: a successful load or expand replaces it, and
 * expand and save act on it, so EXPAND needs a prior load or setCurrentPlaylist. CANCEL is handled
 * in onStartCommand on the main thread, where it flags the instance and cancels whichever loader
 * or expander the worker is using; onDestroy repeats that cancel.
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

public class Radio71107_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.";
    private static final String PREFS_NAME    = "com.mivorio.dev130378.app151528.Radio71107.PlaylistManager";
    private static final String EXTRA_PREFIX  = "com.mivorio.dev130378.app151528.PlaylistManager.extra.";

    private static final String PREF_NAME_STATUS = "STATUS";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, which means a failure keeps the previous playlist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The persisted copy written by setStatus is what other components read; this field is what
     * broadcastError and onDestroy use.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
     * or expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a cancel sets this it stays true for the rest of this instance, because nothing in the
     * shown code sets it back to false.
     */
    private volatile boolean                   cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale or missing, or
     * on an I/O error. On cancel the status is left as it was; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        long age = -1L;
        Playlist list = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, path);
                if (playlistLoader.isCancelled()) {
                    return list;
                }
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return list;
                }
                age = now - playlistLoader.timestamp;
                // A max age of 0 or less skips the age test. Otherwise the file counts as fresh
                // only if its age lies between 0 and the limit: a timestamp 1000 ms before now
                // with a one-day limit is fresh, while a timestamp later than now gives a negative
                // age and is treated as stale.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    list = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the new list here, before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(list);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values always come from
     * status.name() in setStatus, so valueOf matches a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((sp != null) && sp.contains(PREF_NAME_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public Radio71107_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio71107_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    static void setCurrentPlaylist(Playlist list) { currentPlaylist = list; }

    private void savePlaylist(Playlist list, String path) {
        boolean error = true;
        // A null list, or a null or empty path, skips saving and falls through to ERROR_SAVING
        // with an error broadcast.
        if((list != null) && (path != null) && !("".equals(path))) {
            setStatus(PlaylistStatus.SAVING);
            // This loader replaces any loader left from a load; onDestroy leaves it running while
            // the status is SAVING, so a save in progress is not cut off.
            playlistLoader = new Playlist.PlaylistLoader(list);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;

                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, path);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value; it blocks only the calling worker thread.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_NAME_STATUS, status.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(
            final String            path,
            final String            playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this to report
        // the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(path != null) {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so an activity can ask whether work is under
     * way without holding this service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean result = false;

        if(getStatus(cw) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean result = false;

        PlaylistStatus status = getStatus(cw);
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean result = false;

        PlaylistStatus status = getStatus(cw);
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and it is set here, before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // The loader is marked cancelled only when not saving, while a pending or running expander
        // is always cancelled.
        if((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if(playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the path is checked, so isLoadingOrExpanding reports true
                // for the whole time the work takes.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if((path != null) && !("".equals(path))) {
                    Playlist playlist = loadPlaylist(path, maxAgeMillis);
                    // Covers a cancel that arrived during the load: the instance flag, a cancelled
                    // loader, or a cancelled expander, which may be left over from an earlier
                    // EXPAND on this instance.
                    if (!cancelled &&
                            ((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
                            ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, path);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // A null playlist without a cancel means the file was stale, missing
                            // or failed to load.
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, path);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // A cancelled loader also ends up here, because loadPlaylist returns null
                        // on cancel without changing the status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist already in place; without one the request ends at
                // ERROR_EXPANDING with neither path nor id.
                final Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;

                    // Any of the four extras left out gives 0, which is never a valid resource id,
                    // so getStringArray throws Resources.NotFoundException for it.
                    final int noResId = 0;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, noResId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, noResId);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, noResId);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, noResId);
                    String path = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing path is null, which passes the empty-string check; if the save
                    // flag is set, savePlaylist then rejects the null path with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(path)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before building reports the old id and returns without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if(oldPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The expander reuses the old id and title, so listeners keyed by
                            // playlist id see the same id after expansion.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files         = resources.getStringArray(filesResId);
                                String[] titles        = resources.getStringArray(titlesResId);
                                String[] descriptions  = resources.getStringArray(descriptionsResId);
                                String[] trackTypes    = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the header fields and asset folder of
                                // the one it replaces.
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.author   = oldPlaylist.author;
                                playlistExpander.genre    = oldPlaylist.genre;
                                playlistExpander.folder   = oldPlaylist.folder;

                                // The four arrays are passed together, so their entries are taken
                                // to line up index by index.
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over a playlist that was built
                    // anyway.
                    if((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the old playlist here, before currentPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                            // Saving runs after the EXPANDED broadcast on the same worker thread,
                            // so the status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(playlist, path);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here and again inside savePlaylist; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, path);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach the job the
     * worker is running. Every action, including CANCEL, is still passed on to super and queued,
     * and onHandleIntent ignores CANCEL.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After this request to stop, onDestroy repeats the cancel on any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
