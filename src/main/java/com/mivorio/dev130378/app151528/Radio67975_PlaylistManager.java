/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on LOAD, EXPAND, SAVE
 * and CANCEL requests, and reports each outcome through local broadcasts. onHandleIntent handles
 * queued requests one at a time on the worker thread. onStartCommand acts on CANCEL at once by
 * flagging the running loader or expander. The current playlist sits in a static field that other
 * classes reach through the static accessors. Each status change goes both to a volatile field and
 * to SharedPreferences, so readStatus and the is-helpers can query progress from outside. EXPAND
 * works on whatever playlist an earlier LOAD or a setCurrentPlaylist call left current.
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

public class Radio67975_PlaylistManager extends IntentService 
{
    // Request-Intent actions & extras
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, so senders and receivers must use exactly these
     * keys rather than building them from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app151528.PlaylistManager.";
    /**
     * Names the private preferences file where setStatus stores the status under the key "STATUS"
     * and where readStatus looks it up.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio67975.PlaylistManager";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RESID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPAND_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

    // Broadcast actions
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so the playlist is shared by every instance of this service and by other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set it stays true for this instance, so every later LOAD or EXPAND handled by it ends
     * as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN for each new instance, while the persisted copy may still hold an earlier
     * instance's value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    ///// SERVICE LIFECYCLE METHODS /////
    //

    public Radio67975_PlaylistManager() 
    {
        super("Radio67975_PlaylistManager");
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast helpers always find this
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // CANCEL has to act here because onHandleIntent works through intents in order, and a
        // cancel queued behind a running load would only be seen after that load had finished.
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) 
            {
                cancelRequested = true;
                if (playlistLoader != null) 
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) 
                {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still running
                // or pending.
                stopSelf();
            }
        }
        // The intent is still passed to super and queued, CANCEL included, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() 
    {
        // While saving, playlistLoader holds the loader that savePlaylist created for the write,
        // so it is not marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            playlistLoader.isRunning()) 
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) 
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    //
    ///// SCHEDULED OPERATIONS /////
    //

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) 
        {
            // LOADING is persisted first so that isLoadingOrExpanding returns true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // When the extra is absent, 86400000 ms is used, while createLoadIntent always sends
            // 0.
            final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
            // A null or empty filename ends the request with ERROR_LOADING and an error broadcast
            // carrying that same filename.
            if (filename == null || "".equals(filename)) 
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Attempt to load playlist from file
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked whatever loadPlaylist returned, so a cancelled load is
            // reported as CANCELLED_LOADING on the error broadcast, never as loaded or not loaded.
            if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) 
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // send broadcast on success
            if (playlist != null) 
            {
                if (playlist != null) 
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is made current before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist already sees it.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(FILENAME_EXTRA, filename);
                    loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            // Otherwise, send failure broadcast
            else 
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }

        else if (EXPAND_ACTION.equals(action))
        {
            // Status is EXPANDING from here on, and isExpanding and isLoadingOrExpanding return
            // true while the expansion runs.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist curPlaylist = getCurrentPlaylist();
            if (curPlaylist == null) 
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = curPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing.
            final int filesId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
            final int titlesId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
            final int subtitlesId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
            final int typesId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty filename forces no save. A null filename still reads the flag, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = 
                "".equals(filename) ? false :
                    intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);
            Playlist expanded = null;
            Resources resources = null;
            // A cancel that arrived before expansion starts ends the request before the resource
            // arrays are read.
            if (cancelRequested) 
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPlaylist.id);
                expanded = null;
                return;
            }
            else if (curPlaylist == null || (resources = getResources()) == null) 
            {
                expanded = null;
            }
            else 
            {
                // The expander starts from the source playlist's id and title, so the expanded
                // playlist keeps that id, which the expanded broadcast carries.
                playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, 
                    curPlaylist.title);
                if (playlistExpander == null) 
                {
                    expanded = null;
                }
                else 
                {
                    // All four ids must name string-array resources, and getStringArray throws
                    // Resources.NotFoundException for any id it cannot find, 0 among them.
                    final String[] files = resources.getStringArray(filesId);
                    final String[] titles = resources.getStringArray(titlesId);
                    final String[] subtitles = resources.getStringArray(subtitlesId);
                    final String[] types = resources.getStringArray(typesId);
                    // The header fields are copied so the expanded playlist keeps the source
                    // playlist's genre, image URL, title and description.
                    playlistExpander.genre = curPlaylist.genre;
                    playlistExpander.imageUrl = curPlaylist.imageUrl;
                    playlistExpander.title = curPlaylist.title;
                    playlistExpander.description = curPlaylist.description;
                    // addTracks returns the expander itself, so build() can be chained onto it to
                    // produce the expanded playlist.
                    expanded = playlistExpander.addTracks(files, titles, subtitles, types).build();
                }
            }
            // Checked again after build, because a cancel from onStartCommand can arrive while the
            // tracks are being added.
            if (playlistExpander != null && playlistExpander.isCancelled()) 
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded == null) 
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist here. The current playlist is only
            // replaced by the expanded one a few lines later.
            AudioService.onPlaylistExpanded(curPlaylist);
            if (expanded != null) 
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expanded);
                loadedIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            if (saveAfterExpanding) 
            {
                // The save runs within the same request, so a SAVED or ERROR_SAVING status follows
                // EXPANDED.
                savePlaylist(expanded, filename);
            }
        }

        else if (SAVE_ACTION.equals(action)) 
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. A null playlist or a null or empty filename ends
            // in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), 
                intent.getStringExtra(FILENAME_EXTRA));
        }

        else if (CANCEL_ACTION.equals(action)) 
        {
            // cancelling is handled in onStartCommand
        }
    }

    //
    ///// HELPER METHODS /////
    //

    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        // Sets one of the statuses FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves status at
        // LOADING when the load is cancelled, and returns a playlist only when it is FRESH.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try 
        {
            // The time is taken before the load, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns null; the caller reports cancellation, and a failure sets ERROR_LOADING.
            if (playlistLoader.isCancelled()) return playlist;
            if (playlistLoader.hasFailed()) 
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAge 1000 and a timestamp 1500 ms before now, age is 1500, which is
            // more than 1000, so the result is STALE. A timestamp later than now gives a negative
            // age, which is also STALE. A maxAge of 0 skips the check.
            long age = now - playlistLoader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else 
            {
                // Only the fresh path builds the Playlist and tells AudioService about it.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ignore) 
        {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) 
    {
        // error starts as true, so invalid arguments fall through to ERROR_SAVING and the error
        // broadcast.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) 
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the playlistLoader field with a loader that wraps the playlist, which is
            // why onDestroy looks at the SAVING status before cancelling it.
            if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) == null) 
            {
                return;
            }
            try 
            {
                // Cleared before the write, so only an IOException thrown by save sets it back to
                // true.
                error = false;
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveIntent = new Intent();
                saveIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(saveIntent);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus s) 
    {
        // The field is set before the preferences, so broadcasts built in the same thread read the
        // new value.
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) 
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) 
            {
                e.putString("STATUS", s.name());
                // commit writes synchronously, so readStatus called by another component sees the
                // value once setStatus returns. Mode 0 is MODE_PRIVATE.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) 
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carried here is the one set just before the call, for example
        // CANCELLED_LOADING or ERROR_SAVING. Filename and id are added only when non-null.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) errorIntent.putExtra(FILENAME_EXTRA, filename);
        if (id != null) errorIntent.putExtra(PLAYLIST_ID_EXTRA, id);
        broadcastManager.sendBroadcast(errorIntent);
    }

    //
    ///// GETTERS & SETTERS /////
    //

    public static String getActionPrefix() 
    {
        return ACTION_PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
    {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) 
        {
            // Stored values come only from setStatus as s.name(), so valueOf maps them back to the
            // same constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist pl) 
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) 
    {
        // An explicit intent aimed at this service class, so it is delivered to onHandleIntent as
        // a LOAD request.
        Intent i = new Intent(LOAD_ACTION, null, context, Radio67975_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        i.putExtra(MAX_AGE_EXTRA, 0L); // 0 disables the staleness check
        return i;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        // Reads the persisted status, which can have been written by an earlier instance of the
        // service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // True during an expansion as well, because EXPAND can end in a save when its save flag is
        // set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
