/*
 * Shows this radio screen's playlist in a RecyclerView, drives playback through a bound
 * AudioService, and mirrors the service's state in a bottom bar of play, pause and stop buttons, a
 * title and a time text. onStart binds the player service and registers three local broadcast
 * receivers, and onStop saves, cancels and unbinds and unregisters them again. The playlist is
 * either built directly from resource arrays in onCreate or, when it is expandable, obtained from
 * Radio13328_PlaylistManager through load, expand and save intents whose broadcasts
 * PlaylistManagerReceiver handles. Most controls first compare the local list with the service's
 * list through isSameAs to decide whether to command the service or only move the local selection.
 * Context menu groups lead to sound setting through permission dialogs, sharing, a track info
 * dialog and cache downloads.
 */
package com.mivorio.dev130378.app151528;

import android.support.v4.content.ContextCompat;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio13328 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean DEBUG = true;
   /**
    * One static ThemeHelper is shared by all instances; isParentReachable asks it whether the
    * "material" theme is in use.
    */
   private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();
   private LocalBroadcastManager localBroadcastManager;
   protected RecyclerView recyclerView;
   /**
    * The list the adapter shows. It can be a different object from the service's playlist; it is
    * replaced when the service holds the same list, and when the manager reports a loaded or
    * expanded playlist.
    */
   private Playlist playlist;
   protected LinearLayoutManager layoutManager;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Set in onCreate from Playlist.isExpandable or restored from the bundle; when true, onRestart
    * re-requests the playlist and onStop saves it.
    */
   private boolean playlistExpandable;
   /**
    * True while track info dialog 2 is meant to be shown; the dialog's OK and cancel handlers
    * clear it, and it survives recreation through the bundle, where it also forces a refresh with
    * max age 0 in onCreate.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * The trackInfo fields hold what dialog 2 displays: showTrackInfo fills them, onPrepareDialog
    * copies them into the views, and onSaveInstanceState and onCreate carry them across
    * recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The task fetching track info; cancelling progress dialog 3 cancels it, and showTrackInfo
    * drops it when a result arrives.
    */
   Cancelable currentTask;
   /**
    * The item whose info is being fetched; saved as "GettingTrackInfo" so that after recreation
    * onCreate asks for an immediate playlist refresh and dialog 3 can restart the fetch.
    */
   AudioItem pendingTrackInfoItem;
   private CacheListeners trackInfoTask;
   /**
    * -1 means not chosen yet; onCreate replaces it with ColorNames.getDefault, and the share
    * actions use its name as fallback text.
    */
   int accentColor = -1;
   /**
    * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) and which playlist
    * position wait across permission dialogs and the settings screen; -1 means nothing is pending,
    * and every outcome resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestIndex = -1;
   /**
    * Refreshed in each onStart from PodcastPreferences.getPlayerType.
    */
   private PlayerType sourceType = PlayerType.STREAM;

   // Stream URI whose 7.html status page was last found invalid
   volatile String lastBadHtml;

   private Toast toast = null;
   /**
    * Starting value only; applyToolbarTheme replaces it with the theme's text color or the toolbar
    * swatch.
    */
   private int textColor = -536870913;
   private int toolbarTextColor = -536870913;
   private int toolbarColor;
   /**
    * serviceBound is set once the connection arrives and serviceBinding when bindService is
    * called; onStart binds only when both are false, which keeps a pending bind from being
    * repeated, and onStop clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean retainedInstance;
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Phase of the time text blink, flipped on every tick of blinkRunnable.
    */
   private boolean blinkVisible = false;
   /**
    * Built with the activity on the main thread, so runnables posted here, such as the body of
    * showTrackInfo, run on the main thread whichever thread posts them.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none;
    * onServiceConnected or refreshAdapter, whichever first has both a service and a playlist,
    * plays it once and resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Binding to the player service is what first sets audioService; on connection this stores it,
    * syncs the controls, resumes the blink for a paused track of this list, aligns playlists and
    * runs any pending auto play.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      // Called when the connection with the service is established
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The reference read here can be null, which is why each step below checks audioService
         // first.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         syncPlaybackUi();
         if (audioService != null) {
            if (isCurrentPlaylistActive()) {
               if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlink();
               }
            }
         }
         // Three cases: a service without tracks is handed this list without auto play; a service
         // already holding the same list is kept and this activity adopts the service's object so
         // both share one index and state; a service playing some other list is left untouched.
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
               audioService.setPlaylist(playlist);
               // Every path in this activity that hands a playlist to the service also stores
               // playerType 3, matching the PLAYER_TYPE extra 3 sent with bind and play intents.
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(serviceList)) {
               playlist = serviceList;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }
            // An explicit track wins over the generic pending flag; both are cleared so auto play
            // happens only once. Unlike refreshAdapter, this path plays without checking whether
            // the service is already busy.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      // Called when the connection with the service disconnects unexpectedly
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last value until the next connection
         // replaces it.
         serviceBound = false;
      }
   };
   /**
    * When true, track 0 is played the next time onServiceConnected or refreshAdapter finds a
    * service and a playlist, unless autoPlayTrack names a track; onCreate resets it to false.
    */
   private boolean autoPlayPending;
   /**
    * On connection this selects the cache file "audio_cache.dat" first and then loads and merges
    * "Radio13328_cache.dat"; on disconnection it clears the bound flag and drops trackInfoTask.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      // Called when the connection with the cache service is established
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio13328_cache.dat");
      }

      // Called when the connection with the cache service disconnects unexpectedly
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         trackInfoTask = null;
      }
   };
   private boolean cacheBound;
   /**
    * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in the
    * bundle and compared with the no_track string to decide when to blank the title.
    */
   private String statusText;
   private SeekBar seekBar;
   private TextView currentTimeView;
   /**
    * Set by updateRefreshMenu when the refresh item does not exist yet, so onCreateOptionsMenu
    * expands it once the menu is built; hideRefreshIndicator clears it.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; true for expandable playlists.
    */
   private boolean needRefreshAction;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private TextView trackTitleView;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private Radio13328.CacheSyncTask cacheSyncTask;
   /**
    * Null until the menu is built, or when the refresh item was removed because no refresh action
    * is needed.
    */
   private MenuItem refreshMenuItem;

   /**
    * Each tick toggles the time text between visible and invisible, so the time flashes while the
    * track is paused; startBlink starts it on the Paused state and stopBlink stops it and leaves
    * the text visible.
    */
   private PeriodicRunner blinkRunnable = new PeriodicRunner(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Reads the service position and shows it on the seek bar and time text, then reposts itself
    * after 1000 ms only while the service is playing, so the loop ends by itself once playback
    * stops or pauses.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService == null) {
            return;
         }
         // The seek bar is looked up lazily because onStop drops the reference.
         if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
         }
         if (seekBar != null) {
            int pos = audioService.getPosition();
            // A position of -1 means none is known; the text then shows 0:00 while -1 is still
            // passed on to the seek bar.
            if (pos != -1) {
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            } else {
               seekBar.setProgress(pos);
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               // The loop is posted on whichever view it updates: the seek bar here, the time text
               // in the branch without a seek bar.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            int pos = audioService.getPosition();
            if (pos != -1) {
               setTimeText(TimeFormatter.format(pos));
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Builds the share text. The title is followed by the non-empty credits in parentheses, then by
    * the uri for web items. For example, title "Song", composer "A" and orchestras "O" give "Song
    * (A, O)". With no title, the uri alone is used. A non-empty result is wrapped in the
    * listening_to string.
    */
   private String buildTrackLabel(AudioItem item) {
      String trackLabel = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            trackLabel = item.title;
            // The flags test album, artist and year in that order, whatever their names say; the
            // first present value opens the parentheses and each later one adds ", " first. For
            // example title "Song", empty album, artist "B" and year "Y" give "Song (B, Y)".
            boolean hasComposer = item.album != null && item.album.length() > 0;
            boolean hasArrangers = item.artist != null && item.artist.length() > 0;
            boolean hasOrchestras = item.year != null && item.year.length() > 0;
            if (hasComposer || hasArrangers || hasOrchestras) {
               trackLabel += " (";
               if (hasComposer) {
                  trackLabel += item.album;
                  if (hasArrangers) {
                     trackLabel += ", " + item.artist;
                  }
                  if (hasOrchestras) {
                     trackLabel += ", " + item.year;
                  }
               } else {
                  if (hasArrangers) {
                     trackLabel += item.artist;
                     if (hasOrchestras) {
                        trackLabel += ", " + item.year;
                     }
                  } else {
                     if (hasOrchestras) {
                        trackLabel += item.year;
                     }
                  }
               }
               trackLabel += ")";
            }
            // For items that show their url, the url follows the title and credits after one
            // space.
            if (item.showsUrl()) {
               if (trackLabel.length() > 0)
                  trackLabel += " ";
               trackLabel += item.url;
            }
         } else {
            // Without a title the credits are ignored and only the url is used; a null or empty
            // url leaves the label empty.
            String uri = item.url;
            if (uri != null && uri.length() > 0)
               trackLabel = item.url;
         }
      }
      // An empty label stays empty instead of being wrapped, so both share paths can substitute
      // the accent color name.
      return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
   }

   /**
    * Stores the request before anything else because the rationale dialog and
    * onRequestPermissionsResult finish it later and read the pending fields; when the permission
    * is already granted it acts at once and clears them.
    */
   private void requestStoragePermission(int requestCode, int requestIndex) {
      pendingRequestCode = requestCode;
      pendingRequestIndex = requestIndex;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user; the permission is requested again
            // once the user has seen it.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int id) {
                  switch (id) {
                     case Dialog.BUTTON_POSITIVE :
                        // The permission result comes back through onRequestPermissionsResult,
                        // which uses pendingRequestIndex to find the track.
                        ActivityCompat.requestPermissions(Radio13328.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                     case Dialog.BUTTON_NEGATIVE :
                     // Negative and any other button id both drop the pending request, the same as
                     // cancelling the dialog.
                     default :
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestIndex = -1;
               }
            });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      } else {
         // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
         // nothing but still clears the pending fields.
         switch (requestCode) {
            case 1 :
               setAsSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2 :
               setAsSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3 :
               setAsSound(requestIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingRequestIndex = -1;
      }
   }

   /**
    * Asks the playlist manager to load "Radio13328_playlist.json", passing how old in milliseconds
    * a stored copy may be; onCreate passes 0 while track info is shown or fetched and 86400000 (24
    * hours) otherwise. PlaylistManagerReceiver handles the manager's answer.
    */
   private void refreshPlaylist(long maxage) {
      Intent managerIntent = new Intent("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.action.LOAD", null, this, Radio13328_PlaylistManager.class);
      managerIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13328_playlist.json");
      managerIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
      startService(managerIntent);
   }

   /**
    * Called with the track info result; metadata may be null or StreamMetadata.empty() when none
    * is available. The pending task and item are cleared at once, and the dialog work is posted to
    * handler, where progress dialog 3 is removed and dialog 2 shown.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      currentTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               String description = "";
               // Compared by reference with StreamMetadata.empty(), the value passed when no fetch
               // is made, so that value is treated like null.
               if (metadata != null && metadata != StreamMetadata.empty()) {
                  String lineEnd = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0) {
                     // With a song title the dialog title becomes the item title, a blank line and
                     // the song title; for example "Station", then an empty line, then "Artist -
                     // Song".
                     trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A nonzero status selects the online string; listener counts, peak, maximum and
                  // bitrate each follow on their own line.
                  description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + lineEnd + getString(R.string.metadata_bitrate, metadata.bitrate);
               } else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = description;
               // Artist, album and year are emptied so onPrepareDialog hides those sections for
               // radio items.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               // The label depends on isNewBadHtml: "Valid 7.html" when the url differs from
               // lastBadHtml, "Invalid 7.html" when it matches.
               Analytics.trackDiagnostic("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * Writes the mode to both the local and the service playlist, since they may be different
    * objects, then persists it as "PLAYLIST_MODE" in getPrefs; getPlaylistMode reads the local
    * value back first. A null or empty toast shows nothing, as the options menu path uses.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * The service's mode is changed through setRepeatMode and the local list's field directly; the
    * mode is persisted as "REPEAT_MODE" and a toast appears only for a non-empty text.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * OK and Cancel share one click listener, so listeners must switch on the button id; the cancel
    * listener covers back and touches outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only when playing and the service plays this list; otherwise play is shown, so
    * exactly one of the two is visible whenever both buttons exist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean realPlay = playing && isCurrentPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (realPlay) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (realPlay) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * False while no cache service is connected or for a null or empty name; otherwise the file at
    * the service's cache path must exist.
    */
   private boolean cacheFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * True for a url that differs from lastBadHtml, false for null or for a match; for example with
    * lastBadHtml null any non-null url is new. onPrepareDialog fetches stream info only for new
    * urls.
    */
   private boolean isNewBadHtml(String url) {
      if (url == null) {
         return false;
      }
      return !url.equals(lastBadHtml);
   }

   /**
    * From Android M on, changing system sounds needs write settings access granted in the system
    * settings screen; OK opens that screen for this package with request code 50, and
    * onActivityResult continues the pending request.
    */
   private void writeSettingsPermission(int requestCode, int index) {
      pendingRequestCode = requestCode;
      pendingRequestIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int id) {
            switch (id) {
               case Dialog.BUTTON_POSITIVE :
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + "com.mivorio.dev130378.app151528"));
                  startActivityForResult(intent, 50);
                  break;
               case Dialog.BUTTON_NEGATIVE :
               default :
                  pendingRequestCode = -1;
                  pendingRequestIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
         }
      });
   }

   // Makes the service use the given playlist, keeping the service's current track where the lists match
   private void syncServicePlaylist(Playlist newList) {
      if (audioService != null && newList != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            // When the service holds a list other than this activity's current one and it is not
            // the same list as newList, the method returns, leaving the service's list in place.
            if (!serviceList.equals(playlist)) {
               if (!serviceList.isSameAs(newList)) {
                  return;
               }
               // The service's index is trusted only if it points at the item the service is
               // playing; otherwise the current item is looked up in newList, first as an item and
               // then by url. For example index 2 holding another item and the current item at
               // position 4 of newList give index 4.
               int index = serviceList.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newList.indexOf(current);
                     if (index == -1) {
                        index = newList.indexOfUrl(current.url);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1 or outside the list leaves newList's own current index unchanged.
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied so the new list shows it, and then the
            // service gets newList whether or not it had a list before.
            newList.playerState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.playerType = 3;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // Request code 50 comes from writeSettingsPermission. Access is checked again instead of
      // reading resultCode; when granted, a pending sound request continues to the storage
      // permission step, otherwise it is dropped.
      if (requestCode == 50) {
         boolean allowed = false;
         if (canWriteSettings()) {
            allowed = true;
            if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
               requestStoragePermission(pendingRequestCode, pendingRequestIndex);
            }
         }
         if (!allowed) {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, resultData);
   }

   /**
    * Background pass that reconciles each playlist item's cache entry with the files on disk and
    * with the service's playback, returning true when any entry changed so onPostExecute refreshes
    * the rows. The radio field must be set before execute, since every read goes through it.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio13328 radio;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist list = radio.playlist;
         boolean rebootPending = false;
         if (list != null && radio.audioCacheService != null) {
            // Both network checks are read once for the whole pass.
            boolean networkConnected = NetworkState.isCacheAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (radio.audioService != null) {
               // isPlaying here means the service holds this list, not that audio is playing; when
               // it does not, serviceItem is an empty item that matches no track.
               boolean isPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
               AudioItem serviceItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
               int cacheItemCount = radio.playlist.size();
               // The loop checks isCancelled for every item, so the cancel in onStop ends it
               // early.
               for (int index = 0; index < cacheItemCount && !isCancelled(); index++) {
                  AudioItem audioItem = radio.playlist.getItem(index);
                  if (audioItem != null) {
                     String itemUri = audioItem.url;
                     boolean currentTrack = audioItem.isSameAs(serviceItem);
                     if (radio.audioCacheService.hasCacheEntry(itemUri)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
                        // An entry flagged as cached keeps its flag only when the cache check
                        // passes and its file exists; otherwise the flag is cleared.
                        if (cacheItem.cached) {
                           if (!(networkConnected && radio.cacheFileExists(cacheItem.fileName))) {
                              radio.audioCacheService.setItemFlag(itemUri, false);
                              rebootPending = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (networkConnected && radio.cacheFileExists(cacheItem.fileName)) {
                              radio.audioCacheService.setItemFlag(itemUri, true);
                           } else {
                              radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                           rebootPending = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream; a PLAYING or STREAMING entry
                        // that is not the service's current track of this list becomes STOPPED.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              radio.audioCacheService.download(audioItem.url);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !currentTrack)) {
                           radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                           rebootPending = true;
                        }
                     }
                     // The active track's entry follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; other states leave it unchanged.
                     if (isPlaying && currentTrack) {
                        if (radio.audioService.isPlaying()) {
                           if (radio.audioService.isStreaming()) {
                              radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                           } else {
                              radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                           }
                           rebootPending = true;
                        } else if (radio.audioService.isPaused()) {
                           radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                           rebootPending = true;
                        }
                     }
                  }
               }
            } else {
               // Without a player service only the cached flag and the DOWNLOADED state are
               // reconciled; the continue statements skip entries needing no change, so the result
               // is true only when something changed.
               int cacheItemCount = radio.playlist.size();
               for (int index = 0; index < cacheItemCount && !isCancelled(); index++) {
                  AudioItem audioItem = radio.playlist.getItem(index);
                  if (audioItem != null) {
                     String itemUri = audioItem.url;
                     if (radio.audioCacheService.hasCacheEntry(itemUri)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
                        if (cacheItem.cached) {
                           if (networkConnected && radio.cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           radio.audioCacheService.setItemFlag(itemUri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (networkConnected && radio.cacheFileExists(cacheItem.fileName)) {
                              radio.audioCacheService.setItemFlag(itemUri, true);
                           } else {
                              radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                        }
                        rebootPending = true;
                     }
                  }
               }
            }
         } else if (radio.playlist != null) {
            AudioCacheService cache = radio.audioCacheService;
         }
         Object resultObject = new Boolean(rebootPending);
         return resultObject;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean rebootPending = (Boolean) result;
         // A cancelled pass does not touch the list, even if it reported changes.
         if (!isCancelled() && rebootPending) {
            if (radio.recyclerView != null) {
               RecyclerView.Adapter baseAdapter = radio.recyclerView.getAdapter();
               if (baseAdapter != null) {
                  baseAdapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives the playlist manager's results. Loaded and expanded playlists replace the local list
    * and are passed on to the service; a failed load triggers an expansion, and an expansion error
    * ends the refresh indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the list is replaced: true when the service has no list or plays the
            // old one, in which case it is handed the new list below.
            final boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // The new list keeps the user's repeat mode (OFF when none is known) and the shuffle
            // mode read from the old list or the service.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode playlistMode = getPlaylistMode();
            // The manager publishes its result through a static current playlist rather than
            // through the broadcast.
            final Playlist serviceList = Radio13328_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null) {
               playlist = serviceList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               // A freshly loaded list is saved back; the expanded branch below skips this because
               // expandPlaylist already asked the manager to save after expanding.
               savePlaylist();
               if (updatePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               syncPlaybackUi();
               if (audioService != null && isCurrentPlaylistActive()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     startBlink();
                  }
               }
            }
         } else if ("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded, so expand the playlist again
            expandPlaylist();
         } else if ("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode playlistMode = getPlaylistMode();
            final Playlist serviceList = Radio13328_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null) {
               playlist = serviceList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               if (updatePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshIndicator();
         } else if ("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.ERROR".equals(action)) {
            PlaylistStatus status = null;
            String statusStr = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // Enum.valueOf throws for a name that matches no status; of the parsed statuses
               // only ERROR_EXPANDING changes the screen.
               status = PlaylistStatus.valueOf(statusStr);
               switch (status) {
                  case ERROR_SAVING :
                     break;
                  case ERROR_LOADING :
                     break;
                  case ERROR_EXPANDING :
                     hideRefreshIndicator();
                     break;
                  default :
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Mirrors player broadcasts in the controls; every broadcast is ignored while the service plays
    * a list other than this one.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isCurrentPlaylistActive()) {
            return;
         }
         if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
            intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws when the state extra is missing or names no state.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
            switch (state) {
               case Paused :
                  updatePlayPauseButtons(false);
                  startBlink();
                  break;
               // syncPlaybackUi restarts the progress loop, which ends by itself when playback
               // stops.
               case Playing :
                  syncPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
               // A preparing track already shows the pause button, its title from the service, and
               // zero progress.
               case Preparing :
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Stopped :
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlink();
                  // A title showing some text other than no_track is blanked, while the no_track
                  // text stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default :
                  // Do nothing
                  break;
            }
            // The rows are refreshed after every state change so their indicators follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra counts as 0.
               int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            } else {
               int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string; while the service is stopped and the
            // title shows something else, a new text is replaced by an empty one. For example,
            // stopped with title "Station A" and a new text "Station B" gives an empty title.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
            // The error message takes the title's place; a missing message leaves the title as it
            // was.
            final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row no longer bound to an item, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio13328");
   }

   /**
    * Each added item uses the playlist position as its id and the action as its group, and
    * onContextItemSelected reads both back. The track info entry needs a non-null item, and the
    * ringtone entry also needs telephony.
    */
   @Override
   public final void onItemContextMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position))
         return;
      AudioItem currentItem = playlist.getItem(position);
      if (currentItem != null) {
         menu.setHeaderTitle(currentItem.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony())
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled)
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled)
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
         menu.add(4, position, 0, R.string.audio_context_menu_share);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio13328_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // The parent screen is reachable only under the "material" theme.
      return helper.hasTheme(this, "material");
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      Intent managerIntent;
      switch (view.getId()) {
         // Play hands this list to the service and starts it at the list's current index, or at 0
         // without a list.
         case R.id.play :
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               managerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
               startService(managerIntent);
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio13328");
            }
            break;
         case R.id.pause :
            if (audioService != null) {
               managerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(managerIntent);
            }
            break;
         case R.id.stop :
            if (audioService != null) {
               managerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(managerIntent);
            }
            break;
         case R.id.prev :
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the local selection moves and the rows are refreshed.
            if (isCurrentPlaylistActive()) {
               managerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(managerIntent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Radio13328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.next :
            if (isCurrentPlaylistActive()) {
               managerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(managerIntent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Radio13328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
         // off.
         case R.id.indicator_shuffle :
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat :
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
            // from OFF when the list or its mode is missing.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF :
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK :
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS :
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default :
                  break;
            }
            break;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the playlist position set in onItemContextMenu; -1 marks items from
      // elsewhere, which go to the superclass.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      Intent managerIntent;
      int groupId = item.getGroupId();
      switch (groupId) {
         // Groups 1 to 3 set sounds: when write settings access already exists the storage
         // permission step follows at once, otherwise the settings dialog comes first.
         case 1 :
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(1, position);
               } else {
                  writeSettingsPermission(1, position);
               }
            }
            break;
         case 2 :
            if (notificationSoundEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(2, position);
               } else {
                  writeSettingsPermission(2, position);
               }
            }
            break;
         case 3 :
            if (alarmSoundEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(3, position);
               } else {
                  writeSettingsPermission(3, position);
               }
            }
            break;
         case 4 :
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem currentItem = playlist.getItem(position);
                  if (currentItem != null) {
                     String trackLabel = buildTrackLabel(currentItem);
                     if (trackLabel.length() == 0) {
                        // Without a usable label the share text names the accent color instead.
                        trackLabel = getString(R.string.listening_to, ColorNames.getName(Radio13328.this, accentColor));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                  } else {
                     Toast.makeText(Radio13328.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Radio13328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6 :
            if (playlist != null) {
               AudioItem infoItem = playlist.getItem(position);
               if (infoItem != null) {
                  infoItem.type.isLiveStream();
                  // The item is parked so that preparing dialog 3 can start the fetch for it.
                  pendingTrackInfoItem = infoItem;
                  showDialog(3);
               }
            }
            break;
         case 11 :
            // Download the track, then play it
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(position);
               if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next. The play
                  // intent carries the track index, player type, playlist id, the manager's action
                  // prefix and the title, plus a PendingIntent for the manager to load the saved
                  // playlist.
                  int requestCode = RequestCodes.next();
                  Playlist list = playlist;
                  String title = currentItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                  if (list != null) {
                     playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", list.id);
                  }
                  playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio13328_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio13328_PlaylistManager.createLoadIntent(this, "Radio13328_playlist.json");
                  playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  // Without a PendingIntent nothing is downloaded; the toast explains it and the
                  // item still counts as handled.
                  if (autoPlayIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // A connected cache service is called directly; otherwise the cache service is
                  // started with a DOWNLOAD intent carrying the url, the auto play flag and the
                  // play intent.
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(currentItem.url, false, true, autoPlayIntent);
                  } else {
                     managerIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", currentItem.url);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent);
                     startService(managerIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio13328");
               }
            }
            break;
         case 12 :
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(position);
               if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(currentItem.url);
                  } else {
                     managerIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", currentItem.url);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                     startService(managerIntent);
                  }
               }
            }
            break;
         case 13 :
            if (playlist != null && audioCacheService != null) {
               AudioItem currentItem = playlist.getItem(position);
               if (currentItem != null) {
                  audioCacheService.cancelDownload(currentItem.url);
               }
            }
            break;
         case 14 :
         case 15 :
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio13328");
            break;
         case 16 :
            // Pause and stop act only when this list is the service's and the chosen row is its
            // current track.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               managerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(managerIntent);
            }
            break;
         case 17 :
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               managerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(managerIntent);
            }
            break;
         case 18 :
            if (audioService != null && playlist != null) {
               boolean changed = false;
               // For the current track the service position is reset and the cached progress set
               // to 0; for other rows only the cached progress is reset, which needs a connected
               // cache service. The rows are refreshed only after a change.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.resetPosition();
                  if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri(position), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(position), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19 :
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(position);
               if (currentItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(currentItem.url);
                  } else {
                     managerIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", currentItem.url);
                     startService(managerIntent);
                  }
               }
            }
            break;
         default :
            return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio13328_activity_title);

      ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicStub != null) {
         musicStub.setLayoutResource(R.layout.radio_controls);
         musicStub.setInflatedId(View.NO_ID);
         // When the stub cannot inflate the control layout it is hidden.
         if (musicStub.inflate() == null) {
            musicStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
         accentColor = ColorNames.getDefault(this);
      }
      boolean unloading = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            // A track info fetch was in progress, so the playlist refresh below uses max age 0.
            unloading = true; // Getting Track Info
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
         pendingRequestIndex = savedInstanceState.getInt("PendingRequestIndex", -1);
      }
      Intent intent = getIntent();
      // Auto play is read only on a fresh start, so recreation does not replay the track.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // While the manager is idle, an expandable playlist is requested from it and a fixed one is
      // built here from the resource arrays and shown. While it is busy, its broadcast delivers
      // the list later; a fresh start recomputes both flags, and a running expansion shows the
      // refresh indicator.
      if (!Radio13328_PlaylistManager.isSavingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(Radio13328.this, R.array.Radio13328_track_types, R.array.Radio13328_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            long refreshIntervalMillisecs = (showingTrackInfo || unloading) ? 0L : 86400000L;
            refreshPlaylist(refreshIntervalMillisecs);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.folder = "Radio13328/radio_playlist_151528_130378_13328";
            builder = builder.withResources(this, R.array.Radio13328_track_files, R.array.Radio13328_track_titles, R.array.Radio13328_track_descriptions,
                  R.array.Radio13328_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.id = getClass().getName();
            playlist = builder.build();
            refreshAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = needRefreshAction = Playlist.isExpandable(Radio13328.this, R.array.Radio13328_track_types, R.array.Radio13328_track_files);
         }
         if (Radio13328_PlaylistManager.isExpanding(this)) {
            updateRefreshMenu();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }
      applyToolbarTheme(-1);
   }

   private boolean canWriteSettings() {
      // Before Android M no separate grant is needed, so access counts as allowed.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private boolean hasTelephony() {
      boolean has = false;
      // Without a TelephonyManager the device is treated as a phone; otherwise a phone type other
      // than NONE is required.
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         has = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      } else {
         has = true;
      }
      return has;
   }

   private void applyToolbarTheme(int toolbarSwatch) {
      // -1 means no swatch, so the text color comes from the toolbar theme and stays unchanged
      // when there is none. toolbarTextColor is then derived from the theme's active color. Only
      // textColor tints the play, pause and stop icons and colors the title and time texts.
      if (toolbarSwatch != -1) {
         textColor = toolbarSwatch;
      } else {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            Context toolbarMaterial = ThemeUtils.createThemedContext(this, toolbarTheme);
            textColor = ThemeUtils.getTextColor(toolbarMaterial);
         }
      }
      toolbarTextColor = textColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         Context toolbarMaterial = ThemeUtils.createThemedContext(this, toolbarTheme);
         toolbarTextColor = ThemeUtils.getActiveColor(toolbarMaterial, textColor);
      }
      ImageView image = (ImageView) findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView) findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(textColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(textColor);
      }
      image = (ImageView) findViewById(R.id.stop);
      if (image != null) {
         image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatch) {
      // -1 means no toolbar color; otherwise the bottom control bar takes it as background.
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
         if (bottomToolbar != null) {
            bottomToolbar.setBackgroundColor(this.toolbarColor);
         }
      }
      applyToolbarTheme(toolbarSwatch);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         // The track info view is inflated once and kept in trackInfoView so onPrepareDialog can
         // fill it each time; OK and cancel both clear showingTrackInfo.
         case 2 :
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
         case 3 :
            ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling cancels the running fetch and removes the dialog, so the next showDialog(3)
         // builds and prepares it again; with no task running nothing else happens.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if (currentTask != null) {
                  currentTask.cancel(true);
                  currentTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
               }
            }
         });
         return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is always shown as an action; when sharing is disabled it is removed.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when a refresh action is needed; if an expansion began
      // before the menu existed, its progress is shown now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            updateRefreshMenu();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Intent managerIntent;
      switch (item.getItemId()) {
         case R.id.goto_current_track :
            Toast.makeText(Radio13328.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
         case R.id.refresh :
            // The scroll position is saved before the playlist is rebuilt by the expansion.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio13328");
            Analytics.trackDiagnostic("Radio", "Refresh", null);
            handled = true;
            break;
         // The shuffle items leave handled false, so the superclass also sees them.
         case R.id.shuffle_mode_on :
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off :
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off :
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single :
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all :
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.stop :
            if (audioService != null) {
               managerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(managerIntent);
            }
         handled = true;
         break;
         case R.id.share :
            String trackLabel = "";
         // With a track in the service the text is its now playing text, unless that is the
         // no_track string, followed by the url when the item shows one; otherwise the local
         // current item is labeled by buildTrackLabel.
         if (audioService != null && audioService.hasTrack()) {
            String title1 = audioService.getNowPlayingText();
            if (title1 != null && title1.length() > 0 && !title1.equals(getString(R.string.no_track))) {
               trackLabel = getString(R.string.listening_to, title1);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.showsUrl()) {
               if (trackLabel.length() > 0) {
                  trackLabel += " ";
               }
               trackLabel += currentItem.url;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            trackLabel = buildTrackLabel(currentItem);
         }
         if (trackLabel.length() == 0) {
            trackLabel = getString(R.string.listening_to, ColorNames.getName(Radio13328.this, accentColor));
         }
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
         startActivity(intent);
         handled = true;
         break;
      }
      // Unhandled items go to the superclass, which decides the result.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      } else {
         return true;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistState();
      // Cleared here and set again by onRetainCustomNonConfigurationInstance.
      retainedInstance = false;
   }

   private void savePlaylistState() {
      if (layoutManager == null) {
         return;
      }
      // The first fully visible row, or 0 when there is none, is stored as "listIndex" and
      // restored by refreshAdapter; the player state and current track are stored too when a
      // playlist exists.
      int selectedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (selectedPosition == -1)
         selectedPosition = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt("listIndex", selectedPosition);
            if (playlist != null) {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2 :
            // Each of the five sections hides its heading, divider and text when its value is
            // empty; the title falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }
               {
                  View heading = trackInfoView.findViewById(R.id.artist_heading);
                  View divider = trackInfoView.findViewById(R.id.artist_line);
                  textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                     }
                     if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.GONE);
                     }
                     if (textView != null) {
                        textView.setVisibility(View.GONE);
                     }
                  }
               }
               {
                  View heading = trackInfoView.findViewById(R.id.album_heading);
                  View divider = trackInfoView.findViewById(R.id.album_line);
                  textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                     }
                     if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.GONE);
                     }
                     if (textView != null) {
                        textView.setVisibility(View.GONE);
                     }
                  }
               }
               {
                  View heading = trackInfoView.findViewById(R.id.year_heading);
                  View divider = trackInfoView.findViewById(R.id.year_line);
                  textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                     }
                     if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.GONE);
                     }
                     if (textView != null) {
                        textView.setVisibility(View.GONE);
                     }
                  }
               }
               {
                  View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View divider = trackInfoView.findViewById(R.id.shoutcast_line);
                  textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                     }
                     if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.GONE);
                     }
                     if (textView != null) {
                        textView.setVisibility(View.GONE);
                     }
                  }
               }
               {
                  View heading = trackInfoView.findViewById(R.id.description_heading);
                  View divider = trackInfoView.findViewById(R.id.description_line);
                  textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                     }
                     if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                           // Scrolling is posted so that it runs after the text is laid out;
                           // trackInfoScrollY comes from onSaveInstanceState or is 0 for a new
                           // dialog.
                           scrollView.post(new Runnable() {
                              @Override
                              public final void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (divider != null) {
                        divider.setVisibility(View.GONE);
                     }
                     if (textView != null) {
                        textView.setVisibility(View.GONE);
                     }
                  }
               }
            }
         break;
         case 3 :
            final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            // Live streams fetch stream info only for a url that differs from lastBadHtml; a
            // matching url shows the dialog at once with empty metadata. The break skips the file
            // metadata path.
            if (item.type.isLiveStream()) {
               if (isNewBadHtml(item.url)) {
                  pendingTrackInfoItem = item;
                  StreamInfoTask task = new StreamInfoTask(new Radio13328_StreamInfoListener(this, item));
                  currentTask = task;
                  task.execute(item.url);
               } else {
                  showTrackInfo(item, StreamMetadata.empty());
               }
               break;
            }
            pendingTrackInfoItem = item;
            final Radio13328_MetadataTrackInfoListener listener = new Radio13328_MetadataTrackInfoListener(this, item);
            if (item.isAsset()) {
               MetadataLoader task = new MetadataLoader(listener);
               currentTask = task;
               try {
                  final String uri = item.url;
                  // Asset paths are joined with the playlist folder; for example folder
                  // "Radio13328/radio_playlist_151528_130378_13328" and url "a.mp3" give
                  // "Radio13328/radio_playlist_151528_130378_13328/a.mp3". A missing playlist uses
                  // that same folder.
                  String assetsRel = playlist != null ? playlist.folder : "Radio13328/radio_playlist_151528_130378_13328";
                  String assetPath = uri;
                  if (assetsRel != null && !"".equals(assetsRel)) {
                     assetPath = assetsRel + "/" + assetPath;
                  }
                  task.execute(getAssets().openFd(assetPath));
               } catch (IOException e) {
                  e.printStackTrace();
                  currentTask = null;
                  pendingTrackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           showTrackInfo(item, null);
                        }
                     });
                  }
               }
            } else {
               RemoteInfoTask task = new RemoteInfoTask(listener);
               currentTask = task;
               task.execute(item.url);
            }
         } else {
            // No item is pending, so the progress dialog is removed instead of waiting for a
            // result.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(3);
                  }
               });
            }
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
         }
         break;
         default :
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 come from requestStoragePermission, and the track comes from
      // pendingRequestIndex stored there.
      switch (requestCode) {
         case 1 :
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2 :
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3 :
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default : {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // The pending request is cleared whatever the outcome, including for codes the superclass
      // handled.
      pendingRequestCode = -1;
      pendingRequestIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For expandable playlists the manager's stored status decides: EXPANDED expands again,
      // SAVED reloads with a 86400000 ms (24 hour) max age, and any other status does nothing.
      if (playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus playlistStatus = Radio13328_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            refreshPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // The flag stays true until the next onPause.
      retainedInstance = true;
      Object retainable = super.onRetainCustomNonConfigurationInstance();
      return retainable;
   }

   @Override
   public void onSaveInstanceState(Bundle outData) {
      super.onSaveInstanceState(outData);
      if (pendingTrackInfoItem != null) {
         outData.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outData.putString("LastBad7Html", lastBadHtml);
      outData.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read only while dialog 2 is shown; otherwise the last stored value
      // is written with the other track info fields.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewParent != null) {
               trackInfoScrollY = scrollViewParent.getScrollY();
               outData.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outData.putString("TrackInfoTitle", trackInfoTitle);
      outData.putString("TrackInfoAlbum", trackInfoAlbum);
      outData.putString("TrackInfoArtist", trackInfoArtist);
      outData.putString("TrackInfoYear", trackInfoYear);
      outData.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outData.putString("TrackInfoDescription", trackInfoDescription);
      outData.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outData.putBoolean("NeedRefreshAction", needRefreshAction);
      outData.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outData.putInt("PendingRequestCode", pendingRequestCode);
      outData.putInt("PendingRequestIndex", pendingRequestIndex);
      outData.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      sourceType = PodcastPreferences.getPlayerType(this);

      // Binds with the START action and player type 3; serviceBinding stops a second bind while
      // the first is pending.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when missing; onStop unregisters and nulls
      // it, so a start without a stop cannot register twice.
      if (audioReceiver == null) {
         //use a filter to match the intents that this instance of the broadcast BroadcastReceiver can handle
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }
      if (ringtoneReceiver == null) {
         //use a filter to match the intents that this instance of the broadcast BroadcastReceiver can handle
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      if (playlistReceiver == null) {
         //use a filter to match the intents that this instance of the broadcast BroadcastReceiver can handle
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }
      // Until the service connects this uses whatever audioService holds; onServiceConnected syncs
      // again.
      syncPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved only when the manager is neither saving nor expanding.
      if (playlistExpandable) {
         boolean pendingExpansionSave = Radio13328_PlaylistManager.isSavingOrExpanding(this);
         if (!pendingExpansionSave) {
            savePlaylist();
         }
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbinds when connected or connecting, and resets both flags so onStart binds again.
      if (serviceBound || serviceBinding) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Views are dropped so the next use looks them up again.
      trackTitleView = null;
      seekBar = null;
      hideRefreshIndicator();
      // onServiceConnected starts the blinker again after the next bind if still paused, and
      // syncPlaybackUi the progress updates if playing.
      stopBlink();
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressUpdater);
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   private SharedPreferences getPrefs() {
      // One shared file holds the shuffle and repeat modes.
      return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
   }

   private void expandPlaylist() {
      // The manager's current playlist is seeded with a list holding only the folder, modes and
      // id; the resource array ids and file name travel as extras, and SAVE_AFTER_EXPANDING makes
      // the manager save the result. The refresh indicator is shown until PLAYLIST_EXPANDED or an
      // expansion error arrives.
      Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13328_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.folder = "Radio13328/radio_playlist_151528_130378_13328";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = getClass().getName();
      Radio13328_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13328_track_files);
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13328_track_titles);
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13328_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13328_track_types);
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13328_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenu();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      // The adapter is created once and later only given the new list; the list then scrolls to
      // the saved "listIndex".
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13328));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
      if (playlist != null && audioService != null) {
         // Auto play runs only when the service is stopped, or paused on another list, so a
         // playing or paused track of this list is not restarted; the request is consumed in any
         // case.
         if (autoPlayTrack >= 0) {
            Playlist serviceList = audioService.getPlaylist();
            boolean playlistIsCurrent = playlist.isSameAs(serviceList);
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            Playlist serviceList = audioService.getPlaylist();
            boolean playlistIsCurrent = playlist.isSameAs(serviceList);
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      if (mode == null) {
         // The local list's mode wins, then the service's, then SEQUENTIAL.
         mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private boolean isCurrentPlaylistActive() {
      // True only with a service and a playlist whose lists match through isSameAs, whether or not
      // audio is playing.
      boolean isPlaying = false;
      if (audioService != null && playlist != null) {
         Playlist serviceList = audioService.getPlaylist();
         isPlaying = playlist.isSameAs(serviceList);
      }
      return isPlaying;
   }

   private void startBlink() {
      if (blinkRunnable != null) {
         blinkRunnable.start();
      }
   }

   private void stopBlink() {
      // Without a time view nothing is stopped; otherwise the text is left visible after the blink
      // stops.
      if (blinkRunnable != null && currentTimeView != null) {
         blinkRunnable.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      // Resets the seek bar and the time text to zero.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   private void playTrack(final int displayedIndex) {
      if (playlist != null) {
         // The local index is set before the item is looked up, so the list points at the chosen
         // row even when no item comes back, in which case nothing is started.
         playlist.setCurrentIndex(displayedIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(displayedIndex) : null;
      if (item == null) {
         return;
      }
      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent managerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         managerIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", displayedIndex);
         startService(managerIntent);
         // syncPlaybackUi sets the title only while trackTitleView is null, so clearing it makes
         // the title follow the new track.
         trackTitleView = null;
         // Without a connection the play intent is also used to bind; otherwise the controls are
         // synced at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(managerIntent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            syncPlaybackUi();
         }
      }
   }

   private void setTrackTitle(String title) {
      // statusText is recorded even when no title view is found, so it can be saved and restored.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setTimeText(String timeFormatted) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeFormatted);
      }
   }

   private String getSoundTypeName(int type) {
      String typeName;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE :
            typeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION :
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM :
            typeName = getString(R.string.alarm_sound);
            break;
         default :
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return typeName;
   }

   private void setAsSound(final int selectedIndex, final int ringtoneType) {
      // Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
      // and telephony for ringtones; each failure shows a toast, and only success starts
      // SetRingtoneService with the item, folder and type.
      String sdState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
         Toast.makeText(Radio13328.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      } else {
         if (playlist == null) {
            Toast.makeText(Radio13328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
            if (item != null) {
               boolean areReceiving = item.type.isLiveStream();
               if (areReceiving) {
                  Toast.makeText(Radio13328.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                  boolean mustProhibit = !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE;
                  if (mustProhibit) {
                     Toast.makeText(Radio13328.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent managerIntent = new Intent(Radio13328.this, SetRingtoneService.class);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     managerIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(managerIntent);
                  }
               }
            } else {
               Toast.makeText(Radio13328.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   private static String getEventName() {
      // Returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private void hideRefreshIndicator() {
      // Collapses the refresh item's action view and drops any request to show it later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   private void updateRefreshMenu() {
      // Expands the refresh item's action view, or, before the menu exists, sets progressWhenReady
      // so onCreateOptionsMenu expands it.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      } else {
         progressWhenReady = true;
      }
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         // One Toast is reused, so a new message replaces the shown one.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void syncPlaybackUi() {
      // Acts only when the service plays this list: the title is taken from the service when not
      // yet set, the time from its position, and the progress loop is restarted while playing;
      // removing before posting keeps a single loop running.
      if (audioService != null) {
         if (isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying() && currentTimeView != null) {
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            } else {
               setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13328.PlaylistManager.action.SAVE", null, this, Radio13328_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13328_playlist.json");
      // The list is published through the manager's static current playlist before the SAVE intent
      // starts, since the intent carries only the file name.
      Radio13328_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
}
