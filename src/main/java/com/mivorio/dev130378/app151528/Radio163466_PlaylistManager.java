/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each step records a
 * PlaylistStatus, both in a field and in shared preferences, so other components can poll it
 * through the static helpers. Each step also reports its outcome by local broadcast. The loaded or
 * expanded playlist is kept in a static field, so an expand or save request works on whatever an
 * earlier load, expand or setCurrentPlaylist left there. Cancel requests act in onStartCommand on
 * the main thread, setting flags that the worker checks between steps.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app151528.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app151528.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio163466_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_PLAYLIST_MGR = "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * One day, the default maximum age when a load intent carries no max-age extra;
     * createLoadIntent always passes 0 instead, which accepts any age.
     */
    private static final long MILLISECS_DAY = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single intent and service instance; expand and save read it, and
     * only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistExpander et;
    private volatile PlaylistLoader lt;

    /**
     * Set only by a cancel request; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory status that broadcastError copies into its broadcast, so setStatus must run
     * before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio163466_PlaylistManager() {
        super("Radio163466_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with status naming the reason. A
     * cancelled load also returns null but leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist p = null;

        lt = new PlaylistLoader();
        if (lt == null) return p;

        try {
            // Now is taken before the file is read, so the time spent loading does not add to the
            // measured age.
            long now = System.currentTimeMillis();

            lt.load(this, filename);

            if (lt.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (lt.isCancelled() || lt.hasFailed()) return p;

            // Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age exceeds
            // maxAge and the result is STALE; a timestamp in the future gives a negative age,
            // which is also STALE.
            long age = now - lt.timestamp;

            // Exit if the file is too old, unless max age is 0 or less,
            // which means that any age is acceptable. A negative age
            // also counts as too old.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }

            p = lt.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Reached only after a successful, fresh load; AudioService is not told about stale,
            // missing or failed files.
            AudioService.onPlaylistLoaded(p);

        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is also the saver used by savePlaylist, so it is left alone while a
        // save is in progress.
        if (status != PlaylistStatus.SAVING && lt != null && (lt.isPending() || lt.isRunning())) 
            lt.state = PlaylistLoader.LoaderState.CANCELLED;

        if (et != null && (et.isPending() || et.isRunning())) et.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancels by assigning the loader's state directly; the expander has a cancel
                // method instead.
                if (lt != null) lt.state = PlaylistLoader.LoaderState.CANCELLED;

                if (et != null) et.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still queued here, so it also reaches onHandleIntent later, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            // Set first so isLoadingOrExpanding reports true to other components for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
                .getStringExtra(EXTRA_FILENAME);

            final long maxAge = intent
                .getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_DAY);

            // An empty or absent filename fails before any file access, with no filename in the
            // error broadcast when it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAge);

            // Report an error if loading was cancelled
            if (cancelled || (lt != null && lt.isCancelled()) || (et != null && et.isCancelled())) {
                // Overrides whatever status loadPlaylist left; a playlist that loaded successfully
                // is still discarded here and currentPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
            if (p == null) {
                Intent broadcast = new Intent();
                broadcast
                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Sent as the enum name, so receivers can turn it back into a PlaylistStatus with
                // valueOf.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast
                    .putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (p != null) {
                Intent broadcast = new Intent();
                broadcast
                    .setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, so later expand and save requests act on this
                // playlist.
                currentPlaylist = p;
                broadcast
                    .putExtra(EXTRA_FILENAME, filename);
                broadcast
                    .putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already in currentPlaylist; with none, it fails without
            // touching resources.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // Kept so the later error broadcasts can name the playlist that was being expanded.
            String plid = p.id;

            // All four extras must name existing string-array resources; getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            int filesResId = intent
                .getIntExtra(EXTRA_FILES_RES_ID, 0);

            int titlesResId = intent
                .getIntExtra(EXTRA_TITLES_RES_ID, 0);

            int descriptionsResId = intent
                .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            int trackTypesResId = intent
                .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving, but a null one passes this test and is then
            // rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist pe = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                Resources r = getResources();
                if (r != null) {
                    // Assigned to the field before the tracks are added, so a cancel arriving
                    // meanwhile can reach this expander through onStartCommand.
                    et = new PlaylistExpander(p.id, p.title);
                    if (et != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // The expanded playlist inherits folder, description, image URL and
                        // genre from the loaded one.
                        et.folder = p.folder;
                        et.description = p.description;
                        et.imageUrl = p.imageUrl;
                        et.genre = p.genre;
                        pe = et.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (et != null) {
                // A cancel during the build is only seen afterwards; the built playlist is then
                // dropped and currentPlaylist stays as the loaded one.
                if (et.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                    return;
                }
            }

            if (pe != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is passed p, the playlist as it was before expansion, while
                // currentPlaylist becomes pe below.
                AudioService.onPlaylistExpanded(p);

                if (pe != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pe;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pe.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
                return;
            }
            // Runs on the same worker thread after the expanded broadcast, so receivers see the
            // expanded broadcast before the saved or error one.
            if (saveAfterExpanding) savePlaylist(pe, filename);

        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

            // Set before any checks; savePlaylist replaces it with ERROR_SAVING if the playlist or
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Writes a playlist to the named file through a PlaylistLoader and reports SAVED or
     * ERROR_SAVING by status and broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy skips cancelling it while the status
            // is SAVING.
            lt = new PlaylistLoader(p);
            if (lt == null) return;
            try {
                lt.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the status in memory and in shared preferences; commit writes synchronously, so a
     * component calling readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            PREFS_PLAYLIST_MGR, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREFS_STATUS, status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) 
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null) 
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN until setStatus has written a value; only names written by setStatus are
     * stored, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
            PREFS_PLAYLIST_MGR, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast constant above, but not the extra keys,
     * which lack the Radio163466 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they need only a context and still report the
     * last status after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service that loads the named file with maximum age 0, so
     * the staleness check is skipped.
     */
    static Intent createLoadIntent(Context c, String filename) {

        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
            null, c, Radio163466_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }
}
