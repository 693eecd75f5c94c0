/*
 * Shows this screen's radio playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService by handing it the playlist and sending it action
 * intents. The playlist is either built straight from string-array resources in onCreate or, when
 * expandable, loaded, expanded and saved by the Radio13329_PlaylistManager service, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist field. onStart
 * binds the player and registers the receivers, onServiceConnected reconciles the activity's
 * playlist with the service's and runs any pending auto-play, and onStop saves, unbinds and
 * unregisters, so these steps stay paired. A per-track context menu sets a ringtone-type sound
 * after storage and write-settings permission steps, shares a description, or opens a track-info
 * dialog filled by background metadata tasks, and CacheSyncTask lines up download-cache states
 * with the files and the player.
 */
package com.mivorio.dev130378.app151528;

import android.support.v4.content.ContextCompat;
import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Displays a list of audio items, routes the selection to an audio service.
 */
public class Radio13329
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

  /**
   * Context-menu group ids. onItemContextMenu adds each entry under one of these groups with the
   * track's playlist position as the item id, and onContextItemSelected dispatches on the group
   * and reads the position back from getItemId. The values in the switch must stay distinct, and
   * TRACK_INFO is tested before the switch.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_CACHE_STREAM = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_REWIND = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

  /**
   * Request codes that double as the pendingRequestCode value. The first three map to
   * RingtoneManager types in setAudioTypeWithPermission and onRequestPermissionsResult, while
   * REQUEST_WRITE_SETTINGS returns through onActivityResult after the system write-settings
   * screen.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism. Preparing
   * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and DIALOG_TRACK_INFO then displays the
   * fields that setTrackInfo filled in.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Static, so one helper serves every instance; isParentReachable asks it whether this activity
   * has the "material" theme.
   */
  private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

  /**
   * Resource id handed to ColorNames.getName for the share-text fallback; -1 means unset, and
   * onCreate then fills it from ColorNames.getDefault.
   */
  int appNameResId = -1;

  // State that we must manually persist to and restore from instance state
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null while the progress dialog is up and is saved
   * as "GettingTrackInfo", so a recreated activity counts the fetch as still showing.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata fetch. It is cancelled when the progress dialog is cancelled or in onDestroy,
   * and showTrackInfo clears it once a result arrives.
   */
  Cancelable trackInfoTask;
  /**
   * isNewTrackInfo compares a live stream's url with this value; on a match the stream fetch is
   * skipped and empty metadata is shown. volatile makes a write from any thread visible to the UI
   * thread, and the value survives recreation under "LastBad7Html".
   */
  volatile String lastBadHtml;

  private int controlsColor;
  private String statusText;

  /**
   * Remember which sound type and track position a permission dialog or the settings screen is
   * working on; -1 means nothing is pending. Both are saved in instance state so the request
   * survives recreation while the system UI is in front.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;

  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Reused by showToast, so consecutive messages update one Toast rather than creating a new one
   * per call.
   */
  private Toast toast = null;
  /**
   * Tint for the control icons and the title and time text; applyThemeColor overwrites it and
   * derives toolbarIconColor from it.
   */
  private int themeColor = 0xDFFFFFFF;
  private int toolbarIconColor = 0xDFFFFFFF;

  private View trackInfoView;

  /**
   * Looked up lazily with findViewById and cached. onStop nulls seekBar and trackTitleView so they
   * are found again after a restart.
   */
  private SeekBar seekBar;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set from the binder in onServiceConnected; it can still be null after binding, so callers
   * check it before use.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true once connected; serviceBinding is true from the bindService call until
   * onStop. Together they keep onStart and playTrack from binding a second time.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Set when cacheConnection connects. While it is null, the cache actions below fall back to
   * sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private Cancelable cacheTask;
  private CacheSyncTask cacheSyncTask;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Gate both the context-menu entries added in onItemContextMenu and their handling in
   * onContextItemSelected; ringtone, notification and alarm start disabled while share is enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;

  /**
   * Visibility the blinker applies on its next tick; it flips on every run.
   */
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  private int displayRotation = -1;
  /**
   * autoPlayTrack holds the "AutoPlayTrack" extra of a fresh launch, with -1 meaning none, and
   * autoPlayPending asks for track 0. Whichever of onServiceConnected or refreshTrackList first
   * sees both a playlist and a service consumes them and resets them.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  /**
   * True when the playlist comes from the playlist manager rather than straight from resources; it
   * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;

  /**
   * refreshItem is the refresh action, or null before the menu exists or when refresh was removed.
   * refreshSpinning records that the spinner should show once the item exists, and needRefresh
   * decides whether the refresh item stays in the menu at all.
   */
  private MenuItem refreshItem;
  private boolean refreshSpinning;
  private boolean needRefresh;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service object; get() may yield null, which is why
      // audioService is checked below.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Refresh first so the title and time reflect playback already in progress before the
      // playlists are reconciled.
      refreshPlaybackUi();

      // The blinker was stopped in onStop, so it is restarted here when the service is paused on
      // this playlist.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Reconcile the two playlists. If the service holds a non-empty list that isSameAs ours, its
      // object is adopted; if the service holds nothing or an empty list, ours is handed over. A
      // different non-empty list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0) {

          if (playlist.isSameAs(audioPlaylist)) {
            // Adopting the service's object means index changes the service makes are seen here
            // and in the adapter without copying.
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track wins over the pending track-0 request, and both are cleared after use
        // so a later reconnect does not start playback again.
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

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference and the null checks elsewhere
      // still pass.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // The shared cache is selected first, and then loadAndMerge is called with this screen's own
      // cache file name.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio13329_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping cacheTask with the connection means no cache operation is tracked after a
      // disconnect.
      cacheTask = null;
    }
  };

  // Toggles the current time text on and off while playback is paused
  private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time text from the service position and re-posts itself every 1000 ms
   * only while the service reports it is playing, so the loop ends by itself on pause or stop. A
   * position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }

        // Without a seek bar in the layout only the time text is updated, and the repeat is posted
        // on the time view instead.
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" from the non-empty parts, then appends the URL when
   * showsUrl() is true. For example, title "Song", no album, artist "Band" and year "1999" give
   * "Song (Band, 1999)". Without a title, only the URL is used. A non-empty result is wrapped in
   * R.string.listening_to.
   */
  private String describeItem(AudioItem item) {
    String result = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {

        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;

        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasArtist = (artist != null && artist.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        if (item.showsUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.url;
        }

        result = title;
      } else {
        String path = item.url;
        if (path != null && path.length() > 0) {
          result = item.url;
        }
      }
    }

    return result.length() > 0 ? getString(R.string.listening_to, result) : "";
  }

  /**
   * If WRITE_EXTERNAL_STORAGE is already granted the sound is set at once and the pending values
   * cleared. Otherwise a rationale dialog or a direct permission request is shown and the method
   * returns with the pending values still set, so onRequestPermissionsResult can use
   * pendingRingtoneType when the answer arrives.
   */
  private void setAudioTypeWithPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        // The positive button requests with pendingRequestCode, which equals requestCode here, so
        // the answer reaches the matching case in onRequestPermissionsResult; the negative button
        // and a cancel both forget the pending request.
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio13329.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });

        return;
      }

      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

      return;
    }

    // Reached only with the permission granted; codes other than the three sound requests are
    // ignored.
    switch (requestCode) {
      case REQUEST_RINGTONE:
        setAudioAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        setAudioAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        setAudioAsType(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAge unchanged as the
   * MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast handled by PlaylistManagerReceiver.
   */
  private void requestPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.action.LOAD", null,
        this, Radio13329_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13329_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Clears the fetch state at once, then posts the dialog work to the handler, which was created
   * on the main thread, so callers on any thread end up updating the UI there.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog rather than dismiss, so the progress dialog is rebuilt by onCreateDialog
          // and prepared again on its next showDialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          setTrackInfo(item, metadata);
          // A new result always starts at the top of the scroll view; onPrepareDialog applies this
          // value.
          trackInfoScrollY = 0;

          // Show the dialog
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The label records whether the item's url differs from lastBadHtml; a null url counts
          // as invalid.
          Analytics.trackDiagnostic("Radio", "Show Track Info",
              isNewTrackInfo(item.url) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Both a null metadata and the StreamMetadata.empty() instance, compared by identity, yield just
   * the item title with no station block. With metadata, a non-empty song title is added below two
   * line separators, for example "Station" and "Tune" give "Station", a blank line, then "Tune".
   * Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcast;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");

      trackInfoTitle = metadata.getSongTitle().length() > 0 ?
          item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
          item.title;

      shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + lineSeparator
          + getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners)
          + lineSeparator
          + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
          + lineSeparator
          + getString(R.string.metadata_max_listeners, metadata.maxListeners)
          + lineSeparator
          + getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and outside touches.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The argument says whether playback is active; the pause button shows only when that holds and
   * the service plays this playlist, and the play button shows otherwise. For example, with
   * another playlist playing, play stays visible and pause hidden.
   */
  private void updateControlButtons(boolean changed) {
    boolean playing = changed && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
   * non-null url passes.
   */
  private boolean isNewTrackInfo(String s) {
    return (s != null && !s.equals(lastBadHtml));
  }

  /**
   * Stores the pending request, then on confirmation opens the system write-settings screen for
   * this package. The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS, which
   * re-enters setAudioTypeWithPermission with the stored values; declining forgets them.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = itemIndex;

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * Hands this activity's playlist to the service, first copying over the service's current track
   * and player state when the service holds a different object for the same list. If the service
   * plays a list that is not isSameAs ours, it returns early and leaves the service untouched.
   */
  private void syncPlayer() {
    Playlist current = playlist;
    if (audioService != null && current != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {

        if (!audioPlaylist.equals(playlist)) {
          if (!audioPlaylist.isSameAs(current)) {
            return;
          }
          // The service list's index is trusted only if it points at the item the service is
          // actually playing. Otherwise that item is looked up in our list by item, then by url;
          // for example, a playing url found at index 4 makes 4 the current index.
          int currentIndex = audioPlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            final AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = current.indexOf(audioItem);
              if (currentIndex == -1) {
                currentIndex = current.indexOfUrl(audioItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          // A lookup that fails (-1) leaves our current index as it was.
          if (current.isValidIndex(currentIndex)) {
            current.setCurrentIndex(currentIndex);
          }
        }
        // The state is copied even when both references are the same object.
        current.playerState = audioService.getState();
      }

      audioService.setPlaylist(current);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means derive it from the toolbar theme's text color; when no toolbar theme is
   * set, the previous themeColor is kept. toolbarIconColor starts as that color and is replaced by
   * the theme's active color when a toolbar theme exists, and the controls and texts are then
   * tinted with themeColor.
   */
  private void applyThemeColor(int themeColor) {
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));

        this.themeColor = themeColor;
      }
    } else {
      this.themeColor = themeColor;
    }

    toolbarIconColor = this.themeColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarIconColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.themeColor);
    }

    final ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }
    final ImageView stopImage = (ImageView) findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
   * for ringtones, a phone radio; each failure shows a long toast and stops. On success
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   * getAudioTypeName throws for any type other than the three it knows.
   */
  private void setAudioAsType(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getAudioTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the current index on this playlist, then proceeds only if the adapter yields an item at
   * that position and a service object exists. The play intent carries the index in TRACK_INDEX.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);

      startService(intent);

      // Nulling the cached title view makes refreshPlaybackUi read the new now-playing text, since
      // it sets the title only when this view is null.
      trackTitleView = null;
      // audioService can stay set after a disconnect, so the service is bound again here when not
      // bound, and onServiceConnected then refreshes the UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Kept in statusText so it is saved in instance state and compared against the "no track" text
   * by the broadcast handlers.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private String getAudioTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Builds an empty playlist shell with the folder, source, current playback order, repeat OFF and
   * this class name as id, stores it in the manager, and starts an EXPAND request that names the
   * four resource arrays and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio13329_PlaylistManager.class);

    Playlist.PlaylistExpander builder =
        new Playlist.PlaylistExpander(Radio13329.this);
    builder.folder = "Radio13329/radio_playlist_151528_130378_13329";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    // The shell travels through this static setter rather than the intent, so it must be set
    // before startService.
    Radio13329_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio13329_track_files);
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio13329_track_titles);
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio13329_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio13329_track_types);
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13329_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshSpinner();
  }

  /**
   * Creates the adapter the first time and swaps the playlist in afterwards, then scrolls to the
   * saved "listIndex". Pending auto-play starts only if the service is stopped, or paused on a
   * different list; for example, autoPlayTrack 2 with the service paused on this same list plays
   * nothing, yet the request is still cleared. With no request pending, the method returns before
   * touching autoPlayPending.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13329));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the correct position in the list
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      } else {
        return;
      }

      autoPlayPending = false;
    }
  }

  /**
   * Preferences shared under the AudioActivity name; setPlaybackOrder and setRepeatMode store
   * PLAYLIST_MODE and REPEAT_MODE here.
   */
  private SharedPreferences getPlayerPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Takes this playlist's mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode result = null;

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, together with the
   * playlist's state name and current index. refreshTrackList reads "listIndex" back to restore
   * the scroll, and commit writes synchronously.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      // Write the position of the list
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime write-settings permission, so writing is treated as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Reports a radio when no TelephonyManager is available; false only when the phone type is NONE.
   */
  private boolean hasCellularRadio() {
    boolean result = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * With the refresh item present the action view is expanded now; otherwise refreshSpinning stays
   * true so onCreateOptionsMenu calls this again once the item exists, and is saved so it survives
   * recreation.
   */
  private void showRefreshSpinner() {
    boolean pending;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      // Shown once the menu item is created
      pending = true;
    }
    refreshSpinning = pending;
  }

  private void hideRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * Acts only while the service plays this playlist. Before the progress loop is posted, pending
   * runs are removed from the time view, so repeated calls do not stack several loops on it.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int seekPosition = audioService.getPosition();
        setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }

      // isPlaying is passed as the active flag, so a paused or stopped service shows the play
      // button.
      updateControlButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes to the manager through its static setter before the SAVE request starts, so
   * the service saves this object.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.action.SAVE", null,
        this, Radio13329_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13329_playlist.json");
    Radio13329_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Applies the order to this playlist and to the service's playlist, which may be a different
   * object, then stores its enum name. Menu choices pass null, so only the toggle button shows a
   * toast.
   */
  private void setPlaybackOrder(Playlist.ShuffleMode order, String feedbackMessage) {
    // Update my playlist
    if (playlist != null) {
      playlist.shuffleMode = order;
    }

    // Update the service's playlist if I'm controlling it
    Playlist current = audioService != null ? audioService.getPlaylist() : null;
    if (current != null) {
      current.shuffleMode = order;
    }

    // Save setting in preferences
    SharedPreferences playerPrefs = getPlayerPrefs();
    if (playerPrefs != null) {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }

    // Show a brief message about the choice
    if (feedbackMessage != null && feedbackMessage.length() > 0) {
      showToast(feedbackMessage);
    }
  }

  /**
   * Goes through the service's setter and this playlist, stores the enum name, and toasts only for
   * a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
    // Set the repeat mode in the service
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    // Set the repeat mode in my playlist
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Save the setting
    SharedPreferences playerPrefs = getPlayerPrefs();
    if (playerPrefs != null) {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Show a brief message about the choice
    if (feedbackMessage != null && feedbackMessage.length() > 0) {
      showToast(feedbackMessage);
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    Analytics.trackEvent("Radio", "Play", "Radio13329");
  }

  /**
   * Each entry's item id is the position, which onContextItemSelected reads back. Track info is
   * offered only for a real item, ringtone only on a device with a phone radio, and every other
   * entry only when its allowed flag is set.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem selectedItem = playlist.getItem(position);

      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position,
            0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed) {
        if (hasCellularRadio()) {
          menu.add(CONTEXT_MENU_GROUP_RINGTONE, position,
              0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position,
            0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_GROUP_ALARM, position,
            0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position,
            0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio13329_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Candidate parent activities come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * After the write-settings screen, a pending request resumes only if writing is now allowed and
   * both pending values are set; if writing is still refused, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          setAudioTypeWithPermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();

      // Play hands over this playlist and starts the current index, or 0 without a playlist, with
      // player type 3 in the intent.
      if (id == R.id.play) {

        if (audioService != null) {
          // Provide the playlist to the audio service and set it playing
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
          startService(playIntent);

          // Log the Play event
          Analytics.trackEvent("Radio", "Play", "Radio13329");
        }

      } else if (id == R.id.pause) {

        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }

      } else if (id == R.id.stop) {

        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }

      } else if (id == R.id.prev) {

        // When the service plays another list, previous and next only move this playlist's current
        // index and redraw the rows.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          // We aren't playing this playlist, just move the current track
          if (playlist != null) {
            playlist.previous();

            // Update the playlist UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.next) {

        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          // We aren't playing this playlist, just advance the current track
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            // Update the playlist UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.indicator_shuffle) {

        // Any order other than SEQUENTIAL counts as shuffled, so the toggle always lands on one of
        // the two modes.
        Playlist.ShuffleMode order = getPlaybackOrder();
        if (order == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts from OFF.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }

    }
  }

  /**
   * The item id is the track position from onItemContextMenu, and -1 goes straight to the
   * superclass. A sound group whose allowed flag is off falls out of the switch and is still
   * reported as handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
      if (playlist != null) {
        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          // Only the item is stored here; onPrepareDialog for the progress dialog starts the
          // actual fetch.
          trackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
      case CONTEXT_MENU_GROUP_RINGTONE: {
        if (ringtoneAllowed) {
          // canWriteSettings picks between going straight to the storage-permission step and first
          // sending the user to the write-settings screen.
          if (canWriteSettings()) {
            setAudioTypeWithPermission(REQUEST_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
          }
          return true;
        }
        break;
      }
      case CONTEXT_MENU_GROUP_NOTIFICATION: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setAudioTypeWithPermission(REQUEST_NOTIFICATION, index);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
          }
          return true;
        }
        break;
      }
      case CONTEXT_MENU_GROUP_ALARM: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setAudioTypeWithPermission(REQUEST_ALARM, index);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM, index);
          }
          return true;
        }
        break;
      }
      case CONTEXT_MENU_GROUP_SHARE: {
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              String selectedText = describeItem(item1);
              // When describeItem yields nothing, the share text names the app through ColorNames
              // instead.
              if (selectedText.length() == 0) {
                selectedText = getString(R.string.listening_to,
                    ColorNames.getName(this, appNameResId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, selectedText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      }

      // Builds a play intent that the cache service fires as a PendingIntent once the download
      // finishes, with a nested PendingIntent that reloads the saved playlist. Each PendingIntent
      // takes its own RequestCodes.next() value so the two are not merged into one by the system.
      case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(index);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            final int requestCode = RequestCodes.next();

            final Playlist currentPlaylist = playlist;
            final String title = item1.title;

            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                Radio13329_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
            }

            Intent loadIntent = Radio13329_PlaylistManager.createLoadIntent(this,
                "Radio13329_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            final PendingIntent pendingIntent = PendingIntent.getService(this,
                requestCode, playIntent, 0);

            // Without a PendingIntent there is nothing for the finished download to fire, so the
            // action ends with an error toast.
            if (pendingIntent == null) {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              return true;
            }

            // A connected cache service is called directly; otherwise a DOWNLOAD intent with the
            // autoplay extras starts it.
            if (audioCacheService != null) {
              // Download the track and play it when done
              audioCacheService.startDownload(item1.url, false, true, pendingIntent);
            } else {
              Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item1.url);
              intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }

            Analytics.trackEvent("Radio", "Play", "Radio13329");
          }
        }
        return true;
      }
      case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(index);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item1.url);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item1.url);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        return true;
      }
      case CONTEXT_MENU_GROUP_STOP_DOWNLOAD: {
        if (playlist != null && audioCacheService != null) {
          AudioItem item1 = playlist.getItem(index);
          if (item1 != null) {
            audioCacheService.cancelDownload(item1.url);
            return true;
          }
        }
        return true;
      }
      case CONTEXT_MENU_GROUP_CACHE_PLAY:
      case CONTEXT_MENU_GROUP_CACHE_STREAM: {
        playTrack(index);
        Analytics.trackEvent("Radio", "Play", "Radio13329");
        return true;
      }
      // Pause and stop act only when the service plays this list and the chosen row is its current
      // track.
      case CONTEXT_MENU_GROUP_PAUSE: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        return true;
      }
      case CONTEXT_MENU_GROUP_STOP: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
          return true;
        }
        return true;
      }
      // The cached progress is reset to 0 whenever a cache service exists, and the player position
      // only when the row is the current track of this list; the rows are redrawn only if one of
      // these happened.
      case CONTEXT_MENU_GROUP_REWIND: {
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();

            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }

            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
            handled = true;
          }
          if (handled) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case CONTEXT_MENU_GROUP_DELETE_CACHE: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(index);
          if (item1 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item1.url);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item1.url);
            startService(intent);
            return true;
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters: the controls are inflated before the buttons are looked up, and state is
    // restored before the playlist decision, which depends on showingTrackInfo.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio13329_activity_title);

    // Inflate the audio controls layout
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout file.
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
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

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = ColorNames.getDefault(this);
    }

    boolean restoredShowingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoredShowingTrackInfo = showingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // If we're showing track info, check for item being retrieved
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoredShowingTrackInfo = true;
      }

      // Restore the state of the dialog (if any)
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

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
    }

    final Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start, so a recreation does not start playback again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded with a maximum age of 86400000 ms
    // (24 hours), or 0 while track info is showing; otherwise the playlist is built right away
    // from the four resource arrays.
    if (!Radio13329_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio13329_track_types, R.array.Radio13329_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        // Issue a request to load the playlist in the background manager
        requestPlaylistLoad(!showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
      } else {
        // Build the playlist from the resources
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(Radio13329.this);
        builder.folder = "Radio13329/radio_playlist_151528_130378_13329";
        Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Radio13329_track_files,
            R.array.Radio13329_track_titles,
            R.array.Radio13329_track_descriptions,
            R.array.Radio13329_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaybackOrder();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.id = getClass().getName();
        playlist = tracks.build();

        refreshTrackList();
      }
    } else {
      // Only a fresh start recomputes expandability; after recreation the restored flags stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio13329_track_types, R.array.Radio13329_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio13329_PlaylistManager.isExpanding(this)) {
        // The playlist manager is expanding the playlist, we'll receive a broadcast
        // when it's expanded
        showRefreshSpinner();
      }
    }

    // Allow user to use volume keys to adjust audio volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take its color from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;

    switch (id) {
      // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
      // onSaveInstanceState reads its scroll position; both OK and cancel end the showing state.
      case DIALOG_TRACK_INFO:
        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(
            R.layout.audio_track_info, null);

        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                }
            ).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                }
            ).create();
        break;

      case DIALOG_GETTING_TRACK_INFO: {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling acts only while a fetch runs: it stops the task, forgets the item and removes
        // the dialog so it is rebuilt next time.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        result = dialog;
        break;
      }

      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }

  /**
   * Share is pinned to the toolbar when shown. The refresh item is kept only while needRefresh
   * holds, and a spinner requested before the menu existed is started here. The three-argument
   * superclass overload builds the rest of the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancelling here keeps a finished fetch from reaching this activity after it is destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {

      // A service that has a track supplies the text, even when it plays another list, skipping
      // the "no track" text and adding the url for items that show it. Otherwise the playlist's
      // current item is described, and the app name is the last fallback.
      case R.id.share:
        String selectedText = "";
        if (audioService != null && audioService.hasTrack()) {
          String track = audioService.getNowPlayingText();
          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            selectedText = getString(R.string.listening_to, track);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.showsUrl()) {
            if (selectedText.length() > 0) {
              selectedText += " ";
            }
            selectedText += item1.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          selectedText = describeItem(playlist.getCurrentItem());
        }

        if (selectedText.length() == 0) {
          String colorName = ColorNames.getName(this,
              appNameResId);
          selectedText = getString(R.string.listening_to, colorName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, selectedText);

        startActivity(intent);
        result = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first because refreshTrackList scrolls back to "listIndex"
        // once the expanded playlist arrives.
        savePlaybackPosition();

        expandPlaylist();

        Analytics.trackEvent("Radio", "Refresh", "Radio13329");
        Analytics.trackDiagnostic("Radio", "Refresh", null);

        result = true;
        break;

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }
      // The shuffle cases leave result false, so the superclass also sees these items.
      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      default:
        break;
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackPosition();

    // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
    // configuration change retains state.
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Runs every time the dialog is shown. Each section's heading, divider and text are shown only
    // for a non-empty value and are hidden otherwise, and a missing title shows the "no title"
    // string.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle :
              getString(R.string.track_has_no_title));
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the previous scroll position once laid out
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until the new text has been laid out; the saved position
              // is restored only when a description is shown.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // A live stream gets a StreamInfoTask unless its url matches lastBadHtml, in which case
      // empty metadata is shown at once. An asset is read from its file descriptor and any other
      // item from its url, and the listener objects receive the results.
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewTrackInfo(item.url)) {
            this.trackInfoItem = item;
            StreamInfoTask task = new StreamInfoTask(new Radio13329_StreamInfoListener(this, item));
            trackInfoTask = task;
            task.execute(new String[]{item.url});
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          this.trackInfoItem = item;

          Radio13329_MetadataTrackInfoListener listener = new Radio13329_MetadataTrackInfoListener(this, item);
          if (item.isAsset()) {
            MetadataLoader task = new MetadataLoader(listener);
            trackInfoTask = task;
            try {
              String filename = item.url;
              String folder = playlist != null ? playlist.folder
                  : "Radio13329/radio_playlist_151528_130378_13329";
              // For example, folder "a/b" and file "x.mp3" give "a/b/x.mp3"; a null or empty
              // folder leaves the bare file name.
              String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              // A failed asset open still shows the info dialog, built from the item alone.
              e.printStackTrace();

              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, null);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.url});
          }
        }
      } else {
        // The removal is posted so it runs after the current showDialog call has finished.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }

        Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      // Each sound code uses pendingRingtoneType as the track position, and only a first result of
      // PERMISSION_GRANTED goes on to set the sound.
      case REQUEST_RINGTONE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAsType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAsType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAsType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Pending values are cleared for every request code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is refreshed: an EXPANDED status re-expands it, while SAVED
    // reloads it with a maximum age of 86400000 ms.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Radio13329_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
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
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // A running fetch is saved so onCreate treats the dialog as showing.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    // Save the state of the dialog (if any)
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise
    // TrackInfoScrollY is not written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
    savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binding with the START action and player type 3 creates the service if needed;
    // serviceBinding is set before the call so a second onStart does not bind again.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // Bind to the audio service
      final Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered with the local broadcast manager only when absent, and onStop
    // unregisters it and nulls the field, so exactly one of each is registered while the activity
    // is started.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Covers a service that is already connected when the activity restarts.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Radio13329_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind that has not connected yet is released too, and both flags are reset so onStart
    // binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);

      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clear cached views from our own widgets
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();

    // Restarted by onServiceConnected after onStart binds again, if playback is still paused.
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the text color is passed on, where -1
   * again means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      controlsColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the playlist field is replaced, so it compares the service's list with
        // the old playlist; a service with no list also counts.
        final boolean startPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));

        // Keep the current playback settings
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Captured before the switch because getPlaybackOrder reads the playlist field that is
        // about to change.
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

        Playlist current = Radio13329_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          // The manager's list is adopted with the current repeat mode and playback order. It is
          // then synced to the service, shown and saved back.
          playlist = current;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncPlayer runs before the list refresh so the current index copied from the service
          // is shown.
          syncPlayer();

          refreshTrackList();
          savePlaylist();

          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          // Same blink restart as in onServiceConnected, for a load that lands while this list is
          // paused.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Playlist doesn't exist - need to create it
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Unlike the load case, no save follows here, since expandPlaylist asked the manager to
        // save after expanding; the spinner is hidden even when no playlist was produced.
        final boolean startPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));

        // Keep the current playback settings
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

        Playlist current = Radio13329_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlayer();

          refreshTrackList();

          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshSpinner();
      } else if ("com.mivorio.dev130378.app151528.Radio13329.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusText =
            intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The status travels as an enum name; only ERROR_EXPANDING has an effect, and it hides
          // the refresh spinner.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If it's a different playlist, ignore it
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");

        // The state travels as its enum name and is parsed back with valueOf.
        switch (AudioService.PlaybackState.valueOf(stateName)) {

          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Preparing counts as active, so pause shows while the track loads, and the blink
            // stops with the time reset to 0:00.
            updateControlButtons(true);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Playing: {
            // refreshPlaybackUi restarts the one-second progress loop for the new playback.
            refreshPlaybackUi();

            updateControlButtons(true);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updateControlButtons(false);

            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updateControlButtons(false);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // A stopped player clears the title unless it already shows the "no track" text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          default:
            break;
        }

        // Rows are redrawn after any state change so their per-track indicators follow the player.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra counts as position 0.
          int newPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);

          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormatter.format(newPosition));
        } else {
          int newPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(newPosition));
        }
      } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the "no track" string. While the player is stopped, new text is
        // blanked instead when the title shows something other than "no track"; for example, a
        // stop over "Song A" followed by "Song B" leaves the title empty.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                title = "";
              }
            }
          }
        }

        setTrackTitle(title);
      } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {

    /**
     * Must be assigned before execute; the task reads the playlist and both services through it.
     */
    Radio13329 activity;

    @Override
    protected final Boolean doInBackground(Object... params) {
      boolean result = false;

      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        // A file only counts as present when NetworkState.isCacheAvailable is true, so while it is
        // false every cached entry is treated as missing.
        final boolean isNetworkAvailable = NetworkState.isCacheAvailable();
        final boolean isOnline = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in as the current item
          // and no row takes live player states.
          final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              final boolean isCurrentItem = item.isSameAs(currentItem);

              // Per item: a cached entry whose file is gone loses its flag, a DOWNLOADED entry
              // gets the flag back if its file exists or falls to NONE, a QUEUED downloadable
              // non-live entry is downloaded while downloads are allowed, and a PLAYING or
              // STREAMING entry that is not the current item is set to STOPPED.
              if (activity.audioCacheService.hasCacheEntry(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                if (cacheItem.cached) {
                  boolean cacheFileExists = isNetworkAvailable && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                  if (!cacheFileExists) {
                    activity.audioCacheService.setItemFlag(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = isNetworkAvailable && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                  if (cacheFileExists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }

                final CacheItem.CacheState state = cacheItem.state;
                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The current item of this list takes STREAMING or PLAYING from the service while
              // playing, or PAUSED while paused; it needs no cache entry for this.
              if (samePlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a service only the file checks run; downloads and playback states are left as
          // they are.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;

              if (activity.audioCacheService.hasCacheEntry(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                if (cacheItem.cached) {
                  boolean cacheFileExists = isNetworkAvailable && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                  if (!cacheFileExists) {
                    activity.audioCacheService.setItemFlag(url, false);
                    result = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cacheFileExists = isNetworkAvailable && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                    if (cacheFileExists) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
              }
            }
          }
        }
      }

      // True when any entry was changed, which onPostExecute uses to decide whether to redraw the
      // list.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled task, or one that changed nothing, leaves the rows as they are.
      if (!isCancelled() && result && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
