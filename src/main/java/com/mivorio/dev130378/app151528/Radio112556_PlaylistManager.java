/*
 * Runs playlist jobs one intent at a time on a background worker: loading a cached playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each job moves a status value that is kept both in a volatile field and in private
 * SharedPreferences, so static helpers can query it with only a context. The last loaded or
 * expanded playlist is held in a static field that expand and save read back. Results go out as
 * local broadcasts, and a cancel intent handled in onStartCommand stops the active loader or
 * expander.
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

public class Radio112556_PlaylistManager extends IntentService
{
    /**
     * Every broadcast built below also carries CATEGORY_DEFAULT, and some of EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS, the last holding a PlaylistStatus name.
     */
    private static final String BROADCAST_ACTION_PREFIX =
            "com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String ACTION_PREFIX =
            "com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.action.";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day

    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.Radio112556.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written from onStartCommand and onDestroy on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio112556_PlaylistManager()
    {
        super("Radio112556_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 accepts the cached file
     * whatever its timestamp.
     */
    static Intent createLoadIntent( Context ctx, String filename )
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Radio112556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the cached playlist only if the loader neither failed nor was cancelled and the file
     * is young enough; otherwise it returns null with status STALE, NOT_FOUND, ERROR_LOADING, or
     * the caller's LOADING left in place.
     */
    private Playlist loadPlaylist(String fileName, long lastModifiedMaxAge)
    {
    	final Context context = this;
        Playlist playlist = null;

        // Loads the playlist from a local cache file.
        fileLoader = new Playlist.PlaylistLoader();
        if(fileLoader != null)
        {
            try
            {
                // The clock is read before load, so the age is measured from when loading began.
                long currentTime = System.currentTimeMillis();
                fileLoader.load(context, fileName);
                if ( !fileLoader.hasFailed() )
                {
                	if ( !fileLoader.isCancelled() )
                	{
                		// Example: with the 1-day default (86,400,000 ms), a file stamped 2 hours
                		// earlier has age 7,200,000 and is FRESH; a timestamp in the future gives
                		// a negative age and is STALE unless the check is off.
                		long playlistAge = currentTime - fileLoader.timestamp;
        	        	boolean lastModifiedDisabled = (lastModifiedMaxAge <= 0);
        	        	if ( lastModifiedDisabled || ((playlistAge >= 0) && (playlistAge <= lastModifiedMaxAge)) )
        	        	{
        	                // Reads the playlist from the cache file.
        	                playlist = fileLoader.getPlaylist(context);
        	                setStatus(PlaylistStatus.FRESH);
        	                AudioService.onPlaylistLoaded(playlist);
        	                return playlist;
        	        	}
        	        	else
        	        	{
        	        		setStatus(PlaylistStatus.STALE);
        	        	}
                	}
                }
            }
            catch( FileNotFoundException e )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch ( IOException e )
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers learn the state of a job without reaching the service
     * instance; UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus( ContextWrapper ctx )
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( (null != prefs) && prefs.contains(PREF_STATUS) )
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Returns the part that ACTION_PREFIX and BROADCAST_ACTION_PREFIX share, without their action.
     * or broadcast. segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.";
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        Radio112556_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast
     * for a null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( null != playlist )
        {
            boolean ok = false;
            if ((null != filename) && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves the playlist.
                fileLoader = new Playlist.PlaylistLoader(playlist);
                if(fileLoader != null)
                {
                    try
                    {
                        fileLoader.save(this, filename);
                        ok = true;
                        setStatus(PlaylistStatus.SAVED);
                    } 
                    catch( IOException e )
                    {
                    	e.printStackTrace();
                    }
                }
            }
            if (ok)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            else
            {
                // Overwrites SAVING when save threw, so the persisted status never stays at SAVING
                // after this method.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);        
        }
    }

    /**
     * Updates the field first, then persists it; commit writes synchronously, so a readStatus call
     * right after this returns the new value.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( null != prefs )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( null != editor )
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error kind is not in the action; receivers tell it apart by EXTRA_STATUS, so setStatus
     * must run before this call.
     */
    private void broadcastError( String fileName, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( null != fileName )
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if ( null != playlistId )
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper ctx )
    {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    /**
     * Both helpers read the persisted status, which keeps its last value until setStatus runs
     * again.
     */
    static boolean isLoadingOrExpanding( ContextWrapper ctx )
    {
        PlaylistStatus playlistStatus  = readStatus(ctx);
        return (PlaylistStatus.LOADING == playlistStatus)
            || (PlaylistStatus.EXPANDING == playlistStatus);
    }

    static boolean isSavingOrExpanding( ContextWrapper ctx )
    {
        PlaylistStatus playlistStatus  = readStatus(ctx);
        return (PlaylistStatus.SAVING == playlistStatus)
                || (PlaylistStatus.EXPANDING == playlistStatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast below has a
        // manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while saving so a save in progress is not marked cancelled;
        // loader and expander that are done are also skipped.
        if ( (PlaylistStatus.SAVING != status)
            && (null != fileLoader) )
        {
            if ( fileLoader.isRunning() || fileLoader.isPending() )
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (null != expander)
             && (expander.isRunning() || expander.isPending()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles queued intents one after another on the worker thread; actions other than LOAD,
     * EXPAND and SAVE, including CANCEL, do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) )
            {
                // Set before the filename check, so even a missing filename passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long lastModifiedMaxAge = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ( (filename != null)
                        && !"".equals(filename) )
                {
                    Playlist playlist = loadPlaylist(filename, lastModifiedMaxAge);
                    // A loader that reports failure, or an expander left cancelled by an earlier
                    // EXPAND in this instance, also routes to CANCELLED_LOADING.
                    if ( !cancelRequested
                            && (null == fileLoader || !fileLoader.hasFailed())
                            && (null == expander || !expander.isCancelled()) )
                    {
                        if ( null != playlist )
                        {
                            if ( null != playlist )
                            {
                                Intent outIntent = new Intent();
                                outIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes current only on success, so a later
                                // EXPAND or SAVE works on it.
                                currentPlaylist = playlist;
                                outIntent.putExtra(EXTRA_FILENAME, filename);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(outIntent);
                            }
                        }
                        else
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                            // receivers learn why nothing was loaded.
                            outIntent.putExtra(EXTRA_STATUS, status.name());
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if( ACTION_EXPAND.equals(action) )
            {
                // Expanding works on the static current playlist; with none loaded it ends at once
                // in ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean ok = false;
                Playlist copy = getCurrentPlaylist();
                if ( null != copy )
                {
                    String playlistId = copy.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int ablumResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here; a null one still reaches
                    // savePlaylist, which reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expander existed is caught here, before any
                    // resources are read.
                    if ( cancelRequested )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, copy.id);
                        return;
                    }
                    else if (copy != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel this expander while addTracks runs.
                            expander = new Playlist.PlaylistExpander(
                                    copy.id, copy.title);
                            if (expander != null)
                            {
                                String[] files =
                                    res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] tracktypes =
                                    res.getStringArray(ablumResIds);

                                expander.author = copy.author;
                                expander.imageUrl = copy.imageUrl;
                                expander.genre = copy.genre;
                                expander.description = copy.description;
                                // The four arrays come from the resource ids in the intent and the
                                // copy's metadata is carried over, so the built playlist keeps the
                                // copy's id, title, author, image, genre and description.
                                playlist = expander.addTracks(files, titles,
                                        descriptions, tracktypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over a built playlist, which is then dropped.
                    if ( (null != expander)
                        && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if ( null != playlist )
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        ok = true;
                        AudioService.onPlaylistExpanded(copy);
                        if ( playlist != null )
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before any save, so a
                            // later SAVE intent writes the expanded version.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // Saving runs in the same job, so the status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if ( ok && saveAfterExpanding )
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                // Status is SAVING before savePlaylist checks its inputs, so a null playlist still
                // passes through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread, because an intent passed to onHandleIntent
        // would wait behind the job it is meant to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelRequested = true;
            if (fileLoader != null)
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service makes onDestroy run, which repeats the cancel for any loader or
            // expander still running or pending.
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, which queues it like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
