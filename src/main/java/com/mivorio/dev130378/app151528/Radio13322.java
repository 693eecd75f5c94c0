/*
 * Shows a radio playlist in a RecyclerView and drives a separately bound AudioService by sending
 * it start-service intents for play, pause, stop, next and previous. When the playlist comes from
 * the resource arrays through Radio13322_PlaylistManager, it is loaded, expanded and saved by that
 * service, and each result comes back as a local broadcast that replaces the shared playlist field
 * and is handed on to the player. Receivers and the service binding are set up in onStart and torn
 * down in onStop, so updates reach the screen only while it is started. Context menu rows start
 * two further flows: a track info fetch (pendingTrack, then a progress dialog, then a background
 * task, then showTrackInfo) and a set-as-sound flow that passes through the write-settings and
 * storage permission checks before calling SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this three times when it builds
 * the adapter, so these callbacks only fire once an adapter exists.
 */
public class Radio13322 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Lowercases the fixed prefix and appends "_event", giving "radio_event" for the current text.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes each one and onCreate reads
     * it back, so a key renamed in one place and not the other silently loses that value across
     * recreation.
     */
    private static final String K_LAST_7_HTML = "LastBad7Html";
    private static final String K_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String K_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String K_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String K_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String K_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String K_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String K_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String K_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String K_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String K_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String K_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String K_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String K_STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog; the track info
     * flow shows DIALOG_GET_TRACK_INFO first and DIALOG_TRACK_INFO once the data is ready.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * These values are 1, 2 and 4, the same as RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM; setAsSound and getSoundTypeName compare them against those platform
     * constants, so any other value makes getSoundTypeName throw IllegalArgumentException.
     */
    private static final int ACTION_TYPE_RINGTONE = 1;
    private static final int ACTION_TYPE_NOTIFICATION = 2;
    private static final int ACTION_TYPE_ALARM = 4;
    /**
     * PLAYLIST_FILENAME names the playlist file in every load, save and expand command and in the
     * load intent attached to download-and-play; PLAYLIST_KEY is the expander folder, and it is
     * also the asset path prefix whenever playlist is null.
     */
    private static final String PLAYLIST_FILENAME = "Radio13322_playlist.json";
    private static final String PLAYLIST_KEY = "Radio13322/radio_playlist_151528_130378_13322";

    /**
     * Shared by every instance because it is static; isParentReachable only asks it whether the
     * "material" theme is active.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    private static boolean initialized = true;

    /**
     * These codes serve both as runtime permission request codes and as the selector for the sound
     * type in checkSoundPermission and onRequestPermissionsResult; REQUEST_WRITE_SETTINGS has its
     * own value so onActivityResult can tell the system settings screen apart.
     */
    private static final int REQUEST_SAVE_FILE_RINGTONE = 1;
    private static final int REQUEST_SAVE_FILE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_FILE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the results of the load, expand and save commands that loadPlaylist,
     * expandPlaylist and savePlaylist send to Radio13322_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; it is also true when the service holds no list. The new list is pushed
                // to the service only in that case, which leaves a service that is playing another
                // screen's list untouched.
                final boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the swap because readRepeatMode and getPlaylistMode
                // fall back to the current playlist's modes when no preference is stored; reading
                // them afterwards would take the values stored in the freshly loaded list instead.
                final Playlist.RepeatMode repeatMode = readRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands its result over through a static slot rather than the intent;
                // a null result keeps the list that is already shown.
                final Playlist newList = Radio13322_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist copies the service's current index and player state into the
                    // new list, refreshList rebinds the adapter and restores the scroll position,
                    // and savePlaylist writes the list back to PLAYLIST_FILENAME.
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // When playback of this list is paused, the blinker is restarted so the time
                    // text keeps flashing after the list swap.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the list is rebuilt from the resource arrays;
                // expandPlaylist also shows the refresh progress until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as the loaded case but without savePlaylist, because the
                // expand request sets SAVE_AFTER_EXPANDING and leaves saving to the manager; the
                // playback UI is not refreshed here.
                final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode newRepeatMode = readRepeatMode();
                final Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Radio13322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    applyPlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no list, so the progress indicator ends on
                // every PLAYLIST_EXPANDED broadcast.
                hideRefreshItem();
            } else if ("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name, since valueOf throws on
                // unknown text; only an expanding error has a visible effect, which is to end the
                // refresh progress.
                final String statusCode = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles state, position, title and error broadcasts from AudioService, and is registered
     * only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started from another list never moves these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                final String playstate = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState; valueOf throws on null
                // or unknown text.
                switch (AudioService.PlaybackState.valueOf(playstate)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, any blinking stops with the time text left visible, and progress
                    // resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The blinker toggles the time text on each tick, which makes it flash while
                    // playback is paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // seekBar is looked up again because onStop clears the cached reference; the
                    // time view is forced visible in case the blinker last hid it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last text passed to setTrackTitle; the title is
                        // cleared on stop except when it already reads the no-track message, which
                        // stays on screen.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // and refresh the list also -- the selected view state might have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read SEEK_POSITION, defaulting to 0; the same number feeds the
                // seek bar and the formatted time text.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. When the player is stopped
                // and the title is not already that string, the text is blanked: for example, a
                // stop while "Song A" is shown followed by "Song A" arriving leaves the title
                // empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a broadcast without a
                // message changes nothing.
                final String msg = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The last title passed to setTrackTitle, kept even when the view is missing; it is saved
     * under K_STATUS_TEXT and shown again in onCreate.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; methods that use it check for null first
     * because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none;
     * onServiceConnected or refreshList plays it, whichever first sees both the service and a
     * playlist, and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The list shown in the RecyclerView; it is replaced by playlist manager broadcasts, by the
     * in-place build in onCreate, or by the service's own instance in onServiceConnected so that
     * both share one current index.
     */
    private Playlist playlist;
    /**
     * -1 means unset, and onCreate fills in the default; its color name is the share text used
     * when no track label can be built.
     */
    int accentColor = -1;
    private boolean playFirstOnLoad;
    /**
     * Together with pendingPermissionType this holds the REQUEST_SAVE_FILE_* code and the playlist
     * position while a permission flow runs, with -1 meaning none; both are saved in the instance
     * state so they survive a recreation while the settings screen is open.
     */
    private int pendingPermissionRequest = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from
     * onServiceConnected until a disconnect or onStop; onStart checks both so it never binds
     * twice.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Cancelable playlistTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True when the playlist is built by the playlist manager from the resource arrays; it then
     * keeps the refresh action and saves on stop. False when onCreate builds the list in place.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Keeps the refresh menu item; it is set when the list is expandable and is saved with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created, and also when the refresh item was removed; showRefreshItem
     * and hideRefreshItem treat null as "menu not ready".
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * View references are looked up lazily; onStop clears trackTitleView and seekBar so they are
     * found again after a restart. refreshPlaybackUi sets the title only while trackTitleView is
     * null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; track info
     * callbacks use it to defer dialog changes.
     */
    private final Handler handler = new Handler();

    // toggles the time display while playback is paused
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Reads the service position on each run and re-posts itself after 1000 ms for as long as the
     * service is playing, so the chain ends by itself after a pause or stop. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar here and on the time view in the
                        // other branch; onDestroy removes it from both.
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
        }
    };

    /**
     * Once bound, the service is reconciled with this screen's playlist, and any pending auto-play
     * request is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks on audioService cover the case where the reference held by the
            // binder is empty.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Without a playlist or a service there is nothing to reconcile; the UI has already
            // been refreshed above.
            if (playlist == null || audioService == null)
                return;

            final Playlist serviceList = audioService.getPlaylist();

            // An idle service with no list gets this screen's list, with auto-play off. If the
            // service already plays a list with the same identity, the screen adopts the service's
            // instance so the index and state it shows match the playback. A different list is
            // left alone.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }

            // A pending launch index is played once now that the service exists, and is then
            // cleared so it is not replayed after the next reconnect.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                playTrack(0);
                playFirstOnLoad = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds to the audio cache service, which download, cancel and delete actions call directly
     * when it is available and reach through start commands otherwise.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13322_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // playlistTask is dropped along with the binding.
            playlistTask = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the "material" theme.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio13322_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A primary color of -1 means the swatch has none, so the controls keep their background; the
     * text and icon tint is reapplied either way, falling back to the theme when secondaryColor is
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * playlist source is decided after the saved state has been read, because the restored track
     * info flags change how old a cached playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13322_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID the inflated root keeps the id set in radio_controls instead of taking
            // the stub's id; a null result from inflate hides the stub.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views from radio_controls can
        // be found; a missing button just gets no listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler, since the next calls do not check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorNames.getDefault(this);

        boolean showingTrackInfo = false;
        boolean needLaunchTask = false;

        // A restored pendingTrack means a track info fetch was still running when the activity
        // went away; it is refetched when the managed progress dialog is prepared again, and
        // needLaunchTask changes the cache age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(K_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(K_LAST_7_HTML);

            // check for a track info task that was launched but not finished
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(K_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                needLaunchTask = true;
            }

            trackInfoTitle = savedInstanceState.getString(K_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(K_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(K_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(K_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(K_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(K_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(K_TRACK_INFO_SCROLL_Y, 0);

            // The last title is put back on screen before the service reconnects and updates it.
            statusText = savedInstanceState.getString(K_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(K_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(K_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(K_PLAYLIST_IS_EXPANDABLE);
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not play the auto-play
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list once it is done.
        if (!Radio13322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13322_track_types, R.array.Radio13322_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // a cached playlist may be up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !needLaunchTask ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // shuffle from the preferences, repeat off and the class name as its id, and
                // refreshList shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Radio13322_track_files, R.array.Radio13322_track_titles, R.array.Radio13322_track_descriptions, R.array.Radio13322_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the restored values
            // stand. A running expansion gets its progress indicator back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13322_track_types, R.array.Radio13322_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio13322_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, banner);

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until a swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 3 both creates the service, through BIND_AUTO_CREATE,
        // and identifies the player type; serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered on each start because onStop unregisters them and
        // sets the fields to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the service is bound and playing this list; onServiceConnected calls
        // it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private int displayRotation = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the action bar with its own icon; the refresh item is kept only when
     * needRefreshAction is set, and a progress request that arrived earlier is replayed now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle and repeat choices pass null as the toast text so no toast appears, and they leave
     * handled false so the base class also processes the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // do not show toast for settings menu
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); // do not show toast for settings menu
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // With no playlist the repeat mode is not stored, and the item goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null); // do not show toast for settings menu
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // do not show toast for settings menu
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // do not show toast for settings menu
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String msg = "";
                // While the service has a track, the message is "listening to" with the
                // now-playing text, followed by the URL when the item shows one; without a track,
                // the playlist's current item is labelled by buildTrackLabel. If both are empty,
                // the accent color's name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }

                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item1.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is stored first so that refreshList can scroll back to it
                // once the expanded list arrives.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio13322");
                Analytics.trackDiagnostic("Radio", "Refresh", null);

                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Play sends the current index, or 0 when there is no playlist, after giving the service this
     * list; next and previous go to the service only when it plays this list, and otherwise just
     * move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio13322");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else // no current playlist
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else // no current playlist
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the stored repeat mode one step along the cycle OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, and shows a toast for the new mode.
            final Playlist.RepeatMode mode = readRepeatMode();
            switch (mode) {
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

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is still saving or expanding, so two writes to the
        // playlist file never overlap.
        if (playlistExpandable && !Radio13322_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when bound or binding; both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and its field set to null so onStart can register a fresh
        // one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so they are looked up again after a restart; hideRefreshItem
        // also resets progressWhenReady.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row, the player state and the current track in the
        // activity's preferences.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Any running track info fetch is cancelled, and the progress updater is removed from both
        // views it may have been posted on, so nothing runs against the destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        View bar = findViewById(R.id.seekbar);
        if (bar != null)
            bar.removeCallbacks(progressUpdater);

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int pendingPermissionType = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the permission is now granted, the stored
        // request continues into the storage check; otherwise the pending pair is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkSoundPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type, and pendingPermissionType holds the playlist
        // position chosen in the context menu; the pair is cleared after every result, denials
        // included.
        switch (requestCode) {
            case REQUEST_SAVE_FILE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, ACTION_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SAVE_FILE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, ACTION_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SAVE_FILE_ALARM: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, ACTION_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Stores the pair first so the asynchronous paths (rationale dialog, permission result) can
     * read it. Without storage permission it either explains and then asks or asks directly; with
     * permission granted it sets the sound at once and clears the pair. The second argument is the
     * playlist position.
     */
    private void checkSoundPermission(int requestType, int type) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is reused so
                                        // onRequestPermissionsResult can pick the matching sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio13322.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SAVE_FILE_RINGTONE:
                    setAsSound(type, ACTION_TYPE_RINGTONE);
                    break;
                case REQUEST_SAVE_FILE_NOTIFICATION:
                    setAsSound(type, ACTION_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SAVE_FILE_ALARM:
                    setAsSound(type, ACTION_TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning to the screen, the list is synced again with the manager's last result:
        // an EXPANDED status triggers a new expansion, and a SAVED status loads the saved file if
        // it is at most a day old.
        if (playlistExpandable) {
            AdHelper.reset();

            // check for playlist expand/load/refresh
            PlaylistStatus status = Radio13322_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    volatile String lastBadHtml;

    /**
     * True only for a non-null URL that differs from lastBadHtml; for example, with lastBadHtml
     * null, any non-null URL gives true, and a null URL always gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Contents of the track info dialog; showTrackInfo fills them, onPrepareDialog shows them, and
     * they are saved and restored with the instance state so the dialog survives recreation.
     * showingTrackInfo is cleared when the dialog is closed or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; the track info context entry sets it, and it is
     * cleared by showTrackInfo, by cancelling the progress dialog, by an asset open failure or by
     * onDestroy.
     */
    AudioItem pendingTrack;
    Cancelable trackInfoTask;
    /**
     * Inflated in onCreateDialog, then read by onPrepareDialog to fill in the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null)
            state.putParcelable(K_GETTING_TRACK_INFO, pendingTrack);
        state.putString(K_LAST_7_HTML, lastBadHtml);
        state.putBoolean(K_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise no offset is
        // written, and onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt(K_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(K_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(K_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(K_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(K_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(K_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(K_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(K_START_PROGRESS_WHEN_READY, progressWhenReady);
        state.putBoolean(K_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(K_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putInt("PendingPermissionRequest", pendingPermissionRequest);
        state.putInt("PendingPermissionType", pendingPermissionType);
        state.putString(K_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Closing the dialog by OK or by cancel clears showingTrackInfo, so the saved
                // state no longer marks it as open.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog gettingTrackInfoDlg = new ProgressDialog(this);
                gettingTrackInfoDlg.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDlg.setIndeterminate(true);
                // Cancelling aborts the fetch and discards the managed dialog so it is not shown
                // again on recreation; this only happens when a task is running.
                gettingTrackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDlg;
            default:
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog is shown, so the info dialog is refilled from the current fields
        // and the fetch starts whenever the progress dialog is prepared with a pendingTrack.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title is replaced by the no-title text; each
                        // optional section below shows its heading, divider and text only when its
                        // value is non-empty.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog content has
                                // been laid out, which restores the offset saved across
                                // recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                       scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask only while isNewBadHtml accepts
                    // the URL; otherwise the dialog opens at once with empty metadata, which shows
                    // the title and description only.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            pendingTrack = item;

                            final StreamInfoTask task = new StreamInfoTask(new Radio13322_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;

                        // shared by the asset and the remote track info tasks
                        final Radio13322_MetadataTrackInfoListener callbacks = new Radio13322_MetadataTrackInfoListener(this, item);

                        if (item.isAsset()) {
                            final MetadataLoader task = new MetadataLoader(callbacks);
                            trackInfoTask = task;

                            AssetFileDescriptor fd;

                            String src = item.url;

                            // Asset tracks are opened relative to the playlist folder when there
                            // is one; for example, folder "f" and URL "a.mp3" open "f/a.mp3".
                            String path = playlist != null ? playlist.folder : PLAYLIST_KEY;
                            if (path != null && (!"".equals(path))) {
                                src = path + "/" + src;
                            }

                            try {
                                fd = getAssets().openFd(src);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // cancel pending task
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks fetch their metadata from the item URL with the same
                            // listener as assets.
                            final RemoteInfoTask task = new RemoteInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed on the next main-thread turn
                    // and a toast reports that there is no info.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);

                                Toast.makeText(Radio13322.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
        }
    }

    /**
     * Clears the task references at once, then on the main thread swaps the progress dialog for
     * the info dialog. Empty metadata gives just the item title; otherwise the song title is added
     * after two line separators, so "Station" and "Tune" become "Station", a blank line, then
     * "Tune". The details block lists online or offline (status not 0 means online), listeners,
     * peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked so their sections are hidden, and the
                    // scroll offset starts at the top for a new track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The label reads title (album, artist, year) then url, with empty parts skipped. For example,
     * title "Song", album "A" and year "1999" give "Song (A, 1999)". Without a title only the url
     * is used and the details are dropped. A non-empty result is wrapped in the listening_to
     * format.
     */
    private String buildTrackLabel(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean showAlbum = item.album != null && item.album.length() > 0;
                boolean showArtist = item.artist != null && item.artist.length() > 0;
                boolean showYear = item.year != null && item.year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    msg = item.title + " (";
                    if (showAlbum) {
                        msg += item.album;
                        if (showArtist) {
                            msg += ", " + item.artist;
                        }
                        if (showYear) {
                            msg += ", " + item.year;
                        }
                    } else {
                        // Without an album, the first detail present opens the list with no
                        // leading comma; for example, artist "B" and year "1999" give "Song (B,
                        // 1999)".
                        if (showArtist) {
                            msg += item.artist;
                            if (showYear) {
                                msg += ", " + item.year;
                            }
                        } else {
                            if (showYear) {
                                msg += item.year;
                            }
                        }
                    }
                    msg += ")";
                } else {
                    msg = item.title;
                }
                if (item.showsUrl()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    msg = item.url;
                }
            }
        }
        // An empty label is returned as an empty string rather than wrapped, so callers can test
        // its length and fall back to their own text.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    private void setTimeText(String timeText) {
        // The time view is found lazily; if the layout lacks it, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices, such as an adapter's NO_POSITION value of -1, are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio13322");
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes the action in its group id and the playlist position in its item id,
        // and onContextItemSelected decodes both; an invalid position adds no entries.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            // The ringtone entry also requires telephony, which hasTelephony assumes when no
            // telephony manager is available.
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the playlist position set in onItemContextMenu, and the group id
        // selects the action.
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // menu groups: 1-4 set as / share, 6 track info, 11-19 download and playback actions
        switch (item.getGroupId()) {
            case 1:
                // If system settings can be written, the storage permission check follows;
                // otherwise the user is sent to the write-settings screen first. Both paths store
                // the request code and position for later.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkSoundPermission(REQUEST_SAVE_FILE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_FILE_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkSoundPermission(REQUEST_SAVE_FILE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_FILE_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkSoundPermission(REQUEST_SAVE_FILE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_FILE_ALARM, position);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the row's label, or the accent color's name when no label can be built; a
                // missing item or playlist shows a toast and nothing is shared.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Setting pendingTrack before showDialog matters: onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrack = audioItem;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download then play: a PLAY command for this position, carrying the playlist id, the
            // manager prefix and a PendingIntent that reloads the playlist file, is wrapped in a
            // PendingIntent and given to the cache service to fire when the download finishes.
            // Each PendingIntent gets a fresh request code so separate downloads do not reuse one
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent cmdIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        cmdIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                        cmdIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            cmdIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
                        }
                        cmdIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio13322_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            cmdIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio13322_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        cmdIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, cmdIntent, 0);
                        if (pi != null) {
                            // The bound cache service is called directly when available; otherwise
                            // a DOWNLOAD start command with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pi);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio13322");
                    }
                    // Returns true even when the item is not downloadable or is a live stream, so
                    // such a choice simply does nothing.
                    return true;
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only, without playing; cancelling a download works only through
                        // a bound cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio13322");

                return true;
            // Pause and stop act only when this row is the track the service is currently playing
            // from this list; otherwise they fall through to the final return true without any
            // action.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets stored progress: for the playing row the service position is reset as well as
            // the cache progress; for other rows only the cache progress is reset, which needs a
            // bound cache service. The rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removeLatest = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        removeLatest = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);

                            removeLatest = true;
                        }
                    }

                    if (removeLatest) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The text color comes from the argument or, for -1, from the toolbar theme's text color;
     * secondaryColor is derived from it through the theme's active color. The play, pause and stop
     * icons and both texts are then tinted with primaryTextColor.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor != -1) {
            this.primaryTextColor = secondaryColor;
        } else {
            int theme;
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }

        this.secondaryColor = this.primaryTextColor;

        int theme;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), this.primaryTextColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryTextColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryTextColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local cursor moves even when the service is missing, so the list highlights the chosen
     * row. trackTitleView is cleared so that refreshPlaybackUi, which sets the title only while it
     * is null, shows the new track's title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        trackTitleView = null;

        // When the service is not yet bound, it is bound with the same play intent, and
        // onServiceConnected refreshes the UI instead.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * The age limit is passed through to the manager as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.action.LOAD", null, this, Radio13322_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list is published to the manager's static slot before the SAVE command, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.action.SAVE", null, this, Radio13322_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio13322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Publishes an empty list that carries only folder, modes and id, then asks the manager to
     * fill it from the four resource arrays and save the result; the application context keeps the
     * command independent of this activity.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app151528.Radio13322.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13322_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio13322_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13322_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13322_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13322_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13322_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshItem();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created on the first call and reused afterwards, with the list swapped
        // in; the saved scroll row is restored from the activity preferences.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13322));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different list; a
            // paused same list is not restarted. The request is consumed either way, while the
            // final reset is skipped when nothing was pending.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstOnLoad = false;
        }
    }

    /**
     * A single Toast is reused so rapid mode changes replace the text instead of stacking toasts;
     * empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * The new mode goes to the service, the local list and the preferences; a null toast text
     * keeps it silent, as menu choices do.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which is separate from the
     * activity preferences used for the scroll position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        // The service's list is updated as well, since it may be a different object from the
        // screen's list.
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins, then the playlist's mode, then OFF; a stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (saved != null)
            return Playlist.RepeatMode.valueOf(saved);
        if (playlist != null && playlist.repeatMode != null)
            return playlist.repeatMode;
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The stored preference wins, then the playlist's mode, then the service's mode, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Requires mounted external storage, a valid non-live item and, for ringtones, telephony; the
     * work is then handed to SetRingtoneService with the item, its folder and the platform sound
     * type, and its result comes back as a broadcast.
     */
    private void setAsSound(int itemIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then opens the system screen that manages this package's
     * write-settings grant; onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(int requestType, int type) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * The same callback handles OK and Cancel and tells them apart by the button id, while a
     * dismissal reaches cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the platform sound type to its display name and throws for any other value.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Only acts when the service already plays a list with the same identity, or holds no list at
     * all. The service's current index is carried over; if that index no longer points at the
     * playing item, the item is looked up by identity and then by URL. For example, playing item X
     * at index 4, found at index 5 in the new list, makes 5 current. The service's state is then
     * copied into the new list.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        final Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
                int index;
            if (!serviceList.equals(playlist)) {
                if (!serviceList.isSameAs(newPlaylist)) {
                    return;
                }
                index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(item.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION is stored as 0; the playlist's player state must be non-null because its
            // name is written.
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index != RecyclerView.NO_POSITION ? index : 0);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service plays a list with the same identity as this screen's list.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null)
            return false;

        return playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // true if the cache file at the given path exists
    boolean hasCachedFile(String path) {
        // The path is resolved through the cache service's getCachePath, and the result is false
        // without a bound cache service or with an empty path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Expanding the action view shows the progress; if the menu is not created yet, the request is
     * kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean update = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            update = true;
        }

        progressWhenReady = update;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons only for this screen's list. The progress updater is
     * removed before it is posted again, so repeated calls never run two update chains.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean shouldShowPause) {

        // Pause is shown only when asked for and the service plays this list, and exactly one of
        // play or pause is visible.
        boolean showPause = shouldShowPause && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk, with network state and
     * with current playback, and redraws the list when any entry changed. It runs in the
     * background and reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13322 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean isWifi = NetworkState.isCacheAvailable();
                final boolean isOnline = NetworkState.isDownloadAllowed();

                // With a service, the item currently playing from this list is matched so its
                // entry can be marked playing, streaming or paused; without a service, only the
                // file checks below run.
                if (activity.audioService != null) {
                    final boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isAudioItemMatch = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A cached entry whose file is missing, or present while the
                            // cache-available check fails, loses its flag. A downloaded but
                            // unflagged entry is flagged when its file is found, or reset to NONE
                            // otherwise.
                            if (cacheItem.cached) {
                                boolean hasCache = isWifi && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasCache) {
                                    activity.audioCacheService.setItemFlag(url, false);

                                    needRefresh = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCache = isWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasCache) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Queued entries are downloaded when downloads are allowed; entries
                            // marked playing or streaming are stopped unless they belong to the
                            // item playing from this list.
                            if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.url);
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                boolean shouldStop = true;
                                if (isPlaylistPlaying) {
                                    if (isAudioItemMatch) {
                                        shouldStop = false;
                                    }
                                }
                                if (shouldStop) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                    needRefresh = true;
                                }
                            }
                        }

                        // The matching item's entry mirrors the service: streaming or playing
                        // while playing, paused while paused.
                        if (isPlaylistPlaying && isAudioItemMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                needRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (isWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The adapter is notified only for an uncancelled run that changed something.
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
