/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each outcome is recorded as a PlaylistStatus,
 * both in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static readStatus, isLoading, isExpanding and isSaving helpers. The loaded or
 * expanded playlist is kept in a static field that EXPAND uses as its source and SAVE writes out.
 * Cancel requests are caught in onStartCommand on the main thread, where they flag the active
 * loader and expander while the worker is still busy; onHandleIntent then turns those flags into a
 * CANCELLED status.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio243284_PlaylistManager extends IntentService {
    /**
     * Action strings dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand,
     * because queued intents wait until the current one finishes.
     */
    protected static final String ACTION_LOAD = "com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.action.CANCEL";
    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so receivers must
     * register with the same LocalBroadcastManager to hear them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, EXPAND reads it as
     * its source, SAVE writes it to disk, and other classes reach it through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;
    // references to the active loader and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set during EXPAND so onStartCommand and onDestroy can cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Radio243284_PlaylistManager() {
        super("Radio243284_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted;
     * without this extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String relativeFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", relativeFilename);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the built playlist only when the load neither failed nor was cancelled and the file
     * passes the age check; otherwise returns null with the reason left in status. Example: maxAge
     * 86400000 and a file stamped one hour ago gives age 3600000, inside 0..86400000, so the
     * status becomes FRESH; a timestamp later than now gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus error = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // note the current time
                long timeNow = System.currentTimeMillis();
                // load the item file
                loader.load(this, filename);
                // if not cancelled and no error
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // calculate the age of the playlist file
                    long ageMillisecs = timeNow - loader.timestamp;
                    // if the max age has been set
                    if (maxAgeMilliSecs > 0) {
                        // if the file is too new or too old
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs) {
                            // update the status and return null
                            setStatus(PlaylistStatus.STALE);
                            // No playlist is built for a stale file, so currentPlaylist is left as
                            // it was.
                            return null;
                        }
                    }
                    // build the playlist
                    playlist = loader.getPlaylist(this);

                    // update the status to fresh and return the playlist
                    setStatus(PlaylistStatus.FRESH);
                    // alert the audio service
                    AudioService.onPlaylistLoaded(playlist);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    return playlist;
                }
                // failed: report it; cancelled: leave the status unchanged
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this clause must come first or
                // missing files would be reported as ERROR_LOADING.
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch clauses, so error is never null here.
            setStatus(error);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored name is whatever setStatus
     * last committed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio243284_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED on success; a
     * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand can flag it, though onDestroy skips it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Status is committed before the broadcast, so a receiver that calls readStatus
                // already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments and for a caught IOException; the successful path returned
        // above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the new status is on disk before the caller goes on to
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus first for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any component without a reference to the
        // running service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here too, since an expansion may end by saving.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast in this class uses
        // broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled here; any loader or expander that is
        // running or pending when the service is destroyed is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                // One day in milliseconds is used only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel flags overrides whatever status loadPlaylist
                    // recorded, so a cancelled load is always reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // if the playlist was loaded
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so a receiver calling
                                // getCurrentPlaylist gets the playlist named in PLAYLIST_ID.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // playlist not loaded so broadcast an intent
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when the loader was cancelled.
                            broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a later setCurrentPlaylist cannot change the source
                // partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each missing resource id extra defaults to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, which passes this empty-string test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this intent ran skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        // get the local resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            // create the expander
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // grab the string arrays
                                final String[] nameColumns = resources.getStringArray(filesResId);
                                final String[] titleColumns = resources.getStringArray(titlesResId);
                                final String[] descriptionColumns = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeColumns = resources.getStringArray(trackTypesResId);
                                // set the modes on the expander
                                expander.folder = sourcePlaylist.folder;
                                expander.source = sourcePlaylist.source;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                // do the expansion
                                expandedPlaylist = expander.addTracks(
                                        nameColumns,
                                        titleColumns,
                                        descriptionColumns,
                                        trackTypeColumns)
                                        // build the playlist
                                        .build();
                            }
                        }
                    }

                    // leave if cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancellation already reported above
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // Covers a cancel that reached the expander while addTracks or build was
                        // running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService receives the source playlist, before currentPlaylist is
                        // replaced below.
                        setStatus(PlaylistStatus.EXPANDED);

                        // alert the audio service
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // if the playlist was expanded
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev130378.app151528.Radio243284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting for the same reason as after a load.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // if also saving the expanded playlist
                        if (save) {
                            // Saving runs on this same worker thread, after EXPANDED has been
                            // broadcast, and overwrites the status with SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expansion needs a current playlist; with none, the error broadcast carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Local copy of the static field, so the save uses the playlist current at this
                // moment.
                Playlist currentPlaylist = Radio243284_PlaylistManager.currentPlaylist;
                String saveFilename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so the running worker sees the flags at once instead
            // of after its queue drains.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or expander still
                // running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, which onHandleIntent receives and
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
