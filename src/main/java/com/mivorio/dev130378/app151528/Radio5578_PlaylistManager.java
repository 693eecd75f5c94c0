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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Radio5578_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance, since an IntentService stops after
     * its queue empties. It changes only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the value last passed to saveStatus. Broadcasts read this field, so saveStatus must
     * run before broadcastError for the broadcast to carry the right outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader created for the current load or save operation.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * The expander created for the current expand operation.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so any later load or expand in the same instance
     * also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * A getter method to allow other classes in this package to create an Intent
     * that will start the playlist load operation.
     * @param context The context that creates the intent.
     * @param filename The name of the playlist file to load.
     * @return The correctly configured intent that starts the load operation.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio5578_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist, so a load started by this intent
        // accepts a saved file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * This is an action that loads a playlist for the app.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    /**
     * This is an action that expands the current playlist.
     */
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    /**
     * This is an action that saves the current playlist.
     */
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    /**
     * This is an action that cancels the current playlist operation.
     */
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    /**
     * This is an extra to the ACTION_LOAD intent whereby we can specify a maximum age
     * for a saved playlist to be used. Saved files older than this are treated as stale.
     * A value of zero or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An extra containing the resource ID of the array of file names for the
     * audio files from which the playlist is built.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An extra containing the resource ID of the array of descriptions of the
     * audio files from which the playlist is built.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra containing the resource ID of the array of track types of the
     * audio files from which the playlist is built.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra containing the resource ID of the array of titles for each of the audio
     * files from which the playlist is built.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Requests that the expanded playlist is saved after the expansion operation is complete.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra containing the status of the playlist loading and saving operation.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";

    /**
     * An extra containing the ID of the playlist that has been loaded or expanded.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An extra containing the file name used when loading and saving a playlist.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast sent when a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * Broadcast sent when a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";


    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        // Same file and key as saveStatus, so the status stays readable after the service has
        // stopped.
        SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return the current playlist if it exists (may be null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A setter method for the static current playlist.
     * @param pl The playlist to be made current.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * @return the prefix of the action and broadcast names used by this service.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.";
    }

    public Radio5578_PlaylistManager() {
        super("Radio5578_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, before queuing, because onHandleIntent runs one intent at a time
        // and would only see it after the running operation ends. The cancel intent is still
        // queued, but onHandleIntent has no branch for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loadTask) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(
                Radio5578_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // During a save, loadTask holds the saver, so it is not cancelled here. Pending loads and
        // expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before validation, so status readers see LOADING even when the filename check
            // fails.
            saveStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent: 86400000 ms is 24 h.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); /* one day by default */
            if ((null == filename) || ("".equals(filename))) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel can arrive at any point during loadPlaylist. A cancelled load is reported
            // as an error even if a playlist was read, and currentPlaylist keeps its old value.
            if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                if (null != pl) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                Intent noLoadedIntent = new Intent();
                noLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                noLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                /* The playlist wasn't loaded; broadcast the status that tells why. */
                noLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                /* Output the filename, too. */
                noLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(noLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            saveStatus(PlaylistStatus.EXPANDING);

            Resources resources = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String ep = "";
            boolean saveAfterExpansion = false;
            Playlist retVal = null;

            // Expansion works only on an already loaded playlist. Without one it fails before
            // reading any extras.
            Playlist pl = currentPlaylist;
            if (pl == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                ep = pl.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            }
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else if (pl != null) {
                resources = getResources();
                if (resources != null) {
                    expandTask = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (expandTask != null) {
                        // getStringArray throws Resources.NotFoundException for an unknown ID,
                        // including the default 0 when an extra is missing.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its metadata, settings, options and
                        // attributes from the loaded one.
                        expandTask.author = pl.author;
                        expandTask.imageUrl = pl.imageUrl;
                        expandTask.description = pl.description;
                        expandTask.genre = pl.genre;
                        retVal = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is detected only after build returns. The result is then discarded and
            // currentPlaylist keeps the unexpanded playlist.
            if (expandTask != null && expandTask.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, ep);
                return;
            }
            if (retVal != null) {
                saveStatus(PlaylistStatus.EXPANDED);
                // Passes the unexpanded playlist, before currentPlaylist is replaced by the
                // expanded one.
                AudioService.onPlaylistExpanded(pl);
                if (null != retVal) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = retVal;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, retVal.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpansion) {
                    // Runs after the EXPANDED broadcast, so the final stored status is SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    savePlaylist(retVal, intent.getStringExtra(EXTRA_FILENAME));
                }
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, ep);
            }
        } else if (ACTION_SAVE.equals(action)) {
            saveStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

    }

    /**
     * Returns null when the load was cancelled, failed, stale, missing or unreadable. The stored
     * status tells which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loadTask = new Playlist.PlaylistLoader();
        if (null == loadTask) {
            return null;
        }

        Playlist retVal = null;
        try {
            // Read before open, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            loadTask.load(Radio5578_PlaylistManager.this, filename);
            if (loadTask.isCancelled() || loadTask.hasFailed()) {
                saveStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return retVal;
            }
            long ageSaved = now - loadTask.timestamp;
            // Example: maxAge 86400000 and a file saved 90000000 ms ago gives STALE. A negative
            // age, meaning a timestamp later than now, is also stale.
            if (maxAgeMillisecs > 0L && (ageSaved < 0L || ageSaved > maxAgeMillisecs)) {
                saveStatus(PlaylistStatus.STALE);
                return null;
            }
            retVal = loadTask.getPlaylist(Radio5578_PlaylistManager.this);
            saveStatus(PlaylistStatus.FRESH);
            // Called only after a fresh read, never for stale, missing or failed loads.
            AudioService.onPlaylistLoaded(retVal);
        } catch (FileNotFoundException e) {
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }
        return retVal;
    }

    /**
     * This method saves the specified playlist to the specified file.
     * @param pl       The current playlist.
     * @param fileName The name of the file in which to store the playlist.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        boolean saved = false;
        if (null != pl && fileName != null && ! "".equals(fileName)) {
            saveStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(pl);
            if (null == loadTask) {
                return;
            }
            try {
                loadTask.save(Radio5578_PlaylistManager.this, fileName);
                saveStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(savedIntent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (! saved) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Store a snapshot of the known status in the shared preferences file pending the interrogation
     * of the activity that creates this intent service.
     */
    private void saveStatus(PlaylistStatus ps) {
        status = ps;
        final SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev130378.app151528.Radio5578.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", ps.name());
                // commit writes synchronously, so the stored status is already updated when the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the status from the last saveStatus call. The filename and playlist id extras are
     * omitted when null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
