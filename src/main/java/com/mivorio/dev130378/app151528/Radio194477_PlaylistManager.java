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
 * An {@link IntentService} to process requests to load, expand, and save playlists.
 */
public class Radio194477_PlaylistManager extends IntentService
{
   // Properties for getting PlaylistManager to broadcast and listen for various actions/extras:
   private static final String PROP_BASE = "com.mivorio.dev130378.app151528.PlaylistManager.";
   /**
    * Extra keys use PROP_BASE, which lacks the "Radio194477" segment, so they do not start with
    * getActionPrefix().
    */
   public static final String PROP_EXTRA_FILENAME = PROP_BASE + "extra.FILENAME";
   public static final String PROP_EXTRA_MAX_AGE_MILLISECS = PROP_BASE + "extra.MAX_AGE_MILLISECS";
   public static final String PROP_EXTRA_FILES_RES_ID = PROP_BASE + "extra.FILES_RES_ID";
   public static final String PROP_EXTRA_TITLES_RES_ID = PROP_BASE + "extra.TITLES_RES_ID";
   public static final String PROP_EXTRA_DESCRIPTIONS_RES_ID = PROP_BASE + "extra.DESCRIPTIONS_RES_ID";
   public static final String PROP_EXTRA_TRACK_TYPES_RES_ID = PROP_BASE + "extra.TRACK_TYPES_RES_ID";
   public static final String PROP_EXTRA_PLAYLIST_ID = PROP_BASE + "extra.PLAYLIST_ID";
   public static final String PROP_EXTRA_STATUS = PROP_BASE + "extra.STATUS";
   public static final String PROP_EXTRA_SAVE_AFTER_EXPANDING = PROP_BASE + "extra.SAVE_AFTER_EXPANDING";
   private static final String ACTION_BASE = "com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.action.";
   public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
   public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
   public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
   public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
   // Properties for broadcasting and listening for actions related to broadcast intents:
   private static final String BROADCAST_BASE = "com.mivorio.dev130378.app151528.Radio194477.PlaylistManager.broadcast.";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

   // Shared Preferences related properties:
   private static final String FILE_BASE = "com.mivorio.dev130378.app151528.Radio194477.PlaylistManager";
   private static final String FILE_PROP_STATUS = "STATUS";

   // The broadcast manager for this application:
   private LocalBroadcastManager broadcastManager;
   /**
    * Static so the playlist outlives this service, which the system destroys whenever its intent
    * queue empties.
    */
   private static Playlist currentPlaylist;
   // The current status (unknown, loading, expanding, saving, etc.) of the PlaylistManager:
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   // The playlist loader (used to load a playlist from storage or save it there):
   private volatile Playlist.PlaylistLoader playlistLoader;
   // The playlist expander (used to create a playlist from raw file information):
   private volatile Playlist.PlaylistExpander playlistExpander;
   // Set to true once cancelling has been requested:
   private volatile boolean cancelRequested;

   /**
    * <pre>
    * Actions:
    * EXPANDING: Expand the playlist (based on Extras PROP_EXTRA_FILES_RES_ID,
    *   PROP_EXTRA_TITLES_RES_ID, PROP_EXTRA_DESCRIPTIONS_RES_ID, PROP_EXTRA_TRACK_TYPES_RES_ID,
    *   PROP_EXTRA_SAVE_AFTER_EXPANDING). The expanded playlist will be the same as the current
    *   playlist, other than expanded track information (ID, files, titles, etc.).
    *   When the expanded playlist is ready, a BROADCAST_PLAYLIST_EXPANDED message will be broadcast.
    *   If Extra PROP_EXTRA_SAVE_AFTER_EXPANDING is true, then the expanded playlist will be saved to
    *   local storage.
    * </pre>
    */
   public Radio194477_PlaylistManager()
   {
      // Names the single worker thread that runs onHandleIntent; requests are handled one at a
      // time in arrival order.
      super("Radio194477_PlaylistManager");
   }

