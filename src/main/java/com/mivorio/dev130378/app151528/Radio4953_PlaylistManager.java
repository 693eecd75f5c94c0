/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static readStatus helpers without binding to the service. The loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE requests read. A cancel request is caught in
 * onStartCommand on the main thread, so it can mark running loader or expander tasks while the
 * worker is busy.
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

public class Radio4953_PlaylistManager extends IntentService {
  /**
   * The static initialisers call getActionPrefix, which works because it returns a constant
   * literal.
   */
  private static final String BROADCAST_ACTION_LOADED_PLAYLIST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
  /**
   * Maximum playlist age in milliseconds; zero or a negative value turns off the staleness check
   * in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private LocalBroadcastManager broadcastManager;

  /**
   * These fields are written on the worker thread and read from onStartCommand and onDestroy on
   * the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader ioTask;
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and never cleared for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance that IntentService stops once its queue drains.
   */
  private static Playlist currentPlaylist;

  public Radio4953_PlaylistManager() {
    super("Radio4953_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      final String action = intent.getAction();
      // Handled here rather than in onHandleIntent because the worker thread may be busy with a
      // long load or expand, and a queued intent would only be seen after it finishes.
      if(ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(ioTask != null) ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expandTask != null)expandTask.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, which is why onHandleIntent has an empty
    // CANCEL branch.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Needs only a ContextWrapper, not the running service, because the status lives in shared
   * preferences. Returns UNKNOWN when nothing has been stored; a stored name matching no enum
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus s = readStatus(contextWrapper);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus s = readStatus(contextWrapper);
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  @Override public void onDestroy() {
    // A loader is left alone while status is SAVING, so shutting down does not flag a save in
    // progress as cancelled; loads and expansions are cancelled.
    if(status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isRunning() || ioTask.isPending())) ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if(expandTask != null && (expandTask.isRunning() || expandTask.isPending())) expandTask.cancel();
    super.onDestroy();
  }

  @Override protected void onHandleIntent(final Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename fails at once with ERROR_LOADING, without creating a loader.
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          final Playlist p = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked only after loadPlaylist returns, so a playlist that finished
          // loading is still discarded if any cancel flag was raised meanwhile.
          if(cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if(p != null) {
              if(p != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_LOADED_PLAYLIST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so a receiver that calls getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = p;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING; the status extra
              // lets receivers tell these apart.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist loadedPlaylist = getCurrentPlaylist();
        if(loadedPlaylist != null) {
          final String loadedPlaylistId = loadedPlaylist.id;
          Playlist expandedPlaylist = null;
          // Ids default to zero, and getStringArray throws Resources.NotFoundException for an id
          // with no array, so callers must supply all four.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; if saving is requested, savePlaylist then rejects
          // it and reports ERROR_SAVING.
          final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if(loadedPlaylist != null) {
            final Resources resources = getResources();
            if(resources != null) {
              // The expander takes the id and title here and the other metadata below, then
              // appends tracks from the four parallel arrays before build produces the new
              // playlist.
              expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if(expandTask != null) {
                final String[] fileArray = resources.getStringArray(filesResId);
                final String[] titleArray = resources.getStringArray(titlesResId);
                final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                expandTask.description = loadedPlaylist.description;
                expandTask.imageUrl = loadedPlaylist.imageUrl;
                expandTask.author = loadedPlaylist.author;
                expandTask.genre = loadedPlaylist.genre;
                expandedPlaylist = expandTask.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
              }
            }
          }
          // A cancel raised from the main thread during addTracks or build is caught here and wins
          // over a built result.
          if(expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if(expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion before
            // SAVING, SAVED or a save error follows.
            if(saveExpandedPlaylist) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          }
        } else {
          // No playlist has been loaded or set, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if(ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist or an empty filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if(ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Returns the loaded playlist, or null with the status saying why; the age is measured from the
   * moment loading began.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist result = null;
    ioTask = new Playlist.PlaylistLoader();
    if(ioTask != null) {
      try {
        final long startMillis = System.currentTimeMillis();
        ioTask.load(this, filename);
        if(!ioTask.isCancelled() && !ioTask.hasFailed()) {
          final long playlistAgeMillis = startMillis - ioTask.timestamp;
          // Example: a start of 100,000,000 and a timestamp of 10,000,000 give an age of
          // 90,000,000, above the one-day default of 86,400,000, so the result is STALE. A
          // timestamp later than the start gives a negative age and is also STALE. A maxAgeMillis
          // of zero, as set by createLoadIntent, accepts any age.
          if(maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            result = null; // Playlist too old to be re-used
          } else {
            result = ioTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        } else {
          result = null; // Loading was cancelled or failed
          // A cancelled load leaves the status at LOADING; onHandleIntent then sets
          // CANCELLED_LOADING.
          if(ioTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch(final FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Writes p under the given filename and broadcasts SAVED or an error. A null playlist, a null or
   * empty filename, or an IOException all end in ERROR_SAVING.
   */
  private void savePlaylist(final Playlist p, final String saveAfterExpanding) {
    boolean success = false;
    if(p != null && saveAfterExpanding != null && !"".equals(saveAfterExpanding)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces ioTask, so onDestroy and cancel requests see the saving loader.
      ioTask = new Playlist.PlaylistLoader(p);
      if(ioTask != null) {
        try {
          ioTask.save(this, saveAfterExpanding);
          success = true;
        } catch(final IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    if(success) {
      setStatus(PlaylistStatus.SAVED);
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, saveAfterExpanding);
      broadcastManager.sendBroadcast(broadcastIntent);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveAfterExpanding, null);
    }
  }

  /**
   * Persists with the synchronous commit, so a readStatus call from another component right
   * afterwards sees the new value. Must run before broadcastError, which copies the current status
   * into the intent.
   */
  private void setStatus(final PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Every failure and cancellation uses this one action; the status extra says which, and filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String loadedPlaylistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if(loadedPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Builds an explicit LOAD intent with max age zero, which turns off the staleness check so any
   * saved playlist is accepted.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio4953_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.";
  }

  /**
   * Lets other code install a playlist for later EXPAND and SAVE requests without loading it from
   * a file.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
