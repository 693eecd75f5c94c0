/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-app local broadcasts. After every step it records a status
 * in SharedPreferences, so other components can query progress through the static getters without
 * a service instance. A static current playlist links the actions: a load sets it, an expand reads
 * it and replaces it with the expanded result, and a save writes it to a file. A cancel request is
 * handled on the main thread in onStartCommand, where it flags the running loader or expander; the
 * worker checks those flags after loading and around expanding.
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
 * IntentService queues the intents it receives and passes them to onHandleIntent one by one on a
 * single background thread, while onStartCommand, onCreate and onDestroy run on the main thread.
 */
public class Radio165444_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the persisted status, so the static getStatus can
	 * read it from any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio165444.PlaylistManager";
	static final String STAGE_SAVED_VALUE = "STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Maximum file age in milliseconds for a load; when the extra is absent onHandleIntent uses
	 * 86400000 (one day), and zero disables the check.
	 */
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Read only when the filename extra is not an empty string.
	 */
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because these fields are written on the worker thread but read by onStartCommand
     * and onDestroy on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand; the worker reads it after a load and before
     * building an expansion.
     */
    private volatile boolean cancelled = false;
    /**
     * Static so the playlist outlives each service instance, which is destroyed once its queue is
     * empty, and stays reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status last passed to setStatus; onDestroy and the broadcasts read
     * this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio165444_PlaylistManager() {
        super("Radio165444_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio165444_PlaylistManager.ACTION_LOAD, null, context, Radio165444_PlaylistManager.class);
        intent.putExtra(Radio165444_PlaylistManager.FILENAME_EXTRA, filename);
        // Load immediately regardless of file age.
        intent.putExtra(Radio165444_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, (long)0);
        return intent;
    }

    /**
     * Returns null unless the file is read, and the status then tells why (STALE, NOT_FOUND,
     * ERROR_LOADING). A cancelled open leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so a file's age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with a max age of 86400000 and a file stamped two hours ago,
                    // the age is 7200000, so the file is FRESH; a timestamp 1000 ms in the future
                    // gives an age of -1000, so the file is STALE.
                    long ageMillisecs = now - loader.timestamp;
                    // A positive max age rejects files older than it or dated in the future;
                    // zero or a negative number disables the age check.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = PlaylistStatus.UNKNOWN.name();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(STAGE_SAVED_VALUE)) {
                name = settings.getString(STAGE_SAVED_VALUE, name);
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving counts it as saving too, because an
     * expand can end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio165444_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are sent from the worker thread; LocalBroadcastManager
        // delivers them only to receivers in this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel a pending or running load.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The state is set directly rather than through a method, and the loader
                    // checks it while it runs.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A running expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Wraps the playlist in a PlaylistLoader to write it. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the loader field lets a cancel request reach it; onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long filterAgesMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, filterAgesMillisecs);
                    // Cancellation takes priority: if any of the three flags is set, the outcome
                    // is CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one that later expand and save
                            // requests use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            // Only the id goes in the broadcast; receivers fetch the object itself
                            // through getCurrentPlaylist.
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist, for example STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The current playlist is the base, and the four resource-id extras name the
                // string arrays whose tracks are added to it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist incomingPlaylist = currentPlaylist;
                String playlistId = null;
                if (incomingPlaylist != null) {
                    playlistId = incomingPlaylist.id;
                    Resources resources = null;
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    boolean callerWantsSave = false;
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A save can only be requested when the filename extra is not an empty string.
                    if (!"".equals(filename)) {
                        callerWantsSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    // Cancellation is checked once before building; a cancel that arrives during
                    // the build is caught by the isCancelled check after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomingPlaylist.id);
                        return;
                    }
                    else if (incomingPlaylist != null && ((resources = getResources()) != null)) {
                        // Expand the incoming playlist.
                        expander = new Playlist.PlaylistExpander(incomingPlaylist.id, incomingPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the metadata of the incoming one.
                            expander.description = incomingPlaylist.description;
                            expander.author = incomingPlaylist.author;
                            expander.imageUrl = incomingPlaylist.imageUrl;
                            expander.genre = incomingPlaylist.genre;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during the build discards its result and reports
                    // CANCELLED_EXPANDING together with the id of the original playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(incomingPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the current playlist with its expanded form.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (callerWantsSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when there is no current playlist; the playlist id is still null, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Handled here rather than in onHandleIntent() so that the cancel takes
                // effect at once instead of waiting behind the queued work.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // work once more.
                stopSelf();
            }
        }
        // The superclass queues the intent, so the cancel intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and then commits the name synchronously, so a getStatus call from another
     * component sees the new value as soon as this returns; commit blocks the worker thread until
     * the write is done.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STAGE_SAVED_VALUE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the error status first; the filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load succeeds or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Radio165444_PlaylistManager.currentPlaylist;
    }
}
