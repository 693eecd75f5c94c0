/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to
 * SharedPreferences, so other components can query progress through the static readers without
 * binding to the service. The static shared playlist holds the last playlist that was loaded or
 * expanded, and the EXPAND and SAVE requests work on it. CANCEL is acted on in onStartCommand on
 * the main thread, so it reaches the running job instead of waiting in the queue behind it.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio194485_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every broadcast from this service goes through it, so delivery stays
     * inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current job's loader or expander is kept in a field so that cancel requests arriving on
     * the main thread can reach it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. The worker checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance. It is replaced only after a successful
     * load or expansion.
     */
    private static Playlist sharedPlaylist;
    private static final String prefs_key = "com.mivorio.dev130378.app151528.Radio194485.PlaylistManager";
    private static final String prefs_status = "STATUS";
    /**
     * Extra key for the maximum file age, in milliseconds, accepted by a load.
     */
    private static final String max_age_millis = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Receivers must register for this prefix plus "broadcast.ERROR", "broadcast.PLAYLIST_LOADED",
     * "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED" or
     * "broadcast.PLAYLIST_SAVED".
     */
    public static String getPrefix() { return "com.mivorio.dev130378.app151528.Radio194485.PlaylistManager."; }

    public Radio194485_PlaylistManager() {
        super("Radio194485_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * used however old it is. An intent without this extra would default to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.LOAD", null,
                context, Radio194485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(max_age_millis, 0L);
        return intent;
    }

    /**
     * These readers use the persisted status, not the instance field. So they report the last
     * committed state even after the service instance that wrote it has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status has ever been written. Otherwise it maps the stored name back
     * to the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefs_key, 0);
        if (prefs != null && prefs.contains(prefs_status)) {
            readStatus = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString(prefs_status, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the worker continues and
     * callers of readStatus see it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(prefs_key, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefs_status, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the current status field, so callers set the failure status first
     * and call this afterwards.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an IO error. On
     * cancel the status stays at LOADING; the other cases set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load so the file's timestamp is compared against the moment
                // the request started.
                long before = System.currentTimeMillis();
                loader.load(this, filename);

                // Stop if loading was cancelled or failed
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;

                boolean process = true;
                // Example: before = 1,000,000 and timestamp = 900,000 give diff 100,000, which is
                // fresh under a one-day max age of 86,400,000. A timestamp of 1,100,000 gives a
                // negative diff, so the file is stale.
                long diff = before - loader.timestamp;
                // A maxAge of 0 or less skips this check. A stale file leaves the playlist null.
                if (maxAge > 0L && (diff < 0 || diff > maxAge) ) {
                    process = false;
                    setStatus(PlaylistStatus.STALE);
                }
                if (process) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the save, leaving saved false, so the
        // method ends in ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    // The status is SAVED before the broadcast goes out, so receivers that call
                    // readStatus see the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e)  {
                    e.printStackTrace();
                    saved = false;
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path broadcasts through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole
                // request, including a request with a bad filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                // Without the extra, the default max age is one day.
                long maxAge = intent.getLongExtra(max_age_millis, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, because a cancelled load returns
                    // null with the status still LOADING. Here it becomes CANCELLED_LOADING. The
                    // expander test can match an expander left over from an earlier EXPAND job.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls getSharedPlaylist
                            // gets the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that the whole job works on one playlist, even if
                // setSharedPlaylist runs meanwhile.
                Playlist staticPlaylist = sharedPlaylist;
                if (staticPlaylist != null) {
                    Playlist expanded = null;
                    final String playlistId = staticPlaylist.id;
                    // Each of the four resource ids reads as 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. If the save flag is set, savePlaylist then
                    // ends in ERROR_SAVING.
                    boolean savePlaylist = !"".equals(savePlaylistFilename) &&
                            intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, staticPlaylist.id);
                        return;
                    } else if (staticPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the title and id from the shared playlist and
                            // copies over its author, image, description and genre. The tracks
                            // come from four resource arrays that are handed to addTracks
                            // together.
                            expander = new Playlist.PlaylistExpander(staticPlaylist.id, staticPlaylist.title);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                expander.author = staticPlaylist.author;
                                expander.imageUrl = staticPlaylist.imageUrl;
                                expander.description = staticPlaylist.description;
                                expander.genre = staticPlaylist.genre;
                                expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // The expander is checked here because a CANCEL can arrive while addTracks or
                    // build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before the expansion. The shared
                        // playlist is replaced just after.
                        AudioService.onPlaylistExpanded(staticPlaylist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expanded;
                            broadcastIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same job. Its SAVING, SAVED or ERROR_SAVING status
                        // overwrites EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(expanded, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is shared at this moment. If it is null, the request
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist staticPlaylist = sharedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                savePlaylist(staticPlaylist, filename);
            } else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is delivered. That is why a CANCEL
        // can flag the loader and expander of a job the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which again cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // A CANCEL intent is still queued here; when the worker reaches it, onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
