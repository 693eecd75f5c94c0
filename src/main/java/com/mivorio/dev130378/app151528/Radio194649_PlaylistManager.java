/*
 * An IntentService that loads, saves and expands playlists one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist, which rejects files older than the allowed age.
 * Expansion builds a new playlist from string-array resources, and saving writes a playlist
 * through a loader. The static currentPlaylist is replaced after a successful load or expansion
 * and is read by save and expand, so a load or setPlaylist must come first. Every status change is
 * also persisted in shared preferences, which lets the static helpers query state from other
 * components, and cancel requests are acted on in onStartCommand.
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

public class Radio194649_PlaylistManager extends  IntentService {

    // Set to true when a cancel action arrives. It is needed as well as the loader's own
    // cancelled state because the loader field may be null.
    private volatile boolean cancelled;

    // Volatile because this gets changed in multiple threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Sends the local broadcasts.
    private LocalBroadcastManager broadcaster;

    // We need to hold a reference to the loader so it can be cancelled if needed.
    private volatile Playlist.PlaylistLoader loader;

    // We need to hold a reference to the expander so it can be cancelled if needed.
    private volatile Playlist.PlaylistExpander expander;

    // The most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    /**
     * Prefix for this PlaylistManager's broadcast actions
     */
    public static String getActionPrefix() {
        // Every action and broadcast constant below is built from this prefix, so changing it
        // changes the strings that receivers must match. The extra and preference keys are written
        // out separately and do not use it.
        return "com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.";
    }

    /**
     * Action for loading a playlist
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Extra parameter key of filename for ACTION_LOAD intent
     */
    private static final String PARAM_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";

    /**
     * Extra parameter key of max age in milliseconds for ACTION_LOAD intent
     */
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra parameter key of the status for broadcast intents
     */
    private static final String PARAM_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";

    /**
     * Broadcast action for successfully loading a playlist
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for when a playlist was not loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for errors
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra parameter key of playlist ID for broadcast intents
     */
    private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Action for saving a playlist
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Broadcast action for successfully saving a playlist
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Action for cancelling
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Action for expanding a playlist
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Broadcast action for successfully expanding a playlist
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra parameter key of files resource ID for ACTION_EXPAND intent
     */
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra parameter key of titles resource ID for ACTION_EXPAND intent
     */
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra parameter key of descriptions resource ID for ACTION_EXPAND intent
     */
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter key of track types resource ID for ACTION_EXPAND intent
     */
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra parameter key of flag to indicate that playlist save after expansion is done
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences name for playlist manager
     */
    private static final String PREF_PLAYLIST_MANAGER = "com.mivorio.dev130378.app151528.Radio194649.PlaylistManager";

    /**
     * Shared preferences key of the current status
     */
    private static final String PREF_STATUS = "STATUS";

    public Radio194649_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio194649_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched in onCreate so it is set before any intent reaches onHandleIntent; the
        // broadcasts it sends stay within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so during SAVING a running loader is
        // left to finish; only a load in progress is cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                // Cancels by writing the loader's state field directly, the same way
                // onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent for loading a playlist
     *
     * @param context
     * @param fileName
     * @return intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this service. A max age of 0 turns off the age check in
        // loadPlaylist, so any readable file is accepted however old it is.
        Intent load = new Intent(ACTION_LOAD, null, context, Radio194649_PlaylistManager.class);
        load.putExtra(PARAM_FILENAME, fileName);
        load.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * handler for all intents
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // The 24-hour default applies only when the extra is absent, because
                // createLoadIntent always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);  // default = 24 hours
                // A null or empty filename skips loading and reports ERROR_LOADING; when the name
                // is null, the error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // All three cancel sources are checked after the load returns. The expander
                    // field keeps its last value, so an expansion cancelled earlier in this
                    // service instance also makes this load report CANCELLED_LOADING.
                    if(!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Without a cancel, a null playlist means loadPlaylist already set
                            // STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast
                            // carries that status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving takes its data from the static currentPlaylist, not from the intent; when
                // that is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setPlaylist cannot change which
                // playlist this pass expands or reports on.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if(sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four resource IDs must be supplied: 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for an ID it cannot find.
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename also passes the empty-string test, so the flag can be true
                    // with no name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the intent here, before
                    // any expander is created.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if(sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field rather than a local so that onStartCommand
                                // and onDestroy can cancel it while addTracks is running.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if(expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] typesStrs = resources.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.genre = sourcePlaylist.genre;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, typesStrs).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if(expandedPlaylist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver that calls
                            // getPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastExpanded.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastExpanded);
                        }
                        if(saveAfterExpanding) {
                            // The save runs inline in the same intent: status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING, and a second broadcast
                            // follows.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, finds no file or
     * finds a stale one; it sets every status except the cancelled ones. baseTime is read before
     * the load, so time spent reading does not count toward the age. For example, with a max age
     * of 86400000 and a file written 90000000 ms before baseTime, the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Replaces the field so that a cancel request reaches this load and not an earlier loader.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long baseTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    // Check to see if the file is older than allowed time.
                    long ageMillisecs = baseTime - lastModified;
                    // A timestamp later than baseTime gives a negative age, which counts as stale
                    // unless the age check is off (max age 0 or less).
                    if ((maxAgeMillisecs <= 0) ||
                            ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader and writes it to the named file. Success broadcasts
     * PLAYLIST_SAVED and returns, while a null playlist, a null or empty name, or an IOException
     * falls through to ERROR_SAVING. Assigning the loader field is what makes onDestroy leave the
     * write running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra(PARAM_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastSaved);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status, so it works from any component whether or not the service is
     * running. It returns UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory field that the broadcasts report. commit writes the preference
     * synchronously on the calling thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The playlist must be non-null because its id is read. currentPlaylist is set before sending
     * so that receivers can fetch the playlist with getPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastLoaded = new Intent();
        broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastLoaded.putExtra(PARAM_FILENAME, filename);
        broadcastLoaded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastLoaded);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastNotLoaded = new Intent();
        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status that loadPlaylist recorded, which tells receivers whether the file
        // was stale, missing or unreadable.
        broadcastNotLoaded.putExtra(PARAM_STATUS, status.name());
        broadcastNotLoaded.putExtra(PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastNotLoaded);
    }

    /**
     * The status extra is always present; the filename and playlist ID extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(PARAM_STATUS, status.name());
        if(filename != null) {
            broadcastError.putExtra(PARAM_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastError.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastError);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers see true for the whole time a playlist is being
     * built.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The persisted status outlives the service, so all three helpers report the last status
     * written, not whether work is running now.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code set the playlist that a later save or expand will use, without loading a
     * file.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread. Every intent, cancel included, is still handed to super and
     * queued, which is why onHandleIntent sees ACTION_CANCEL and does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Never cleared in this instance, so once it is set, every later load or expand in
                // the same instance reports cancellation.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
