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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach a job that is already running. The status
 * is also kept in SharedPreferences, so the static helpers can read it without a service instance.
 */
public class Radio89957_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio89957.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio89957.PlaylistManager";

    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_FIELD_STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Radio89957_PlaylistManager() {
        super("Radio89957_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio89957_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent would fall
        // back to one day (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Attempts to load the Playlist from the file passed as a parameter.
     * <p/>
     * If the file doesn't exist or can't be read, the playlist will be null and an appropriate
     * status records.
     * <p>
     * If the maxAge parameter is greater than 0, the file's age is also checked; if it is too old,
     * an appropriate status is set (and the playlist will be null as well).
     *
     * @param filename  The filename to load the persisted Playlist from.
     * @param maxAge    Maximum age of the file in milliseconds (before which it is considered stale). Set to 0 if you don't need to check age.
     * @return  The Playlist (null if file not found or could not be read, or is too old).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader ends up cancelled after load, the playlist stays null and the
                // status stays LOADING, as the caller set it; a failed load gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the saved time is later than now, and it counts as
                    // stale as well. For example, with a maxAge of 86,400,000 a file saved
                    // 90,000,000 ms ago is STALE.
                    long fileAge = now - loader.timestamp;
                    // Check if file's too old
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        // File's too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // File is OK, so load the playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // or NOT_FOUND would never be set.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFS_FIELD_STATUS)) {
            // The stored string must name a PlaylistStatus constant, because valueOf throws
            // IllegalArgumentException for any other value. Renaming a constant therefore breaks
            // statuses that were saved earlier.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // This field is static, so one playlist is shared by every instance of the service in the
        // process.
        currentPlaylist = playlist;
    }

    /**
     * Opens file and saves the playlist to it.
     *
     * @param playlist The playlist to save.
     * @param filename The file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected in the same way as null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Error - got null parameters
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING has to be set before the write, because onDestroy leaves the loader alone
            // only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Record the fact that the file's been saved in the Prefs
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the fact that the list's been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Failed!
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The volatile field is updated first. commit() then writes the preferences synchronously, so
     * readStatus sees the new value before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_FIELD_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent. The parameters are just to provide an indication of what was being done (loading vs. expanding).
     * <p/>
     * The intent includes the current state of the operation, plus the filename, plus the playlist id (if any is relevant).
     *
     * @param filename  The name of the file involved in the operation.
     * @param playlistId The id of the playlist for which this intent is relevant. Set to null if not relevant (ie. when loading).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers must call setStatus before they
        // broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only pending or running loads are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String actionStr = intent.getAction();
            if (ACTION_LOAD.equals(actionStr)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    // Error - can't load without a file!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL can arrive through onStartCommand while the load is running, so it
                    // is checked after the load. cancelled is only ever set, never cleared, so it
                    // holds for the rest of this instance's life.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here may be STALE, NOT_FOUND or ERROR_LOADING. A read
                            // error arrives here, not as an ERROR broadcast.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                // Loaded successfully!
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(actionStr)) {
                // Action specifies a playlist expansion requested.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is copied once, so a concurrent setCurrentPlaylist cannot
                // change the seed partway through.
                Playlist seed = currentPlaylist;
                if (seed != null) {
                    String seedId = seed.id;
                    // All four ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the flag set, it then reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Leave playlist unexpanded - either cancellation request already processed or will be.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                        return;
                    } else {
                        if (seed != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(seed.id, seed.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(typesResId);

                                    // Set explicit info in the Expander from seed
                                    expander.description = seed.description;
                                    expander.author = seed.author;
                                    expander.imageUrl = seed.imageUrl;
                                    expander.genre = seed.genre;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while addTracks or build
                    // is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedId);
                    } else {
                        if (playlist != null) {
                            // Record that the playlist has been expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the seed, and is called before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(seed);
                            if (playlist != null) {
                                // Broadcast completion
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // Save the playlist for future reference
                                savePlaylist(playlist, savedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, seedId);
                        }
                    }
                } else {
                    // With no current playlist there is no seed, so the error carries neither an
                    // id nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(actionStr)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist ends up as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(actionStr)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker, so the
            // flags set here are what a running job checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, and that includes CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
