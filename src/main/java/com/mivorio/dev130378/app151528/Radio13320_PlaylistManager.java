/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers can read the status
 * from any context without a service instance. A load reads a file through a PlaylistLoader and
 * rejects it as stale past a maximum age; a successful load becomes the static current playlist.
 * An expand builds a larger playlist from that current one plus four resource string arrays, and
 * can save the result. Cancel intents act in onStartCommand on the main thread, where they flag
 * the live loader and expander; the load and expand paths check those flags after their long calls
 * return.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio13320_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance. It is set by broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, it stays true for the rest of this service instance, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Each load or save replaces the loader. It is kept in a field so that cancel intents and
     * onDestroy can reach whichever job is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the status last written by setStatus from the preferences file, so it reflects the
     * most recent job even after the service has stopped. Returns UNKNOWN when nothing has been
     * stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(
                "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager",
                Context.MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                // Only names written by setStatus are expected here; valueOf throws
                // IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDED is excluded, so with saveAfterExpanding the stored status goes EXPANDING, EXPANDED,
     * SAVING, and this method returns false in between.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio13320_PlaylistManager() { super("Radio13320_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives. A cancel therefore takes effect while a
        // job is still running on the worker thread, instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Flags whichever job is live; the load and expand paths test these flags after
                // their blocking calls return.
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass, which queues it for onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadFromFile treats as no age limit, so the
     * file is accepted however old it is. The extra keys use the PlaylistManager prefix without
     * Radio13320, matching the keys read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager" + ".action.LOAD", null,
            context, Radio13320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager" + ".extra.FILENAME",
            filename);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
            0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // - - L O A D  P L A Y L I S T - -

            if("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat(".action.LOAD")
                .equals(action)) {
                // Set first so the static helpers report LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                    "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                // Without this extra the max age defaults to one day; createLoadIntent always
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app151528" +
                        ".PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once with ERROR_LOADING. A null name also leaves
                // the FILENAME extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadFromFile(filename, maxAgeMillis);
                    // Checked after the load returns, because a cancel can arrive from
                    // onStartCommand while loadFromFile blocks, and any of the three flags wins
                    // over a loaded playlist. The expander is checked too, so an expander
                    // cancelled during an earlier EXPAND in this instance also marks this load as
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // broadcastLoaded also makes this the current playlist.
                        broadcastLoaded(filename, playlist);

                    } else {
                        // This path means no playlist and no cancel. status is then STALE,
                        // NOT_FOUND or ERROR_LOADING. It is sent so receivers can tell which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager"
                                .concat( ".broadcast.PLAYLIST_NOT_LOADED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                            "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS",
                            status.name());
                        broadcastIntent.putExtra(
                            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                            filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }

            // - - E X P A N D   P L A Y L I S T - -

            if("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat(".action.EXPAND")
                .equals(action)) {

                // Set before the null check, so the EXPANDING state is visible even when the job
                // fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                final Playlist consolidated = currentPlaylist;
                if (consolidated == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String consolidatedId = consolidated.id;
                final int resId_files = intent.getIntExtra(
                    "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
                final int resId_titles = intent.getIntExtra(
                    "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int resId_descs = intent.getIntExtra(
                    "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int resId_types = intent.getIntExtra(
                    "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent
                    .getStringExtra("com.mivorio.dev130378.app151528" + ".PlaylistManager" +
                        ".extra.FILENAME");
                // Saving happens only when the extra is true and the filename is not empty. A null
                // filename passes this test, because the empty string does not equal null, and
                // savePlaylist later rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(
                        filename) && intent.getBooleanExtra("com.mivorio.dev130378.app151528" +
                        ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expanded = null;
                // A cancel flag set before this point ends the job before any work. The error
                // carries the playlist id so receivers know which expand stopped.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, consolidatedId);
                    return;

                } else if (consolidated != null) {
                    Resources res = getResources();
                    if (res != null) {

                        // Stored in the field before the long build, so onStartCommand and
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(consolidated.id, consolidated.title);
                        if (expander != null) {

                            final String[] mediaFiles = res.getStringArray(resId_files);
                            final String[] mediaTitles = res.getStringArray(resId_titles);
                            final String[] mediaDescs = res.getStringArray(resId_descs);
                            final String[] mediaTypes = res.getStringArray(resId_types);

                            // The playlist's details and repeat mode are copied so the expanded
                            // playlist keeps them.
                            expander.author = consolidated.author;
                            expander.imageUrl = consolidated.imageUrl;
                            expander.repeatMode = consolidated.repeatMode;
                            expander.description = consolidated.description;

                            expanded = expander.addTracks(mediaFiles, mediaTitles, mediaDescs, mediaTypes)
                                .build();
                        }
                    }
                }

                // Cancellation wins over a built playlist: a cancel during addTracks or build
                // discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, consolidatedId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the consolidated source, not the expanded result, and
                    // is told before broadcastExpanded replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(consolidated);
                    broadcastExpanded(expanded);
                    if (saveAfterExpanding) {
                        // Saving runs after the broadcast, so receivers see PLAYLIST_EXPANDED
                        // first and then either PLAYLIST_SAVED or ERROR.
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, consolidatedId);
                }

                return;
            }

            // - - S A V E   P L A Y L I S T - -

            if("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat(".action.SAVE")
                .equals(action)) {

                // SAVE writes the current playlist. savePlaylist sets SAVING again, and fails with
                // ERROR_SAVING when there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                    .getStringExtra(
                        "com.mivorio.dev130378.app151528" + ".PlaylistManager" + ".extra.FILENAME"));
                return;
            }

            if("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat(".action.CANCEL")
                .equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the file is
     * within maxAgeMillis. Every other path returns null: it sets STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves LOADING in place when the load was cancelled.
     */
    private Playlist loadFromFile(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before load, so the age measures the saved timestamp against the moment
                // loading began.
                final long whenMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                    return playlist;
                }

                // Example with a max age of one day (86,400,000 ms): a file stamped 90,000,000 ms
                // before loading began is STALE. A negative age, meaning a timestamp in the
                // future, is STALE too.
                final long ageMillis = (whenMillis - loader.timestamp);

                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // AudioService is told before broadcastLoaded makes this the current playlist.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE read; no status change or broadcast follows.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // A new loader wrapping the playlist replaces the field. onDestroy leaves it running
            // while the status is SAVING, so an in-progress save is allowed to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean errorSaving = false;

                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver calling getStatus sees the
                    // final state.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the saved playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat(
                            ".broadcast.PLAYLIST_SAVED"));
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                        "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException ee) {
                    errorSaving = true;
                    ee.printStackTrace();
                }

                // Failure is reported after the try, as ERROR_SAVING plus an ERROR broadcast that
                // includes the filename.
                if (errorSaving) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is already current when any broadcast
     * after this call is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist get this
     * playlist; only its id travels in the intent.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat( ".broadcast.PLAYLIST_LOADED"));
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like broadcastLoaded but with no filename: the expanded playlist becomes current before
     * receivers are told.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager".concat( ".broadcast.PLAYLIST_EXPANDED"));
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sent for every failure and cancellation. STATUS carries the exact cause from the field.
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager" +
            ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS",
            status.name());

        if (filename != null) {
            broadcastIntent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Includes the trailing dot, so appending a suffix without its leading dot gives the full name
     * used here. For example, adding broadcast.ERROR yields the error action. Extras use a
     * different prefix and are not built from this.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.";
    }

    /**
     * Runs on the main thread when the service stops. Loads and expands still running or pending
     * are abandoned, while a loader is left alone when the status is SAVING, so a save can finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
