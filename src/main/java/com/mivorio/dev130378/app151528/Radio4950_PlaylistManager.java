/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * started by intents whose actions share ACTION_PREFIX. onHandleIntent dispatches on the action to
 * loadPlaylist, to an inline expansion step or to savePlaylist, and each job ends by sending a
 * local broadcast: loaded, not loaded, expanded, saved or error. Progress is kept in a
 * PlaylistStatus that setStatus writes both to a field and to private shared preferences, so the
 * static readStatus helpers can query it from other components. A successful load or expansion is
 * stored in the static sharedPlaylist, and later SAVE and EXPAND jobs work on that playlist, so
 * one must be loaded or set first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, while an earlier job may still be running.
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

public class Radio4950_PlaylistManager extends IntentService
{
    private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app151528";
    /**
     * Name of the private preferences file that holds the status entry under STATUS_KEY.
     */
    private static final String APP_PREFS_NAME = PACKAGE_PREFIX+".Radio4950.PlaylistManager";
    private static final String ACTION_PREFIX  = PACKAGE_PREFIX+".Radio4950."+"PlaylistManager"+".";
    private static final String ACTION_SAVE    = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_LOAD    = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL  = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_PREFIX         = PACKAGE_PREFIX+".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME       = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS         = EXTRA_PREFIX+"STATUS";

    private static final String BROADCAST_PREFIX          = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR           = BROADCAST_PREFIX+"ERROR";

    private static final String STATUS_KEY          = "STATUS";

    /**
     * Static, so it outlives one service instance and other classes can read it through
     * getSharedPlaylist; it is replaced after each successful load or expansion, just before the
     * matching broadcast.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because these are assigned on the worker thread in onHandleIntent but read and
     * cancelled from onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand when a CANCEL arrives; onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
    static void setSharedPlaylist(Playlist pl)
    {
        sharedPlaylist = pl;
    }
    /**
     * Reads the persisted status, so it works from any ContextWrapper without a running service.
     */
    static boolean isExpanding(ContextWrapper parent)
    {
        return (readStatus(parent) == PlaylistStatus.EXPANDING);
    }
    /**
     * An expansion counts as both loading and saving, so while the status is EXPANDING both
     * isLoading and isSaving return true.
     */
    static boolean isLoading(ContextWrapper parent)
    {
        final PlaylistStatus status = readStatus(parent);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSaving(ContextWrapper parent)
    {
        final PlaylistStatus status = readStatus(parent);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    //---------------- construction ----------------
    public Radio4950_PlaylistManager()
    {
        // The string names the worker thread.
        super("Radio4950_PlaylistManager");
    }

    //---------------- intents ----------------
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio4950_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only
        // when the limit is above 0; without this extra onHandleIntent would fall back to its
        // default limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);


        return intent;
    }

    //---------------- Playlist ----------------
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist pl = null;

        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null)
        {
            try
            {
                // The clock is read before loading, so the time spent in load is not counted
                // toward the file's age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // If the loader itself reports cancelled or failed, this returns null; a failure
                // is recorded as ERROR_LOADING.
                if (!(fileLoader.isCancelled() || fileLoader.hasFailed()))
                {
                    // Age is now minus the time the loader reports for the file. Example: with
                    // maxAgeMilliSecs 1000 and a timestamp 1500 ms before now, fileAge is 1500,
                    // above the limit, so the status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age and is also stale.
                    final long fileAge = now - fileLoader.timestamp;
                    if (maxAgeMilliSecs > 0)
                    {
                        if (fileAge < 0 || fileAge > maxAgeMilliSecs)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return pl;
                        }
                    }

                    pl = fileLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before onHandleIntent stores and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(pl);
                }
                else if (fileLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        // When the loader was cancelled without failing, no status is set here, so the status
        // stays LOADING until onHandleIntent records the cancellation.
        return pl;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null)
            {
                return;
            }
            try
            {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps the error path below for rejected or failed saves only.
                return;
            }
            catch (IOException e)
            {
                // After an IOException control leaves the try and reaches the ERROR_SAVING path.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus st)
    {
        status = st;

        // commit writes synchronously, so a readStatus call made right after setStatus sees the
        // new value.
        final SharedPreferences p = getSharedPreferences(Radio4950_PlaylistManager.APP_PREFS_NAME, MODE_PRIVATE);
        if (p != null)
        {
            final SharedPreferences.Editor ed = p.edit();
            if (ed != null)
            {
                ed.putString(STATUS_KEY, st.name());
                ed.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper parent)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = parent.getSharedPreferences(Radio4950_PlaylistManager.APP_PREFS_NAME, MODE_PRIVATE);
        if (p != null)
        {
            if (p.contains(STATUS_KEY))
            {
                // The stored name is turned back with valueOf, so it must match a PlaylistStatus
                // constant; with no entry the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    //---------------- Service lifecycle ----------------
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once here; every broadcast below relies on it being set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not flagged cancelled while the status is SAVING, so a save in progress is
        // left to finish; a running or pending expander is cancelled either way.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending()))
        {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before the intent
            // joins the worker queue, so a CANCEL can flag the running job instead of waiting
            // behind it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (fileLoader != null)
                {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on so the base class queues it;
        // onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            Intent outIntent;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default limit applies only when the extra is absent; createLoadIntent sends
                // 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the outcome: even a playlist that loaded is reported
                    // as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null)
                    {
                        if (pl != null)
                        {
                            outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getSharedPlaylist sees
                            // the playlist whose id is in the broadcast.
                            sharedPlaylist = pl;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                    else
                    {
                        outIntent = new Intent();

                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
                else
                {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expansion or
                // setSharedPlaylist call left.
                final Playlist playlist = sharedPlaylist;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // Missing resource ids default to 0, which is passed unchanged to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes "".equals false, so saveAfter can still be true with
                    // no filename; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources r = getResources();
                        if (r != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descs  = r.getStringArray(descsResId);
                                final String[] trackTypes  = r.getStringArray(trackTypesResId);
                                // The source playlist's description, author, image and genre are
                                // copied so the expanded playlist keeps them.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;
                                // The expanded playlist is built from the four resource arrays; a
                                // null result here leads to ERROR_EXPANDING below.
                                expanded = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during addTracks or build is reported as
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            //Update the service playlist
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified before sharedPlaylist is replaced by the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expanded != null)
                            {
                                outIntent = new Intent();
                                outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expanded;
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(outIntent);
                            }
                            // The optional save runs on the same worker thread after the expanded
                            // broadcast, so listeners see EXPANDED first and then SAVED or an
                            // error.
                            if (saveAfter)
                            {
                                savePlaylist(expanded, filename);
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
                    // With no shared playlist, playlistId stays null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only when its arguments are valid; otherwise the
                // status moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra holds the current status name, such as CANCELLED_LOADING or
        // ERROR_SAVING, so receivers can tell error kinds apart; filename and playlist id are
        // added only when they are not null.
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(outIntent);
    }

}