   /**
    * Returns an intent for loading the specified playlist without a maximum age.
    * @param filename The filename of the playlist to be loaded..
    * @param context The context being used.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent result = new Intent(ACTION_LOAD, null, context, Radio194477_PlaylistManager.class);
      result.putExtra(PROP_EXTRA_FILENAME, filename);
      // Zero switches off the age check in loadPlaylist; without this extra, onHandleIntent falls
      // back to a 24-hour limit.
      result.putExtra(PROP_EXTRA_MAX_AGE_MILLISECS, 0L);

      return result;
   }

   /**
    * Loads the specified playlist synchronously, i.e. on the thread of the caller.
    * @param filename The file storing the serialized playlist.
    * @param maxAgeMilliSecs The maximum age of the playlist to load.
    * @return The loaded playlist, or null.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist result = null;

      // A fresh loader per request, kept in the field so onStartCommand and onDestroy can cancel
      // the one in progress.
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // Taken before loading so the age is measured against the start of the request.
            long nowMilliSecs = System.currentTimeMillis();  // Returns UTC milliseconds since 1/1/1970
            playlistLoader.load(this, filename);
            if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
            {
               boolean doIt = true;
               if (maxAgeMilliSecs > 0)
               {
                  long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;
                  // A modification time in the future also counts as stale. Example: with a limit
                  // of 86400000 and a file modified 90000000 ms ago, the age exceeds the limit and
                  // status becomes STALE.
                  if ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))
                  {
                     doIt = false;
                     setStatus(PlaylistStatus.STALE);
                  }
               }
               if (doIt)
               {
                  result = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // Reached only for a fresh playlist; stale, cancelled, failed or missing loads
                  // never notify AudioService.
                  AudioService.onPlaylistLoaded(result);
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

      return result;
   }

   /**
    * Reads the status of the PlaylistManager from the shared preferences file.
    * @param context The context of the application.
    * @return The playlist manager status, or PlaylistStatus.UNKNOWN.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(FILE_BASE, 0);
      if ((settings != null) && (settings.contains(FILE_PROP_STATUS)))
      {
         // The stored value must be a PlaylistStatus name, which setStatus guarantees; valueOf
         // throws on any other string.
         result = PlaylistStatus.valueOf(settings.getString(FILE_PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Returns the prefix used by the PlaylistManager's actions and broadcasts.
    * @return The PlaylistManager prefix.
    */
   public static String getActionPrefix()
   {
      // Equals the start of every ACTION_ and BROADCAST_ constant.
      return FILE_BASE + ".";
   }

