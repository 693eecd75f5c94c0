/*
 * Runs load, expand and save commands for one static current playlist, handling one intent at a
 * time on the IntentService worker thread. Each command records its progress with saveStatus, both
 * in a field and under the key STATUS in shared preferences, so other components can read it
 * through readStatus and its helpers. Results go out as local broadcasts that carry a filename, a
 * playlist id or a status name. A load reads a file through a PlaylistLoader, checks its age and
 * makes the result current; an expand builds a new playlist from the current one's metadata plus
 * four string-array resources, and can then save it. CANCEL intents are intercepted in
 * onStartCommand on the main thread, possibly while a command is running, and onHandleIntent
 * checks the flags they set once its work returns.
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

// Deals with loading, expanding and saving the playlist.
//
// Commands are received by sending Intents with an appropriate instruction defined in the action.
//
public class Radio243283_PlaylistManager extends IntentService {

    /**
     * Static so it outlives service instances and is reachable from the static accessors; a
     * successful load or expand replaces it, and an expand reads it as its source.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread; the loader field is reused for
     * saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a CANCEL intent; the load branch tests it after loading and
     * the expand branch before expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to saveStatus, used to fill the STATUS extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio243283_PlaylistManager() {
        super("Radio243283_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, whereas a LOAD intent without
     * this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.action.LOAD", null, context, Radio243283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /////////////////////
    // Loading methods
    /////////////////////
    
    // Loads a playlist from file and returns the loaded Playlist, or null if unsuccessful.  Sets the
    // current status accordingly.
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // Stays null on cancel, load failure, staleness or an exception, so the caller can tell
        // success only by a non-null result.
        Playlist loadedPlaylist = null;

        // Load the file, but don't go on if loading was cancelled or failed
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return loadedPlaylist;

        PlaylistStatus errorStatus = null;
        try {
            // The time is taken before loading, so the age compares the file's timestamp with the
            // moment the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel returns without changing the status, a failure with ERROR_LOADING. The
            // caller's cancellation check or the not-loaded broadcast then reports it.
            if (loader.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return loadedPlaylist;

            // Check the feed is fresh
            long ageInMillis = now - loader.timestamp;
            // Only a positive max age enables the check. With a max age of 86400000 and a
            // timestamp 90000000 ms before now, the age exceeds the limit, so the status becomes
            // STALE and null is returned; a timestamp in the future gives a negative age and is
            // treated as stale too.
            if (maxAgeInMillis > 0) {
                if ((ageInMillis < 0) || (ageInMillis > maxAgeInMillis)) {
                    saveStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
            }
            // FRESH is saved and AudioService is notified here, before onHandleIntent makes the
            // playlist current and broadcasts it.
            loadedPlaylist = loader.getPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);

        } catch (FileNotFoundException e) {
            // Something went wrong
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            // Something went wrong
            e.printStackTrace();
            // FileNotFoundException is a subclass of IOException, so the earlier catch is what
            // keeps a missing file reported as NOT_FOUND instead of this status.
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Both catch blocks only record the status, so it is persisted here by one call.
        if (errorStatus != null) saveStatus(errorStatus);
        return loadedPlaylist;
    }

    // Reads and returns the last saved status.
    //
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been saved yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must be the same preferences file and key that saveStatus writes, or readers would see
        // only UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.";
    }
    
    // Keeps local track of the current playlist
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Static so code outside the service can set it without an instance; the next EXPAND uses
        // whatever is stored here.
        Radio243283_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    ///////////////////
    // Saving methods
    ///////////////////
    
    // Saves the given playlist to the given file.
    private void savePlaylist(Playlist playlist, String filename) {
        
        //Updates the status and broadcasts the new status.
        if ( (playlist == null) || (filename == null) || ("".equals(filename))) {
            // A null playlist or a null or empty filename ends the save at once; the error
            // broadcast includes the filename only if it is non-null.
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a CANCEL in onStartCommand can reach it, whereas onDestroy
        // leaves the loader alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            // SAVED is written before PLAYLIST_SAVED is sent, so a receiver that calls readStatus
            // sees the finished state.
            saveStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() writes synchronously, so the persisted status is already updated when the
     * broadcasts that follow are sent.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers save the new status first; filename and id
     * extras are added only when non-null, and receivers must allow for their absence.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)  intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
        if (id != null) intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist stores a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Convenience method to see if the current state is expanding
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so they work without a
        // service instance, but they report whatever was last written, even by an instance stopped
        // mid-command.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Convenience method to see if the current state is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Convenience method to see if the current state is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Initialises the IntentService
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in the class relies on this; Android calls onCreate before
        // onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Clears everything up afterwards
    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress, while a running or
        // pending expander is cancelled in every case.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    // Receives a new command via an Intent and executes it
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the stored status is left unchanged.
        if (intent == null) return;
        String action = intent.getAction();
        
        if ("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is saved before the filename is checked, so isLoadingOrExpanding reports
            // true while the file is read.
            saveStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // When the extra is absent the default 86400000 ms, which is 24 hours, applies;
            // createLoadIntent passes 0 instead.
            if ((filename == null) || ("".equals(filename))) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillis);
            // Cancellation overrides a null result. For example, a CANCEL during loader.load marks
            // the loader CANCELLED, loadPlaylist returns null without changing the status, and
            // this branch then records CANCELLED_LOADING and sends an error broadcast.
            if ( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) )  {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result with no cancellation means loadPlaylist left STALE, NOT_FOUND or
            // ERROR_LOADING in the status field.
            if (newPlaylist == null) {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                playlistNotLoadedIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            } else {
                // Broadcast the playlist loaded
                if (newPlaylist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist get the new one.
                    currentPlaylist = newPlaylist;
                    playlistLoadedIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                 }
            }
        } else if ("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.action.EXPAND".equals(action)) {
            // Extract the parameters from the intent
            saveStatus(PlaylistStatus.EXPANDING);
            // The current playlist is read once, so the old id used in the error broadcasts stays
            // stable even if the static value changes later.
            Playlist oldPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            String oldId = null;
            if (oldPlaylist != null) {
                oldId = oldPlaylist.id;

                // A missing extra gives 0, which names no resource, so getStringArray below throws
                // Resources.NotFoundException, and this method does not catch it.
                int filesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null filename passes through, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean doSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Check we were given an old playlist and that the expansion hasn't been cancelled
                if (cancelled) {
                    // Cancellation is checked before any resource is read, so a cancelled expand
                    // leaves the current playlist untouched.
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Initialise an expander to expand the playlist
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist takes the old one's id, title, description, author,
                            // image URL and genre, and its tracks from the four arrays, which
                            // addTracks receives in parallel.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.genre = oldPlaylist.genre;
                            newPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                        }
                    }
                }

                // If the expansion was cancelled or failed, send a broadcast and record the status
                if ((expander != null) && expander.isCancelled()) {
                    // A cancel during the build wins over any result, and the built playlist is
                    // discarded.
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                } else if (newPlaylist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist before the current one is replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    // Broadcast the playlist expanded
                    if (newPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        playlistExpandedIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                     }
                    if (doSave) {
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor id.
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.action.SAVE".equals(action)) {
            // The current playlist is the one saved; savePlaylist then overwrites SAVING with
            // ERROR_SAVING if the playlist or filename is missing.
            saveStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing here - any cancellation will have been dealt with in the onStartCommand()
        }
    }

    // Called when the service is started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept cancellation requests.  Note that this is called before onHandleIntent has finished.
        if ( (intent != null) && "com.mivorio.dev130378.app151528.Radio243283.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            // Set the cancellation flag and call stopSelf()
            cancelled = true;
            // This runs on the main thread while onHandleIntent may be working, so the loader and
            // expander are marked directly and their owners see it when their calls return.
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping leads to onDestroy, which cancels any running loader, unless a save is in
            // progress, and any running expander.
            stopSelf();
        }
        // The CANCEL intent is still passed on to be queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent,flags,startId);
    }

}
