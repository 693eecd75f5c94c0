/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, chosen by the
 * intent's action, and reports each outcome through local broadcasts. Load reads a file through a
 * PlaylistLoader and, if its timestamp is recent enough, keeps the result in a static field.
 * Expand builds a new playlist from that held playlist plus four string-array resources and can
 * save it afterwards; save writes the held playlist. Each step records a status both in a field
 * and in shared preferences, so other components can poll it through the static helpers. Cancel
 * intents act in onStartCommand on the main thread, setting flags the worker checks after its long
 * steps.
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

public class Radio71106_PlaylistManager extends IntentService {

    /** Default maximum age in milliseconds of a loaded playlist (1 day). */
    static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";

    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // preferences
    private static final String PREFERENCES_KEY = "com.mivorio.dev130378.app151528.Radio71106.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /** Latest playlist status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Latest loaded playlist. */
    private static Playlist loadedPlaylist = null;
    /** True if operations should be cancelled. */
    private volatile boolean cancelled = false;

    /** Used to broadcast messages indicating playlist status. */
    private LocalBroadcastManager manager;
    /** Used for loading and saving playlists. */
    private volatile Playlist.PlaylistLoader loader;
    /** Used for expanding playlists. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Radio71106_PlaylistManager() {
        super("Radio71106_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillisecs > 0; loads built here accept a playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        manager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly, while the expander is stopped through
                    // its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued too; it reaches onHandleIntent, which does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the extra falls back to the one-day default.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty filename ends the load with ERROR_LOADING; a null name leaves
                // the filename extra off the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and outranks any result, replacing a FRESH
                // status that loadPlaylist may already have saved.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The held playlist is replaced before the broadcast goes out, so
                        // receivers that call getLoadedPlaylist see the new one.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        manager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    manager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the held playlist. Without one it fails with
                // ERROR_EXPANDING, and the error broadcast carries no playlist id.
                Playlist basePlaylist = getLoadedPlaylist();
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                // The four resource ids default to 0 when absent, and each is passed to
                // getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion whatever the boolean extra
                // says. For example, filename "" with the extra true gives false.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while addTracks and build run. The base playlist's id, title
                        // and metadata carry over.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expander.genre = basePlaylist.genre;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expansion outranks a built playlist.
                if ((expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (playlist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the base playlist before the held playlist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the held one, so a later SAVE intent
                        // writes it.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        manager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and handles a missing playlist or filename
                // by reporting ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its loader in this field, so the SAVING check keeps a save in
        // progress from being cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file or finds no file. Each of
     * these cases except cancellation sets its own status; on cancellation the caller sets
     * CANCELLED_LOADING. The loader is stored in the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the call,
                // not from when the file was read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // reject playlists older than the allowed age
                long ageMillisecs = (now - loader.timestamp);
                // The playlist is stale when its timestamp lies in the future or beyond the limit.
                // For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms old, the
                // age exceeds the limit and the status becomes STALE.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    saveStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                saveStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist only after FRESH is recorded.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    manager.sendBroadcast(broadcast);
                    // Returning here skips the error status and the error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field update serves this instance. commit writes the preferences synchronously, so a
     * readStatus call that follows sees the new value at once.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored. Stored strings come from saveStatus, which
     * writes enum names, so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                String statusString = preferences.getString(PREFERENCE_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * The current status travels with every error broadcast so receivers can tell which step
     * failed. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        manager.sendBroadcast(broadcast);
    }

    /**
     * The field is static, so the held playlist is shared across service instances and outlives
     * the service's destruction within the process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status, which keeps its last written value after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean bExpanding = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            bExpanding = true;
        }
        return bExpanding;
    }

    /**
     * True only for LOADING or EXPANDING; any other status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean bLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(wrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            bLoadingOrExpanding = true;
        }
        return bLoadingOrExpanding;
    }

    /**
     * True only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean bSavingOrExpanding = false;
        PlaylistStatus status = readStatus(wrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            bSavingOrExpanding = true;
        }
        return bSavingOrExpanding;
    }
}