   /**
    * Sets the current playlist.
    * @param playlist The playlist to manage.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Saves the specified playlist to storage to the specified filename.
    * @param playlistToSave The playlist to save.
    * @param filename The filename used for saving.
    */
   private void savePlaylist(Playlist playlistToSave, String filename)
   {
      // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
      // with an error broadcast.
      if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
         if (playlistLoader == null)
         {
            return;
         }
         try
         {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(PROP_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            // Returning here keeps the error status and broadcast below for invalid input or an
            // IOException only.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Sets the status of the PlaylistManager and stores it in the shared preferences.
    * @param newStatus The new status of the PlaylistManager.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      // broadcastError reads this field, so callers must set the status before broadcasting an
      // error.
      status = newStatus;

      SharedPreferences settings = getSharedPreferences(FILE_BASE, 0);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(FILE_PROP_STATUS, newStatus.name());
            // commit writes synchronously, so readStatus in other components sees the new value as
            // soon as this returns.
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(PROP_EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcast.putExtra(PROP_EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         broadcast.putExtra(PROP_EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   /**
    * Gets the current playlist, or null.
    * @return The current playlist, or null.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Determines if the specified PlaylistManager is currently expanding a playlist
    * or not.
    * @param playlistManagerContext The PlaylistManager to check.
    * @return True if the PlaylistManager is expanding a playlist, and false otherwise.
    */
   static boolean isExpanding(ContextWrapper playlistManagerContext)
   {
      boolean result = false;

      // Uses the persisted status, so any component sharing the preferences file can ask without a
      // reference to the service.
      PlaylistStatus status = readStatus(playlistManagerContext);
      if ((status == PlaylistStatus.EXPANDING))
      {
         result = true;
      }

      return result;
   }
   /**
    * Determines if the specified PlaylistManager is currently loading or expanding a playlist
    * or not.
    * @param playlistManagerContext The PlaylistManager to check.
    * @return True if the PlaylistManager is loading or expanding a playlist, and false otherwise.
    */
   static boolean isLoadingOrExpanding(ContextWrapper playlistManagerContext)
   {
      boolean result = false;

      PlaylistStatus status = readStatus(playlistManagerContext);
      if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
      {
         result = true;
      }

      return result;
   }
   static boolean isSavingOrExpanding(ContextWrapper playlistManagerContext)
   {
      boolean result = false;

      PlaylistStatus status = readStatus(playlistManagerContext);
      if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
      {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast path depends on this being set before any intent is handled.
      broadcastManager =  LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is deliberately not cancelled on destroy; loads are.
      if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isRunning()) || (playlistLoader.isPending())))
      {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         // Runs on the worker thread, while cancel requests arrive on the main thread through
         // onStartCommand, hence the volatile fields.
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PROP_EXTRA_FILENAME);
            // Absent this extra, playlists older than 24 hours (86400000 ms) are treated as stale.
            long maxAgeMilliSecs = intent.getLongExtra(PROP_EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist loadedPlaylist = null;
            if ((filename != null) && (!"".equals(filename)))
            {
               loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
               // A cancel overrides any playlist that was loaded, and the current playlist is left
               // unchanged.
               if ((cancelRequested) ||
                   (((playlistLoader != null) && (playlistLoader.isCancelled()))) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The current playlist is replaced only when a load succeeds and was not
                  // cancelled.
                  currentPlaylist = loadedPlaylist;
                  broadcast.putExtra(PROP_EXTRA_FILENAME, filename);
                  broadcast.putExtra(PROP_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcast.putExtra(PROP_EXTRA_STATUS, status.name());
                  broadcast.putExtra(PROP_EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the static field, so later updates from other callers don't affect this
            // expansion.
            Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist != null)
            {
               String inputPlaylistId = inputPlaylist.id;
               Playlist expandedPlaylist = null;
               // All four resource IDs must be supplied; 0 is never a valid resource ID, and
               // getStringArray throws for it.
               int filesResourceId = intent.getIntExtra(PROP_EXTRA_FILES_RES_ID, 0);
               int titlesResourceId = intent.getIntExtra(PROP_EXTRA_TITLES_RES_ID, 0);
               int descriptionsResourceId = intent.getIntExtra(PROP_EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResourceId = intent.getIntExtra(PROP_EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(PROP_EXTRA_FILENAME);
               boolean saveAfterExpansion = false;
               // A null filename still allows the save flag to be read; savePlaylist then rejects
               // it with ERROR_SAVING.
               if (!"".equals(filename))
               {
                  saveAfterExpansion = intent.getBooleanExtra(PROP_EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // A cancel that arrived before expansion began skips the work entirely.
               if (cancelRequested)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inputPlaylist.id);
                  return;
               }
               else if (inputPlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                     if (playlistExpander != null)
                     {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = inputPlaylist.description;
                        expander.genre = inputPlaylist.genre;
                        expander.author = inputPlaylist.author;
                        expander.imageUrl = inputPlaylist.imageUrl;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancel during expansion wins over any result it produced.
               if ((playlistExpander != null) && (playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inputPlaylistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(inputPlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before sending so receivers calling getCurrentPlaylist see the
                     // expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra(PROP_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  if (saveAfterExpansion)
                  {
                     // Runs after the expanded broadcast, so status moves from EXPANDED to SAVING
                     // and then to SAVED or ERROR_SAVING.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, inputPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PROP_EXTRA_FILENAME);
            // A null current playlist ends in ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // Runs on the main thread before the intent is queued, so it reaches the work already
            // running in onHandleIntent. The flag stays set for the rest of this instance's life.
            cancelRequested = true;
            if (playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            stopSelf();
         }
      }

      // The cancel intent is still queued; onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
