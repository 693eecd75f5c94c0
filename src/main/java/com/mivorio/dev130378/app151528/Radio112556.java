/*
 * Presents a list of radio tracks and drives playback through a bound AudioService, keeping the
 * list, the play, pause and stop buttons, the title and the time display in step with it. The
 * playlist is either built at once from resource arrays or obtained from
 * Radio112556_PlaylistManager, whose load and expand broadcasts replace the list, hand it to the
 * service through syncServicePlaylist and rebind the RecyclerView adapter. AudioService broadcasts
 * state, position, text and error changes, which AudioServiceReceiver turns into button, seek bar
 * and title updates while isPlaylistActive holds. Context menu actions lead through storage and
 * write-settings permission steps to SetRingtoneService, to share intents, to the track info
 * dialogs 2 and 3, and to cache downloads. onStart binds the service and registers the receivers,
 * onStop undoes both, and onSaveInstanceState writes the keys that onCreate reads back.
 */
package com.mivorio.dev130378.app151528;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The class is its own click listener for the control buttons and the adapter's listener for row
 * clicks and row context menus, so PlaylistAdapter calls back into onItemClick and
 * onItemContextMenu.
 */
public class Radio112556 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * Static, so shared by every instance; isToolbarEnabled returns it and nothing in this class
   * changes it.
   */
  private static boolean enabledByDefault = true;
  /**
   * -1 marks the color as not yet looked up; onCreate fills it from ColorNames.getDefault once,
   * and both share paths use its name as the fallback text when a track yields no description.
   */
  int defaultColor = -1;

  /**
   * One helper shared by all instances; isParentReachable asks it whether this activity has the
   * "material" theme.
   */
  private static MivorioActivity.ThemeHelper parentCheck = new MivorioActivity.ThemeHelper();

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio112556_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentCheck.hasTheme(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return enabledByDefault;
  }

  /**
   * Set to true when the framework retains a non-configuration instance during a configuration
   * change, and reset to false in onPause.
   */
  private boolean configChanging;

  /**
   * -1 in both fields means no pending request. The type 1, 2 or 3 selects ringtone, notification
   * or alarm sound and doubles as the permission request code; the value is the list position.
   * Both go through onSaveInstanceState, so a permission answer that arrives after a rotation
   * still finds its row.
   */
  private int pendingRequestType = -1;
  private int pendingRequestValue = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState from the live scroll
   * view and applied by a posted scrollTo in onPrepareDialog; reset to 0 whenever fresh info is
   * shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by track info dialog 2; a null or empty value hides the matching heading, line and
   * text views. They are saved and restored so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Root view of dialog 2, set in onCreateDialog and read by onPrepareDialog and
   * onSaveInstanceState; null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * Item whose info is being looked up while progress dialog 3 is up; set before showDialog(3) and
   * cleared when the lookup finishes, fails or is cancelled. It is parcelled under
   * "GettingTrackInfo" so a recreated dialog 3 restarts the lookup.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, kept so cancelling dialog 3 or destroying the activity can stop it.
   */
  Cancelable trackInfoTask;
  /**
   * URL of the last stream whose lookup returned StreamMetadata.empty(); isNotLastBadHtml compares
   * against it so that page is not looked up again. Declared volatile so a write from one thread
   * is visible to others.
   */
  volatile String lastBadHtml;

  /**
   * True when the playlist is produced by the playlist manager from the track arrays; it selects
   * the load, refresh and save paths in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once the list and the service are both there (setupList does so
   * only when the service is stopped or paused on another list), and the flag is then cleared.
   */
  private boolean autoPlayPending;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * needRefreshAction keeps the refresh item in the options menu; refreshPending remembers a
   * request to expand its action view made before the menu existed, and refreshItem is that menu
   * item once onCreateOptionsMenu has run.
   */
  private boolean needRefreshAction;
  private boolean refreshPending;
  private MenuItem refreshItem;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListeners cacheQueryTask;

  private ImageButton playButton, pauseButton, stopButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeView;

  /**
   * Both start as white with alpha 0xDF; applyColorTheme replaces them from a swatch or from the
   * toolbar theme.
   */
  private int themeColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  private int toolbarColor;

  private LocalBroadcastManager broadcastManager;

  /**
   * Obtained from the binder in onServiceConnected; most methods check it for null because it is
   * unset until the first bind completes and onDestroy clears it.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * serviceBinding is set before bindService so a second onStart before the connection arrives
   * does not bind again; onStop clears both flags after unbinding.
   */
  private boolean serviceBinding = false;

  private boolean ringtoneAllowed = false;  // 'true' if allowed to set the ringtone
  private boolean notificationAllowed = false;  // 'true' if allowed to set the notification sound
  private boolean alarmAllowed = false; // 'true' if allowed to set the alarm sound
  private boolean shareAllowed = true; // 'true' if allowed to share
  /**
   * When false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean shareMenuVisible = true;

  /**
   * True while track info dialog 2 is shown; its OK button and cancel clear it, and onCreate
   * treats a restored true as a pending dialog.
   */
  boolean showingTrackInfo;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved,
   * restored in onCreate, and compared with the no_track string to decide whether a stop or a text
   * broadcast clears the title.
   */
  private String statusText;
  // These receivers handle messages from the various services
  private AudioServiceReceiver audioReceiver;
  /**
   * Turns AudioService broadcasts into screen updates. Every action is ignored unless this
   * activity's playlist is the one the service holds, so playback of another list never changes
   * this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistActive())
        return;

      if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the state extra is missing or not a PlaybackState name, so every
        // STATE_CHANGED broadcast must carry one.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it already shows the no_track string, which is
            // left in place.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;

          // Preparing resets the seek bar and time to 0:00 and shows the service's now playing
          // text before any position broadcast arrives.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          case Playing:
            refreshNowPlaying();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and makes the time display blink until playback resumes
          // or stops.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        // After each state change the adapter is told to rebind all rows so they reflect the new
        // state.
        RecyclerView.Adapter it = recyclerView.getAdapter();
        if (it != null)
          it.notifyDataSetChanged();
      } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes as an int extra, 0 when absent, and is formatted by TimeFormatter;
          // the seek bar is moved only when it has been found.
          int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }

        return;

      } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
        // A null or empty text becomes no_track. A non-empty text is blanked when the service is
        // stopped and the title does not already read no_track, so a text broadcast after a stop
        // does not bring the old title back.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);

      } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here; position, text and state changes arrive in their own broadcasts

      } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
        // A null message leaves the title unchanged; otherwise the message replaces it.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  private SetRingtoneReceiver ringtoneReceiver;
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the current
   * one, not loaded starts an expansion, and an expansion error collapses the refresh action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Computed before the field is replaced: true when the service is bound and holds no list
        // or the same list as the current one, meaning the new list should also go to the service.
        boolean serviceActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        // Modes are read from the old list before the swap, so the newly loaded list keeps the
        // repeat and shuffle the user has now rather than whatever was stored with it.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio112556_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Carries the service's current track index and playback state over to the new list
          // before it is shown.
          syncServicePlaylist(playlist);

          setupList();
          savePlaylist();
          if (serviceActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshNowPlaying();
          // Restores the blinking time for a paused service on this list, since refreshNowPlaying
          // only sets title, time and buttons.
          if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            startBlinking();
        }
      } else if ("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Without a stored list to load, the list is rebuilt from the resource arrays.
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED except that no save is started here, since refreshPlaylist
        // asks the manager to save after expanding, and the refresh action is collapsed even when
        // no list came back.
        boolean serviceActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio112556_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupList();
          if (serviceActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      } else if ("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the screen.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  };

  /**
   * Connection to AudioService; the first connect adopts or hands over the playlist and runs any
   * pending autoplay, since both need the service.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
      // The binder carries a reference to the service; each later step checks audioService for
      // null before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      refreshNowPlaying();

      if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
        startBlinking();

      // Sync up the existing playlists
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service list with at least one track wins when it is the same list, so the activity
        // and the service then share one object and index changes made by either are seen by both.
        // An empty or missing service list is replaced by the activity's.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // Re-select the existing service playlist if it's the same one
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            // Auto play is switched off whenever this screen hands over or adopts the list.
            audioService.setAutoPlay(false);
            PlaylistAdapter it = (PlaylistAdapter) recyclerView.getAdapter();
            if (it != null)
              it.setPlaylist(servicePlaylist);
          }
        } else {
          // Give the service our playlist if it doesn't have one yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An AutoPlayTrack index from the launch intent is played once and reset to -1; otherwise
        // a pending autoplay starts track 0.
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
    public void onServiceDisconnected(ComponentName cn) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;

  /**
   * On connect the cache service is pointed at "audio_cache.dat" and then merges this screen's
   * "Radio112556_cache.dat" into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio112556_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
      cacheServiceBound = false;

      cacheQueryTask = null;
    }
  };

  /**
   * Each run flips the time view between visible and invisible; stopBlinking leaves it visible.
   * The period of the runs is set inside PeriodicRunner.
   */
  private PeriodicRunner blinkController = new PeriodicRunner(new Runnable() {
      @Override
      public void run() {
        if (timeView != null) {
          timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
  });

  /**
   * -1 until onCreate reads the display rotation.
   */
  private int rotation = -1;
  /**
   * Index from the launch intent's AutoPlayTrack extra, -1 when none; consumed by setupList or
   * onServiceConnected, whichever finds both the service and the list first.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the controls, restores state, then either asks the manager for the playlist or builds
   * it at once, and finally applies colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio112556_activity_title);

    // Set up and connect UI elements to events
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The control bar is a ViewStub replaced by radio_controls; if inflation gives nothing the
    // stub is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Buttons are looked up after the stub is inflated, so buttons from the inflated layout can be
    // found.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView its own size does not change with the adapter contents,
    // which saves layout passes.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1)
      defaultColor = ColorNames.getDefault(this);

    boolean dialogPending = false;
    // Restores what onSaveInstanceState wrote; a visible info dialog or an unfinished lookup sets
    // dialogPending, which turns the playlist max age below into 0.
    if (savedInstanceState != null) {
      // Restore saved state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      dialogPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        dialogPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
      pendingRequestValue = savedInstanceState.getInt("PendingRequestValue", -1);
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // No autoplay of track 0 is requested on creation; only an explicit AutoPlayTrack extra starts
    // playback.
    autoPlayPending = false;

    if (!Radio112556_PlaylistManager.isLoadingOrExpanding(this)) {
      // The playlist manager is idle, so load or build the playlist now
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio112556_track_types, R.array.Radio112556_track_files);

      // Expandable lists are loaded from "Radio112556_playlist.json" with a max age of 24 × 60 ×
      // 60 × 1000 = 86,400,000 ms, or 0 while a track info dialog is pending.
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean noDialog = (!showingTrackInfo) && (!dialogPending);
        loadPlaylist(noDialog ? 24L * 60L * 60L * 1000L : 0L);
      } else {
        // If the data is static, we can just setup the list right away
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio112556/radio_playlist_151528_130378_112556";
        expander = expander.withResources(this, R.array.Radio112556_track_files, R.array.Radio112556_track_titles, R.array.Radio112556_track_descriptions, R.array.Radio112556_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, as in refreshPlaylist, so lists from either path carry the
        // same id.
        expander.id = getClass().getName();
        playlist = expander.build();
        setupList();
      }
    } else {
      // With the manager busy, the expandable flag is worked out only on a fresh start; after
      // recreation the restored value stands. A running expansion shows the refresh progress.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112556_track_types, R.array.Radio112556_track_files);
      if (Radio112556_PlaylistManager.isExpanding(this))
        updateRefreshAction();
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up banner ads
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Establish the initial rotation so we can see if it changes
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    // With no display, rotation stays -1.
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 means no swatch, so the text color of the toolbar theme is used.
    applyColorTheme(-1);
  }

  /**
   * On return from the stopped state an expandable list follows the manager's recorded status:
   * EXPANDED starts a new expansion, SAVED reloads the stored file with the 86,400,000 ms max age,
   * and any other status is left alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus playlistStatus = Radio112556_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-read on every start so a change made in preferences elsewhere takes effect on return.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if ((!serviceBound) && (!serviceBinding)) {
      // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
      // type 3 go with the intent.
      serviceBinding = true;
      Intent audioServiceIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
      audioServiceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
      bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // Register the broadcast receivers we need
    if (audioReceiver == null) {
      // Each receiver is created and registered only when its field is null, so repeated starts do
      // not register twice; onStop unregisters and nulls them.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
      // CATEGORY_DEFAULT is added to the filter, which still matches broadcasts that carry no
      // category.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Updates title, time and buttons now if the service is already bound; otherwise
    // onServiceConnected does it.
    refreshNowPlaying();
  }

  /**
   * Saves the list scroll position and playback state on every pause, then resets configChanging.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      // The playlist is saved on stop unless the manager is already saving or expanding, so two
      // writes of the same file are not started together.
      if (!Radio112556_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    // Cancel the cache sync task
    if (cacheSyncTask != null) {
      // The cache sync task is cancelled so it stops checking rows once the screen is gone.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect the audio service
    if ((serviceBound) || (serviceBinding)) {
      // Unbinds whether the connection has arrived or is still pending, and clears both flags.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unhook event receivers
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

    // The blinker and the progress updater stop here; onServiceConnected and refreshNowPlaying
    // start them again after the next bind.
    stopBlinking();
    if (timeView != null)
      timeView.removeCallbacks(progressRunnable);

    // Cached view references are dropped; setTrackTitle and resetProgress look them up again, and
    // refreshNowPlaying resets the title only when trackTitleView is null.
    trackTitleView = null;
    seekBar = null;

    // The refresh progress is collapsed and refreshPending cleared, so the next start does not
    // replay an old expansion spinner.
    hideRefreshAction();
  }

  /**
   * Asks any track info lookup to stop before the activity goes, and drops the pending item and
   * the service reference.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
   * 23 it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
   * for ringtones isOnWifi; the first failing check shows a toast and stops. Passing all,
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setRingtone(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      AudioItem selectedItem = null;
      if (playlist.isValidIndex(index))
        selectedItem = playlist.getItem(index);
      if (selectedItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      if (selectedItem.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        return;
      }

      // Only TYPE_RINGTONE is gated by isOnWifi; notification and alarm sounds skip that check.
      if ((!isOnWifi()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", selectedItem);
      intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

      startService(intent);
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One Toast is reused, so a new message replaces the text of one still showing; null or empty
   * messages show nothing.
   */
  private void showToast(String message) {
    if ((message == null) || (message.length() == 0))
      return;

    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * A named preference file, separate from getPreferences, holding PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers must pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
  }

  // Get the event name to be used with Analytics for this class
  private static String getEventName() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The pause button shows only when playing and this list is the service's list; otherwise the
   * play button shows, so one of the two is visible once both are found.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = (playing) && (isPlaylistActive());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Toggled by blinkController on each run; false at first, so the first run hides the time.
   */
  private boolean blinkVisible = false;

  /**
   * Does nothing while timeView has not been looked up; otherwise stops the runner and leaves the
   * time visible.
   */
  private void stopBlinking() {
    if ((blinkController != null) && (timeView != null)) {
      blinkController.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkController != null)
      blinkController.start();
  }

  /**
   * Looks up the seek bar again if onStop dropped it, then shows position 0 and 0:00.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * The time view is found lazily; onStop does not null it, so it stays cached across restarts.
   */
  private void setTimeText(String timeText) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(timeText);
    }
  }

  /**
   * statusText is recorded even if the title view is missing, so the text still reaches
   * onSaveInstanceState.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise remembers the request
   * for onCreateOptionsMenu to replay.
   */
  private void updateRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Collapses the refresh action if present; either way no replay stays pending.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = false;
    }
  }

  // Updates the play position once a second while playing
  private final Handler handler = new Handler();
  /**
   * Shows the service position and reposts itself after 1000 ms while the service is playing, so
   * the loop ends on its own once playback stops.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the time shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };


  /**
   * Acts only when this list is the service's list: it shows the time, restarts the one second
   * progress loop while playing and updates the buttons.
   */
  private void refreshNowPlaying() {
    if ((audioService != null) && (isPlaylistActive())) {
      if (audioService.hasTrack()) {
        // The title is reset from the service only when trackTitleView is null, which after onStop
        // or playTrack forces the now playing text to be shown again.
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying()) {
          if (timeView != null) {
            // Removing before posting keeps a single progress loop even when this runs repeatedly.
            timeView.removeCallbacks(progressRunnable);
            timeView.postDelayed(progressRunnable, 1000L);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }


  /**
   * Returns true when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
   * TelephonyManager is available.
   */
  private boolean isOnWifi() {
    boolean result = true;

    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
      result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return result;
  }

  /**
   * Writes the first fully visible row (0 when the layout manager returns -1 because none is fully
   * visible) plus the playlist's player state name and current index to the activity's own
   * preferences; setupList reads listIndex back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before this method returns.
          ed.commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves the track info texts, the pending lookup item and the refresh and permission fields
   * under the keys onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the important details of what we're doing
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise no offset is
    // saved and onCreate reads 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingRequestType", pendingRequestType);
    outState.putInt("PendingRequestValue", pendingRequestValue);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * For dialog 2 fills each field from the stored texts, hiding heading, line and text when a
   * value is empty. For dialog 3 starts the lookup for pendingItem, so a dialog recreated after
   * rotation starts it again.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String value = null;
            // A null or empty title shows track_has_no_title instead.
            if (trackInfoTitle != null) {
              if (trackInfoTitle.length() > 0)
                value = trackInfoTitle;
            }

            if (value == null)
              value = getString(R.string.track_has_no_title);

            titleView.setText(value);
          }

          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistView != null)
              artistView.setVisibility(View.GONE);
          }

          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumView != null)
              albumView.setVisibility(View.GONE);
          }

          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearView != null)
              yearView.setVisibility(View.GONE);
          }

          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(View.GONE);
          }

          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the view has been laid out with the
              // description in place.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // If the dialog was recreated (such as after a rotation), restart fetching the track info
      if (pendingItem != null) {
        final AudioItem item = pendingItem;
        // Live streams are looked up by StreamInfoTask from their URL, unless that URL equals
        // lastBadHtml, in which case the dialog opens at once with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNotLastBadHtml(item.url)) {
            pendingItem = item;
            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
              // A failed lookup is followed by onResult with StreamMetadata.empty(), which marks the
              // page as bad there.
              @Override
              public void onError(String url, int code) {
              }

              @Override
              public void onResult(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
                if (metadata == StreamMetadata.empty()) {
                  // Metadata was bad - don't check again for this bad HTML file
                  lastBadHtml = item.url;
                }
              }
            };

            StreamInfoTask infoTask = new StreamInfoTask(callback);
            // Stored so cancelling dialog 3 can stop it.
            trackInfoTask = infoTask;
            infoTask.execute(item.url);
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          pendingItem = item;
          // Runs when the metadata loader finishes; it clears the task and item at once and posts
          // the dialog swap to the handler, so dialogs are only changed on the UI thread.
          MetadataListener callback = new MetadataListener() {
            @Override
            public void onMetadataLoaded(final MediaMetadata metadata) {
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null)
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);

                    // Without metadata the item title is used and artist, album and year are
                    // blank, which hides those rows in dialog 2.
                    if (metadata != null) {
                      trackInfoTitle = metadata.title;
                      trackInfoArtist = metadata.artist;
                      trackInfoAlbum = metadata.album;
                      trackInfoYear = metadata.year;
                    } else {
                      trackInfoTitle = item.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
            }
          };

          if (item.isAsset()) {
            MetadataLoader loader = new MetadataLoader(callback);
            trackInfoTask = loader;

            try {
              String filename = item.url;
              String folder = playlist != null ? playlist.folder : null; // may be null
              // Asset paths are folder + "/" + url when the playlist has a non-empty folder, e.g.
              // folder "F" and url "t.mp3" give "F/t.mp3"; otherwise the url alone is opened.
              if ((folder != null) && (!"".equals(folder))) {
                filename = folder + "/" + filename;
              }
              AssetFileDescriptor fd = getAssets().openFd(filename);
              loader.execute(fd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(Radio112556.this);
                    b.setIcon(android.R.drawable.ic_dialog_alert);
                    b.setTitle(R.string.error_dialog_title);
                    b.setMessage(R.string.error_could_not_get_track_info);
                    b.setPositiveButton(android.R.string.ok, null);
                    b.show();
                  }
                });
              }
            }
          } else {
            // Non-asset items are looked up by RemoteInfoTask from their URL.
            RemoteInfoTask loader = new RemoteInfoTask(callback);
            trackInfoTask = loader;
            loader.execute(item.url);
          }
        }
      } else {
        // Dialog 3 without an item shows the same error alert and records a diagnostic.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);

              android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(Radio112556.this);
              b.setIcon(android.R.drawable.ic_dialog_alert);
              b.setTitle(R.string.error_dialog_title);
              b.setMessage(R.string.error_could_not_get_track_info);
              b.setPositiveButton(android.R.string.ok, null);
              b.show();
            }
          });
        }

        Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Dialog 2 is the track info view; dialog 3 is an indeterminate progress dialog shown during a
   * lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState reach its child views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so a later recreation does not count
                // the dialog as pending.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling acts only while a lookup is running; it then stops it, clears the item
            // and removes the dialog so a new one is built next time.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Clears the lookup state at once, then on the UI thread replaces progress dialog 3 with info
   * dialog 2 showing the stream data, scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          applyStreamTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          // The Valid or Invalid label depends on lastBadHtml at the moment the posted runnable
          // runs.
          Analytics.trackDiagnostic("Radio", "Show Track Info", isNotLastBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  private void applyStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastText;
    // StreamMetadata.empty() is compared by reference; it and null both leave the title as the
    // item's title and the Shoutcast section empty.
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String newLine = System.getProperty("line.separator");
      // A song title goes under the station title after a blank line, e.g. "Station" and "Song"
      // give "Station", two line separators, then "Song".
      if (metadata.getSongTitle().length() > 0)
        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
      else
        trackInfoTitle = item.title;
      // Five lines: online or offline by a non-zero status, current and unique listeners, peak,
      // maximum and bitrate, each from its own format string.
      shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
          getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
          getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
          getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
          getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  /**
   * A null URL counts as bad; any other URL passes unless it equals lastBadHtml, so with no bad
   * page recorded every non-null URL passes.
   */
  private boolean isNotLastBadHtml(String audioName) {
    if (audioName == null)
      return false;

    String invalidHtml = lastBadHtml;

    if (!audioName.equals(invalidHtml))
      return true;

    return false;
  }

  // Checks whether the cache file exists on storage
  private boolean isCachedFilePresent(String cacheFileName) {
    // Needs a bound cache service and a non-empty name; the path comes from the cache service and
    // the result is whether that file exists now.
    return (audioCacheService != null) && (cacheFileName != null) && (cacheFileName.length() > 0) && new File(audioCacheService.getCachePath(cacheFileName)).exists();
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; cancelling the
   * dialog goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message);

    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);

    builder.setOnCancelListener(cancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Records the request, then asks the user; OK opens the system write-settings screen for this
   * package with request code 50, and any other answer clears the request.
   */
  private void requestSettingsPermission(final int requestType, final int requestId) {
    pendingRequestType = requestType;
    pendingRequestValue = requestId;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
            startActivityForResult(settingsIntent, 50);
            break;
          }

          default: {
            pendingRequestType = -1;
            pendingRequestValue = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingRequestValue = -1;
      }
    });
  }

  /**
   * Records the request, then either acts at once when storage write is granted or asks for it
   * with the type as request code, explaining first when the system says a rationale should be
   * shown.
   */
  private void requestStoragePermission(final int requestType, final int requestId) {
    pendingRequestType = requestType;
    pendingRequestValue = requestId;  // The index of the item in the list

    // The requestType is also the request code passed to onRequestPermissionsResult
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed, then request it if the user agrees
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored type is the request code here too, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(Radio112556.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;

              default:
                pendingRequestType = -1;
                pendingRequestValue = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestValue = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      // With the permission held, types 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and
      // TYPE_ALARM and the sound is set for the stored position; other types do nothing. The
      // request is cleared either way.
      int ringtoneType = -1;
      switch (requestType) {
        case 1:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setRingtone(requestId, ringtoneType);
          break;

        case 2:
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(requestId, ringtoneType);
          break;

        case 3:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setRingtone(requestId, ringtoneType);
          break;
      }

      pendingRequestType = -1;
      pendingRequestValue = -1;
    }
  }

  /**
   * The request code is the type from requestStoragePermission and pendingRequestValue the row;
   * e.g. code 2 with a grant sets that row as the notification sound. The pending request is
   * cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingRequestValue = -1;
  }

  /**
   * Code 50 returns from the write-settings screen; the result code is ignored and
   * canWriteSettings is asked again. With the grant the stored request continues to the storage
   * step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        boolean gotPermission = false;
        if (canWriteSettings()) {
          gotPermission = true;
        }
        // Carry on with what we were doing
        if (gotPermission) {
          if ((pendingRequestType != -1) && (pendingRequestValue != -1)) {
            requestStoragePermission(pendingRequestType, pendingRequestValue);
          }
        } else {
          pendingRequestType = -1;
          pendingRequestValue = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Passes the file name and the maximum age in milliseconds to the manager; its answer comes back
   * as a broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent pmIntent = new Intent("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.action.LOAD", null, this, Radio112556_PlaylistManager.class);
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio112556_playlist.json");
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(pmIntent);
  }

  /**
   * Hands the manager a list carrying folder, modes and id through setCurrentPlaylist, with the
   * resource ids of the track arrays as extras for the expansion, and asks it to save the result.
   * The refresh progress shows until an expanded or error broadcast collapses it.
   */
  private void refreshPlaylist() {
    // The playlist manager expands the playlist asynchronously
    Intent pmIntent = new Intent("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112556_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio112556/radio_playlist_151528_130378_112556";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Radio112556_PlaylistManager.setCurrentPlaylist(expander.build());
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112556_track_files);
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112556_track_titles);
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112556_track_descriptions);
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112556_track_types);
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio112556_playlist.json");
    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(pmIntent);

    updateRefreshAction();
  }

  /**
   * The manager saves whatever list setCurrentPlaylist holds, so it is set before the service is
   * started.
   */
  private void savePlaylist() {
    Intent pmIntent = new Intent("com.mivorio.dev130378.app151528.Radio112556.PlaylistManager.action.SAVE", null, this, Radio112556_PlaylistManager.class);

    pmIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio112556_playlist.json");

    Radio112556_PlaylistManager.setCurrentPlaylist(playlist);

    startService(pmIntent);
  }

  // Keeps the current track and playback state of the service's playlist when a new playlist replaces it
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Runs only with a bound service and a list. When the service list differs from the current
    // field but isSameAs the new list, the service's current track is located in the new list;
    // then the service's playback state is copied and the new list handed to the service.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          int trackId = servicePlaylist.getCurrentIndex();
          // Example: the service is at index 3; if its item at 3 is still its current item, the
          // new list is set to index 3; if not, and the current item sits at index 5 of the new
          // list, index 5 is used. A -1 or out of range index leaves the new list unchanged.
          if ((trackId == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackId), audioService.getCurrentItem()))) {
            // Try to find the service's current item in the new list, first by item, then by file name
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackId = newPlaylist.indexOf(currentItem);
              if (trackId == -1)
                trackId = newPlaylist.indexOfUrl(currentItem.url);
            } else {
              trackId = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackId))
            newPlaylist.setCurrentIndex(trackId);
        }

        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Creates the adapter on the first call and later only swaps its list, then scrolls to the saved
   * first visible row. With a bound service it runs a requested autoplay when the service is
   * stopped, or paused on another list.
   */
  private void setupList() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112556));
    } else {
      PlaylistAdapter it = (PlaylistAdapter) recyclerView.getAdapter();
      if (it != null)
        it.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean active = (playlist.isSameAs(audioService.getPlaylist()));
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!active))) {  // Start the autoplay if stopped, or if paused while playing a different list
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoPlayPending) {
          boolean active = (playlist.isSameAs(audioService.getPlaylist()));
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!active))) {  // Start the autoplay if stopped, or if paused while playing a different list
            playTrack(0);
          }
        } else {
          // Returns without touching autoPlayPending when no autoplay was requested.
          return;
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * -1 for either swatch means none; the toolbar swatch becomes the control bar's background and
   * the content swatch tints the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int contentSwatch) {
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(contentSwatch);
  }

  /**
   * themeColor becomes the swatch, or the toolbar theme's text color when -1; it tints the play,
   * pause and stop icons with SRC_IN and colors the title and time texts. secondaryColor is
   * derived from it through ThemeUtils.getActiveColor.
   */
  private void applyColorTheme(int colorParam) {
    int color = colorParam;
    if (color != -1) {
      themeColor = color;
    } else {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
      }
    }

    secondaryColor = themeColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, resId), themeColor);
    }

    // Update the colors of the controls to the one we've just set
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null)
      v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    v = (ImageView) findViewById(R.id.pause);
    if (v != null)
      v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setTextColor(themeColor);
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(themeColor);
    v = (ImageView) findViewById(R.id.stop);
    if (v != null)
      v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Called when the activity is being recreated for a configuration change, so configChanging
   * marks that case until the next onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Creates our options menu, and disable items if needed
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is forced to always show with its icon when shareMenuVisible, else removed. Refresh
    // stays only when needRefreshAction, and an expansion requested before the menu existed is
    // applied now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem itm = menu.findItem(R.id.share);
      if (itm != null) {
        itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (itm != null) {
          itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          itm.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending)
        updateRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands over to the parent's three-argument onCreateOptionsMenu with the inflater.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Moves the list to the position, then asks the service to play that index through a started
   * intent. Nothing plays unless the adapter has an item there and a service reference exists.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter, so the check uses what the list shows at that row.
    final AudioItem currentItem = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;
    if (currentItem != null) {
      // Play the sound
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent si = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        si.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
        startService(si);

        // Dropping the title view makes refreshNowPlaying reset the title from the service.
        trackTitleView = null;

        // If the service is known but unbound, it is bound again with the same play intent.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(si, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
          refreshNowPlaying();
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play resumes the list's current index, or 0 with no list.
        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio112556");
      }
    } else if (id == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else if (id == R.id.stop) {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else if (id == R.id.prev) {
      // With this list active, previous and next go to the service; otherwise only the local
      // list's cursor moves and the rows rebind, without playing.
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  // Handle a single click on one of the items in the list
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio112556");
  }

  /**
   * The saved PLAYLIST_MODE wins; without it the list's mode, then the service's, then SEQUENTIAL.
   * A saved name that is not a ShuffleMode makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null)
      result = Playlist.ShuffleMode.valueOf(savedMode);

    if (result == null) {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return result;
  }

  /**
   * Unlike shuffle, the list's repeat mode wins over the saved REPEAT_MODE, which is used only
   * with no list and defaults to OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    if (playlist != null)
      return playlist.repeatMode;
    return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Sets the mode on this list and on the service's list, which may be the same object, then saves
   * it.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null)
      audioPlaylist.shuffleMode = shuffleMode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * The service gets the mode through setRepeatMode, the list directly, and then it is saved.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * With a title, artist, album and year are appended in brackets, for example "Song (Artist,
   * Album)". Remote items also get a space and their file name. Without a title the file name is
   * used. A non-empty result is wrapped in listening_to; an empty one is returned as is.
   */
  private String describeItem(AudioItem item) {
    String trackDescription = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String value1 = item.artist;
        String value2 = item.album;
        String value3 = item.year;
        boolean HaveValue1 = (value1 != null) && (value1.length() > 0);
        boolean HaveValue2 = (value2 != null) && (value2.length() > 0);
        boolean HaveValue3 = (value3 != null) && (value3.length() > 0);

        // Example with only album "B" and year "1999": "Song" becomes "Song (B, 1999)".
        if ((HaveValue1) || (HaveValue2) || (HaveValue3)) {
          title = title + " (";
          if (HaveValue1) {
            title = title + value1;
            if (HaveValue2) {
              title = title + ", " + value2;
            }
            if (HaveValue3) {
              title = title + ", " + value3;
            }
          } else {
            if (HaveValue2) {
              title = title + value2;
              if (HaveValue3) {
                title = title + ", " + value3;
              }
            } else {
              if (HaveValue3) {
                title = title + value3;
              }
            }
          }
          title = title + ")";
        }

        if (item.showsUrl()) {
          if (title.length() > 0)
            title = title + " ";
          title = title + item.url;
        }

        trackDescription = title;
      } else {
        // Without a title the URL is used; with neither the result is "".
        title = item.url;
        if ((title != null) && (title.length() > 0)) {
          trackDescription = item.url;
        }
      }
    }

    return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
  }

  /**
   * Adds entries whose group id selects the action and whose item id carries the row position,
   * read back by onContextItemSelected. Track info needs a non-null item; the ringtone entry also
   * needs isOnWifi.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, final int position) {
    if (playlist == null)
      return;

    if (!playlist.isValidIndex(position))
      return;

    AudioItem selectedItem = playlist.getItem(position);
    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if ((ringtoneAllowed) && (isOnWifi()))
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Reads the row from the item id and the action from the group id. Sound actions go to the
   * storage step when settings are writable, else to the write-settings step first; a disallowed
   * sound action is consumed without effect.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    int groupId = -1;
    // An item id of -1 carries no row, so the parent handles it.
    if (position != -1) {
      groupId = item.getGroupId();
    } else {
      // There was no item id, so just bail out.
      return super.onContextItemSelected(item);
    }
    switch (groupId) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestSettingsPermission(1, position);
          }
          break;
        }
        return true;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestSettingsPermission(2, position);
          }
          break;
        }
        return true;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestSettingsPermission(3, position);
          }
          break;
        }
        return true;

      case 4:
        if (shareAllowed) {
          String trackDescription = "";

          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              trackDescription = describeItem(selectedItem);
              // With no title or URL, the share text names the default color through listening_to.
              if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
              }
              shareIntent = new Intent();
              shareIntent.setAction(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 6:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            // Only records the item; onPrepareDialog for dialog 3 starts the lookup.
            pendingItem = selectedItem;
            showDialog(3);
          }
        }
        return true;

      case 11:
        // Start download and play
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
            // Each pending intent gets its own request code from RequestCodes.next.
            int requestCode = RequestCodes.next();
            String title = selectedItem.title;

            // Set up an intent for the service to fire to start playback
            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio112556_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);

            Intent loadIntent = Radio112556_PlaylistManager.createLoadIntent(this, "Radio112556_playlist.json");
            // A pending load intent for the same playlist file travels with the play intent.
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            // The cache service fires this pending intent once the download completes
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // With the cache service bound the download starts directly; otherwise a DOWNLOAD
              // intent starts it with autoplay and the pending play intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(selectedItem.url, false, true, playPendingIntent);
              } else {
                Intent cacheDownloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheDownloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
                cacheDownloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                cacheDownloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(cacheDownloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio112556");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;

      case 12:
        // Start download without playing
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
            // Same split as above, without autoplay.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.url);
            } else {
              Intent cacheDownloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheDownloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
              cacheDownloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
              startService(cacheDownloadIntent);
            }
          }
        }
        break;

      case 13:
        // Cancel the download in the cache service
        if ((playlist != null) && (audioCacheService != null)) {
          // Cancelling needs the bound cache service; without it nothing happens.
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null)
            audioCacheService.cancelDownload(selectedItem.url);
        }
        break;

      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio112556");
        break;

      case 16:
        // Pause and stop act only on the service's current track of this list.
        if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pi = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pi);
        }
        break;

      case 17:
        if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent si = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(si);
        }
        break;

      case 18:
        // Reset best position
        boolean changeMade = false;
        // Nothing changes without both a service and a list; otherwise rows rebind when a reset
        // was made.
        if ((audioService != null) && (playlist != null)) {
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
            // Current playlist and current track: reset playback and the cache item's progress
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
            }
            changeMade = true;
          } else if (audioCacheService != null) {
            // Otherwise just reset the cache item's progress
            audioCacheService.setProgress2(playlist.getUri(position), 0);
            changeMade = true;
          }

          if (changeMade) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      case 19:
        // Delete the cache item on the service
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(selectedItem.url);
            } else {
              Intent cacheDeleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheDeleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
              startService(cacheDeleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * False while no service reference exists, so the receivers and controls then leave the screen
   * alone.
   */
  private boolean isPlaylistActive() {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  // Options Menu stuff
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items not handled here, plus the shuffle items, fall through to the parent.
    boolean consumed = true;

    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.repeat_mode_all:
        // Repeat items need a list; without one the parent may handle them.
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          consumed = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          consumed = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          consumed = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        consumed = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        consumed = false;
        break;

      case R.id.share: {
        String trackDescription = "";
        // From the service: the now playing text unless empty or no_track, plus a space and the
        // item's URL when it shows one. Otherwise describeItem of the list's current item, and
        // finally the default color name.
        if ((audioService != null) && (audioService.hasTrack())) {
          String songTitle = audioService.getNowPlayingText();
          if ((songTitle != null) && (songTitle.length() > 0) && (!songTitle.equals(getString(R.string.no_track))))
            trackDescription = getString(R.string.listening_to, songTitle);

          AudioItem pendingItem = audioService.getCurrentItem();
          if (pendingItem != null) {
            if (pendingItem.showsUrl()) {
              if (trackDescription.length() > 0)
                trackDescription += " ";

              trackDescription += pendingItem.url;
            }
          }
        } else if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            trackDescription = describeItem(currentItem);
          }
        }

        if (trackDescription.length() == 0) {
          trackDescription = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
        }

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        startActivity(shareIntent);
        break;
      }

      case R.id.refresh:
        savePlaybackState();  // Make sure we will restore the scroll position and play status after refreshing
        refreshPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio112556");
        Analytics.trackDiagnostic("Radio", "Refresh", null);
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;

      default:
        consumed = false;
        break;
    }

    // The parent's answer counts only when this class did not consume the item.
    if (!consumed)
      if (super.onOptionsItemSelected(item))  // See if the parent handles it before finishing
        consumed = true;

    return consumed;
  }

  /**
   * Checks each playlist row against the cache service and the player in the background and
   * rebinds the list when anything changed. activity must be set before execute, as doInBackground
   * reads its fields.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio112556 activity;

    @Override
    protected void onPostExecute(Object result) {
      boolean anyChanges = (Boolean) result;

      // A cancelled task leaves the list alone even if changes were made.
      if (isCancelled())
        return;

      if (anyChanges) {
        RecyclerView it = activity.recyclerView;
        if (it != null) {
          RecyclerView.Adapter adapter = it.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean anyChanges = false;

      // Check each item in the playlist and update its cache status if needed
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Both flags are read once per run from NetworkState.
        boolean cacheUsable = NetworkState.isCacheAvailable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean playlistActive = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
          // Off this list, a placeholder item stands in for the active one, so rows are compared
          // against it instead.
          AudioItem activeItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // The loop checks isCancelled on each row so a cancel from onStop ends it early.
          for (int i = 0; (i < size) && (!isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;

            String fileName = item.url;
            boolean currentItem = item.isSameAs(activeItem);

            if (activity.audioCacheService.hasCacheEntry(fileName)) {
              // Step 1: Verify that cache files still exist for items marked as cached
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
              if (cacheItem.cached) {
                if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                  activity.audioCacheService.setItemFlag(fileName, false);
                  anyChanges = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // It is marked as downloaded, but has no cache file flag
                if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(fileName, true);
                } else {
                  activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE); // The file wasn't there, even though it was downloaded
                }

                anyChanges = true;
              }

              // Step 2: Resume queued downloads and turn off stuck states
              CacheItem.CacheState state = cacheItem.state;
              // A queued row is downloaded only when downloads are allowed and the item is
              // downloadable and not live.
              if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
                if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  activity.audioCacheService.download(item.url);
              } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistActive) || (!currentItem))) {
                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                anyChanges = true;
              }
            }

            // The current track takes its status from the player: STREAMING or PLAYING while
            // playing, PAUSED while paused.
            if ((playlistActive) && (currentItem)) {
              if (activity.audioService.isPlaying()) {
                AudioCacheService it = activity.audioCacheService;
                if (activity.audioService.isStreaming())
                  it.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                else
                  it.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
              } else {
                // Any other player state leaves the row and anyChanges alone.
                continue;
              }

              anyChanges = true;
            }
          }
        } else {
          // Without a player only the cache file checks run; rows that already agree skip through
          // continue and do not count as changes.
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;

            String fileName = item.url;
            if (activity.audioCacheService.hasCacheEntry(fileName)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
              if (cacheItem.cached) {
                if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                  continue;
                activity.audioCacheService.setItemFlag(fileName, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(fileName, true);
                } else {
                  activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                }
              }
              anyChanges = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService it = activity.audioCacheService;
      }

      // Boxed for the raw AsyncTask; onPostExecute unboxes it.
      return new Boolean(anyChanges);
    }
  }

  // Called by the helper classes Radio112556_StreamInfoListener, Radio112556_MetadataTrackInfoListener and
  // Radio112556_AssetErrorTrackInfoRunnable.
  static void showStreamInfo(Radio112556 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

  /**
   * Lets the helper classes reset the dialog scroll to the top.
   */
  static void resetTrackInfoScroll(Radio112556 owner) { owner.trackInfoScrollY = 0; }

  /**
   * Lets the helper classes drop the running lookup, so cancelling dialog 3 no longer tries to
   * stop it.
   */
  static void clearTrackInfoTask(Radio112556 owner) { owner.trackInfoTask = null; }

  /**
   * Lets the helper classes clear the pending item, so a recreated dialog 3 does not restart the
   * lookup.
   */
  static void clearTrackInfoItem(Radio112556 owner) { owner.pendingItem = null; }
}
