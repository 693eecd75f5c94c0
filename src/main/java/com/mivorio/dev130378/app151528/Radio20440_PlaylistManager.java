/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load reads a playlist file through
 * Playlist.PlaylistLoader, checks its age, and keeps the result in a static field that outlives
 * the service instance. Expand builds a larger playlist from that stored one plus four
 * string-array resources and can then save it; save writes the stored playlist to a file. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * static helpers can query progress from other components. A cancel request is caught in
 * onStartCommand on the main thread, where it sets the cancelled flag and stops the running loader
 * or expander.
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

public class Radio20440_PlaylistManager extends IntentService
{
    /**
     * The prefix ends with a dot; dropping that last character gives the shared-preferences file
     * name that setStatus writes and readStatus reads.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.";

    // IntentService extras
    public static final String EXTRA_FILENAME             = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long: zero or negative turns off the age check, and an absent extra falls back to
     * one day in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS               = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IntentService actions
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so the last loaded or expanded playlist survives across service instances; load and
     * expand replace it, while expand and save read it.
     */
    private static Playlist lastPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus            status;
    /**
     * Set only by a cancel request; checked before load results are broadcast and before expansion
     * starts.
     */
    private volatile boolean                   cancelled;
    
    /**
     * Assigned in onCreate, so it is ready before any intent is handled; its broadcasts reach only
     * receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio20440_PlaylistManager()
    {
        super("Radio20440_PlaylistManager");
        // Stays UNKNOWN in memory until the first request sets a status.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, so loadPlaylist accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio20440_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale or missing, or
     * reading throws. Each case except cancel sets its own status.
     */
    private Playlist loadPlaylist(String xmlFile, long maxAgeMillis)
    {
        Playlist rc = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from the request. With a
                // max age of 86400000 and a file stamped 3600000 ms earlier, the age is 3600000
                // and the playlist is FRESH; a file stamped two days earlier gives 172800000 and
                // is STALE. A timestamp later than now gives a negative age, which is rejected
                // unless the max age is zero or less.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, xmlFile);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        rc = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before it is returned to
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(rc);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Works from any ContextWrapper because it reads the same preferences file setStatus writes.
     * It returns UNKNOWN when no status has been stored, and valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), 
                                                               Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return rc;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other components choose the playlist that later expand and save requests work on.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }
    
    /**
     * Saves through a loader that wraps the given playlist. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
     * an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and for a caught IOException, because the success
        // path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a static query such as isLoading in another component sees
     * the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), 
                                                       Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = (prefs != null ? prefs.edit() : null);
        if (prefsEditor != null) {
            prefsEditor.putString("STATUS", status.name());
            prefsEditor.commit();
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so every caller sets the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, so during an expansion
     * both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when the status is not SAVING, so a save that is still
        // writing is not flagged.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // Cancel updates
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one queued intent at a time, so requests
        // never overlap one another.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;
                // A null or empty filename is reported as ERROR_LOADING and returns before the
                // cancellation check.
                if (filename != null && !"".equals(filename))
                {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancellation can come from the service flag, from the loader, or from an
                // expander left in the field by an earlier expand request.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if (newPlaylist != null)
                    {
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            lastPlaylist = newPlaylist;
                            
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Sent when loadPlaylist returned null without being cancelled, for
                        // example with STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                        // loader stopped by itself.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is the one set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A cancelled load is reported through the error broadcast with
                    // CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once into a local, so the rest of the request works on
                // a single playlist even if setLastPlaylist runs meanwhile.
                Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    Playlist newPlaylist = null;
                    // A missing resource-id extra becomes 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                                                                      false) : false);

                    if (!cancelled) {
                        Resources r = getResources();
                        if (playlistToExpand != null && r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                             playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The source playlist's metadata is copied so the expanded
                                // playlist keeps its description, image, author and genre.
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.genre = playlistToExpand.genre;

                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    
                    // If onStartCommand cancelled the expander while tracks were being added, the
                    // result is reported as CANCELLED_EXPANDING even when a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the source playlist, before lastPlaylist is
                            // replaced by the expanded one.
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED does not remain the stored status.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no stored playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // The save works on a local copy of the static playlist, taken once for this
                // request.
                Playlist lastPlaylistCopy = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylistCopy, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker thread is busy. The super call still queues the cancel intent, which
        // then does nothing in onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                {
                    // Marking the loader cancelled makes loadPlaylist's isCancelled check return
                    // null, which onHandleIntent then reports as CANCELLED_LOADING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels any loader or expander
                // that is still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
