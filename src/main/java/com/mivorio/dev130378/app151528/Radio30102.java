/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop controls that
 * send intents to a bound AudioService, plus a bound AudioCacheService for downloads and cache
 * flags. The playlist either comes from Radio30102_PlaylistManager, which loads, expands and saves
 * it as a JSON file and reports back through local broadcasts handled by PlaylistManagerReceiver,
 * or is built directly from resource arrays when it is not expandable. Playback state, position
 * and now-playing text arrive through AudioServiceReceiver, which updates the title, time text,
 * seek bar and buttons. The playlist field, audioService and a set of flags such as autoPlayTrack,
 * progressPending and the pending sound type are shared by these paths. onStart binds the service
 * and registers the receivers, and onStop unbinds and unregisters them, so broadcasts are only
 * handled while the activity is started.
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
 * Handles the control buttons through onClick, and row taps and row context menus through the
 * PlaylistAdapter callbacks; the adapter is created in refreshPlaylistView with this activity
 * passed in as both listeners.
 */
public class Radio30102 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the stored repeat and shuffle modes to it and pass it to the audio
     * service. NOT_LOADED falls back to expanding the playlist from resources. An ERROR whose
     * status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist file replaces the one on screen; this branch also saves the file
            // again and refreshes the playback controls.
            if ("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, because afterwards the
                // comparison would run against the new playlist. The result is true when the
                // service holds no playlist or holds one matching the old one, and false whenever
                // audioService is null, so the service calls below only run with a bound service.
                boolean servicePlaylistIsCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Both modes are read before the swap because getDefaultShuffleMode falls back to
                // playlist.shuffleMode when no mode is stored; reading it afterwards would return
                // the new playlist's own mode instead of the one the user had.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist newPlaylist = Radio30102_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist, the service and the list untouched.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track index and player state into the new
                    // playlist before the list is redrawn, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Hands the adopted playlist, with the modes reapplied above, back to the
                    // manager to be written to the JSON file.
                    savePlaylistFile();

                    if (servicePlaylistIsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A pause that happened while the screen was away is shown again as a blinking
                    // time text.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be used, so the playlist is rebuilt from resources; the
                // manager then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order of steps as the LOADED branch: the check and the modes are taken from
                // the old playlist before it is replaced.
                boolean servicePlaylistIsCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist newPlaylist = Radio30102_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (servicePlaylistIsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra carries the name of a PlaylistStatus constant; an unknown name
                // makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
                        stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts on this screen. Each broadcast is dropped unless the
     * service is playing this activity's playlist, so state from another playlist never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");

                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is starting: the title is refreshed from the service and the
                    // time is reset to 0:00 with the seek bar at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlaybackButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // On stop the title is cleared, except when it already shows the no_track
                    // text, which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress updates while the
                        // service is playing.
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;

                    // A paused track is shown by blinking the time text until the next Preparing,
                    // Playing or Stopped state.
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state
                // on the current row.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop and until resetProgress finds it, so only the
                // time text is updated in that case; a missing SEEK_POSITION extra is treated as
                // 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

                // Empty text is replaced by the no_track string. While the service is stopped, any
                // other text is blanked unless the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private static boolean sEnabled = true;

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to a parent screen is allowed only when the activity uses the "material"
        // theme.
        return themeHelper.hasTheme(this, "material");
    }

    /**
     * Builds the lowercase event name: "Radio" becomes "radio", so the result is "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio30102_activity_title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad goes into contentAdLayout after the base class has done its own delayed-load
        // work; onCreate calls the same loader once at start.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Used as group ids on context menu entries, while the item id carries the list index.
     * RINGTONE, NOTIFICATION and ALARM (1, 2 and 3) also serve as permission request codes, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
    private static final int CONTEXT_MENU_CACHE_FLAG = 12;
    private static final int CONTEXT_MENU_REMOVE_CACHE_FLAG = 13;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog: one dialog shows track details, the
     * other is the progress dialog shown while they are being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    private TextView trackTitleView;
    private TextView timeCurrentText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction is set; until then a spinner
     * request is kept in progressPending and started once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * True when the playlist is expanded and saved by the playlist manager rather than built
     * directly from resources; restored from the saved state on recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the bound service are available; it
     * is cleared after that attempt.
     */
    private boolean autoPlayPending;

    private Playlist playlist;

    /**
     * URL compared by isNewInvalidHtml: a live stream whose URL equals this value skips the stream
     * info request. It survives recreation through the saved state.
     */
    volatile String lastInvalidHtml;
    /**
     * The trackInfo fields hold the values shown in the track info dialog; onSaveInstanceState
     * stores them and onCreate restores them, so an open dialog can be filled again after
     * recreation.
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
     * Track whose details are being fetched for the progress dialog; it is parcelled into the
     * saved state so onCreate can tell that a fetch was underway.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * The running track info request; onDestroy and a cancelled progress dialog cancel it.
     */
    Cancelable trackInfoTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation; several checks compare it against the no_track
     * string.
     */
    private String statusText;
    /**
     * -1 means not chosen yet; onCreate replaces it with ColorNames.getDefault, and the share
     * fallbacks pass it to ColorNames.getName.
     */
    int appNameResId = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBinding is set before bindService and serviceBound once connected; onStart binds only
     * when both are false, and onStop unbinds when either is true, so a bind still in progress is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Stores the bound audio service and reconciles its playlist with this screen's before any
     * pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the null checks below tolerate a
            // null result from get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so a track already playing shows its title and
            // time as soon as the service connects.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist matching this one, the
                // screen adopts the service's own instance so both share one current index and
                // state. A non-matching one is left alone. A null or empty service playlist is
                // replaced by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes priority over autoPlayPending;
                // both are cleared so the autoplay runs once. For example, AutoPlayTrack 2 plays
                // index 2 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * cacheBound tracks the cache service connection; cacheSyncTask, when set, is cancelled in
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListeners cacheTask;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // Selects the shared cache file, then merges this screen's own cache file into it, in
            // that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio30102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // A lost connection also drops cacheTask.
            cacheTask = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop together with the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ringtone results are not acted on here
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate the set-as-sound entries: while one is false, onItemContextMenu adds no
     * entry for that sound type and onContextItemSelected does not act on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo and the track info error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * shareAllowed gates the row context menu entry; shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share action is shown or removed.
     */
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * Rotation of the default display when the activity was created; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * List index to play automatically, taken from the launching intent on a fresh start; -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick alternates the time text between visible and invisible; stopBlinking stops the
     * runner and forces the text visible again.
     */
    private PeriodicRunner blinkRunner = new PeriodicRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView()
    {
        // Supplies the layout the base activity inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the views, restores saved state, then either asks the playlist manager to load the
     * playlist or builds it directly from resources, depending on whether the playlist is
     * expandable and whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio30102_activity_title);

        // The radio controls are inflated into the music_controls stub; setInflatedId(-1) leaves
        // the inflated view with the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button keeps its listener only if the layout contains it; a missing button stays
        // null and every later use checks for null.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (appNameResId == -1)
            appNameResId = ColorNames.getDefault(this);

        // set when a track info dialog is being restored
        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when the track info dialog was showing or a fetch for it
        // was pending; it sets the playlist load's max age to 0 further down.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

            // The restored title is shown right away rather than waiting for the next broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, so a recreation does not restart the
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver.
        if (!Radio30102_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio30102_track_types, R.array.Radio30102_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes a maximum file age of one day (86,400,000 ms) to the manager, or 0 when a
                // track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, using
                // the stored shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio30102/radio_playlist_151528_130378_30102";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio30102_track_files, R.array.Radio30102_track_titles, R.array.Radio30102_track_descriptions, R.array.Radio30102_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getDefaultShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation these flags were restored from the bundle; on a fresh start they are
            // recomputed so the refresh action appears.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio30102_track_types, R.array.Radio30102_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu usually does not exist yet, so this only sets progressPending, and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio30102_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * toolbarColor -1 means no toolbar colour; the controls background is then left unchanged.
     * dominantColor is passed on, so -1 again falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int dominantColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(dominantColor);
    }

    private int toolbarColor;
    /**
     * Starting colours for the controls until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Tints the play, pause and stop icons and colours the title and time text. The argument is
     * the colour to use; -1 means the text colour of the toolbar theme, and if no toolbar theme is
     * set the previous primaryColor stays in use.
     */
    private void applyThemeColors(int backgroundColor)
    {
        Context themeTextColor;

        if (backgroundColor == -1)
        {
            int colorPalette = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (colorPalette != 0)
            {
                themeTextColor = ThemeUtils.createThemedContext(this, colorPalette);
                backgroundColor = ThemeUtils.getTextColor(themeTextColor);
                primaryColor = backgroundColor;
            }
        }
        else
        {
            primaryColor = backgroundColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's active colour
        // for it when a toolbar theme exists.
        secondaryColor = primaryColor;

        int colorPalette = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (colorPalette != 0)
        {
            themeTextColor = ThemeUtils.createThemedContext(this, colorPalette);
            secondaryColor = ThemeUtils.getActiveColor(themeTextColor, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Resolves the shuffle mode in order: the mode stored in the playlist preferences, then the
     * current playlist's, then the service's, then SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the stored repeat mode and defaults to OFF; a stored name that is not a RepeatMode
        // constant makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Binds the audio service and registers the three local receivers; each receiver is created
     * anew because onStop unregisters it and sets its field to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 3 go with the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
        }

        // Before the connection completes audioService may still be null or from an earlier bind,
        // and updatePlaybackUi does nothing unless the service is playing this playlist.
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart acquired. The playlist file is saved first unless the manager is
     * already saving or expanding, so two writes do not overlap.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio30102_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also done when the bind is still pending, because unbindService cancels a
        // pending connection as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next setTrackTitle or resetProgress looks them up again.
        trackTitleView = null;

        // Stops the one-second progress updates posted to the time text.
        if (timeCurrentText != null)
            timeCurrentText.removeCallbacks(progressRunner);

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this stop is part of a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track info request and stops the blink timer before the base class tears
     * the activity down; the service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        if (blinkRunner != null)
            blinkRunner.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position and the playlist's player state whenever the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * When the screen returns, an expandable playlist is refreshed from the manager: an EXPANDED
     * status triggers a new expansion, and a SAVED one reloads the file with a one-day max age.
     * Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio30102_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Writes the first fully visible row to the activity's own preferences, and the playlist's
     * player state and current index when a playlist exists. -1, when no row is fully visible, is
     * stored as 0; refreshPlaylistView reads listIndex back to scroll there.
     */
    private void savePlaylistState()
    {
        int firstVisibleItemIndex;

        if (playlistLayoutManager != null)
        {
            firstVisibleItemIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor;
                editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which can be a
     * different object, then stores it under PLAYLIST_MODE so getDefaultShuffleMode returns it
     * later. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        Playlist servicePlaylist;

        if (playlist != null)
            playlist.shuffleMode = newMode;

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newMode;

        SharedPreferences preferences = getPlaylistPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Goes through the service's setter and updates this screen's playlist, then stores the mode
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences preferences = getPlaylistPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Finds the time text lazily because onCreate does not look it up; nothing is shown if the
     * layout lacks it.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(timeText);
        }
    }

    /**
     * statusText is updated first, so the text is kept for saving even when the title view cannot
     * be found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void startBlinking()
    {
        if (blinkRunner != null)
            blinkRunner.start();
    }

    /**
     * Only acts when the time view exists; the text is forced visible because the timer may have
     * stopped on an invisible phase.
     */
    private void stopBlinking()
    {
        if (blinkRunner != null && timeCurrentText != null)
        {
            blinkRunner.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * True only for a non-empty file name whose cache path, resolved by the bound cache service,
     * exists on disk; false whenever the cache service is not bound.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Gives the service a new playlist while keeping the service's current track and state. When
     * the service holds a different object with the same content, the current index is carried
     * over; an unrelated playlist makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service playlist's own index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist by item, then by URL; for example, if the playing stream sits at
                    // index 2 in the new list, trackId becomes 2.
                    int trackId = servicePlaylist.getCurrentIndex();

                    if (trackId == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackId), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            trackId = newPlaylist.indexOf(serviceItem);

                            if (trackId == -1)
                                trackId = newPlaylist.indexOfUrl(serviceItem.url);
                        }
                        else
                            trackId = -1;
                    }

                    // An index of -1, or one the new playlist does not have, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackId))
                        newPlaylist.setCurrentIndex(trackId);
                }

                // The state is copied whenever the service has any playlist, so the new playlist
                // shows the same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Makes trackID the current index, hands the playlist to the service and starts the service
     * with its play action and that index. Nothing is started when the adapter has no item at that
     * position or the service is not bound.
     */
    private void playTrack(int trackID)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackID);

        PlaylistAdapter adapter;

        AudioItem audioItem;

        adapter = (PlaylistAdapter) playlistView.getAdapter();

        audioItem = adapter != null ? (AudioItem) adapter.getItem(trackID) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackID);

            startService(intent);

            // Clearing the view reference makes updatePlaybackUi fetch the now-playing text again,
            // since it only sets the title while trackTitleView is null.
            trackTitleView = null;

            // After a disconnect the service is bound again with the same play intent; otherwise
            // the controls are refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android M on, writing system settings such as the ringtone needs the separate
     * write-settings grant; earlier versions need no check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Counts a device as having a phone when no TelephonyManager is returned or its phone type is
     * not PHONE_TYPE_NONE; ringtone entries depend on this.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refreshes the title, time and buttons, but only while the service is playing this playlist.
     * A position of -1 is shown as 0:00. While playing, progressRunner is rescheduled one second
     * ahead, with any earlier post removed first so only one update chain runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();

                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying())
                {
                    if (timeCurrentText != null)
                    {
                        timeCurrentText.removeCallbacks(progressRunner);
                        timeCurrentText.postDelayed(progressRunner, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button is shown and play hidden only when isPlaying is true and the service is
     * playing this playlist; in every other case play is shown and pause hidden.
     */
    private void updatePlaybackButtons(boolean isPlaying)
    {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the seek bar and time from the service's position every second and stops
     * rescheduling itself once the service is no longer playing. A position of -1 shows 0:00.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Reposts on the seek bar when it exists, otherwise on the time text.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunner, 1000L);
                }
                else
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentText.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    /**
     * Dispatches the control buttons. Play, pause and stop are sent as intents to the service.
     * Previous and next go through the service when it is playing this playlist; otherwise only
     * the local current index moves and the rows are redrawn.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.trackEvent("Radio", "Play", "Radio30102");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored or fallback mode
            // when there is no playlist.
            if ((playlist != null ? playlist.shuffleMode : getDefaultShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, using the stored mode
            // when the playlist or its mode is null.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode())
            {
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
    public void onItemClick(int listIndex)
    {
        // Negative positions are ignored; valid ones play immediately and are counted as a play
        // event.
        if (listIndex < 0)
            return;

        playTrack(listIndex);
        Analytics.trackEvent("Radio", "Play", "Radio30102");
    }

    /**
     * Builds a row's context menu only for a valid index. The group id is the action and the item
     * id is the list index, which onContextItemSelected reads back as which.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int listIndex)
    {
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem item;

            item = playlist.getItem(listIndex);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry is added only when the row has an item; otherwise the menu
                // just gets a generic header.
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, matching the check in startSetRingtone.
            if (ringtoneAllowed && hasPhoneService())
                contextMenu.add(CONTEXT_MENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                contextMenu.add(CONTEXT_MENU_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                contextMenu.add(CONTEXT_MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the row actions by group id, with the list index taken from the item id. A case that
     * breaks out of the switch still returns true at the end of the method; only item id -1 and
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == -1)
            return super.onContextItemSelected(item);

        int which = item.getItemId();

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed)
                {
                    // With the write-settings grant the sound is set directly; without it the user
                    // is first asked to allow it, and onActivityResult resumes the request.
                    if (canWriteSettings())
                        setSoundForTrack(CONTEXT_MENU_RINGTONE, which);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, which);

                    return true;
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundForTrack(CONTEXT_MENU_NOTIFICATION, which);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, which);

                    return true;
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundForTrack(CONTEXT_MENU_ALARM, which);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, which);

                    return true;
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    String mime = "text/plain";

                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(which);

                    if (audioItem != null)
                    {
                        // The share text comes from buildNowPlayingText; an empty result falls
                        // back to listening_to with the app name.
                        String playText = buildNowPlayingText(audioItem);

                        if (playText.length() == 0)
                            playText = getString(R.string.listening_to, ColorNames.getName(this, appNameResId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(mime);
                        intent.putExtra(Intent.EXTRA_TEXT, playText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                    return true;
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(which);

                if (audioItem == null)
                    break;

                // Remembers the track and shows the progress dialog; onPrepareDialog then starts
                // the actual fetch for pendingTrackItem.
                pendingTrackItem = audioItem;

                showDialog(DIALOG_GETTING_TRACK_INFO);

                return true;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_STREAM:
            {
                playTrack(which);
                Analytics.trackEvent("Radio", "Play", "Radio30102");
            }
            return true;

            case CONTEXT_MENU_PLAY_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause is only sent when this is the current track of the playlist the
                    // service holds.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which);

                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which);

                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            // Resets the saved position of a track to 0. On the current track the player position
            // is reset as well; for other tracks only the cache service's stored progress changes,
            // and that requires the cache service to be bound.
            case CONTEXT_MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
                    boolean updateService = false;

                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(which), 0);

                        updateService = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(which), 0);

                        updateService = true;
                    }

                    if (updateService)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_FROM_CACHE:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(which);

                if (audioItem == null)
                    break;

                // The cache entry is keyed by the item's URL; without a bound cache service the
                // DELETE is sent as an intent to that service instead.
                String filePath = audioItem.url;

                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(filePath);
                    return true;
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", filePath);
                    startService(intent);
                    return true;
                }
            }

            // Downloads a track that is not a live stream and plays it afterwards. The autoplay
            // PendingIntent carries the track index, player type, playlist id, manager prefix,
            // title and a PendingIntent that loads the playlist file. RequestCodes.next() gives
            // each PendingIntent its own request code.
            case CONTEXT_MENU_CACHE:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(which);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        int notificationId = RequestCodes.next();

                        Playlist playlist = this.playlist;

                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio30102_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);

                        Intent loadIntent = Radio30102_PlaylistManager.createLoadIntent(this, "Radio30102_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item2.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio30102");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        // true is returned even when no PendingIntent could be created and only an
                        // error toast was shown.
                        return true;
                    }
                }
                break;

            // Marks a downloadable, non-live track for caching without autoplay, through the bound
            // cache service or a DOWNLOAD intent.
            case CONTEXT_MENU_CACHE_FLAG:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(which);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        String file = item2.url;

                        if (audioCacheService != null)
                        {
                            audioCacheService.download(file);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", file);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_CACHE_FLAG:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(which);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request first so the permission paths can resume it. With storage permission the
     * matching ringtone type is set and the pending request cleared. Without it the soundType
     * doubles as the permission request code, either after a rationale dialog or straight away.
     */
    private void setSoundForTrack(int soundType, int listIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = listIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (soundType)
            {
                case CONTEXT_MENU_RINGTONE:
                    startSetRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    startSetRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    startSetRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType still holds soundType here, so the result
                                // arrives with the same request code.
                                ActivityCompat.requestPermissions(Radio30102.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
    }

    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Maps the request codes 1, 2 and 3 back to ringtone, notification and alarm and sets the
     * sound only when the first result is granted; for example, code 2 leads to TYPE_NOTIFICATION.
     * The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and a ringtone
     * is refused without a phone; otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int listIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(listIndex))
                    item = playlist.getItem(listIndex);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService())
                {
                    if (soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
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
     * The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position. Closing it by OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running request and removes the
                // dialog, so the next showDialog creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the track info dialog, fills each section and hides the heading, line and text of any
     * empty one. For the progress dialog, starts the fetch that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        AudioItem item;

        if (id == DIALOG_TRACK_INFO)
        {
            TextView textView;
            View heading;
            View line;

            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title is shown as track_has_no_title rather than left
                    // blank.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before layout would not stick.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            item = pendingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewInvalidHtml(item.url))
                    {
                        pendingTrackItem = item;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio30102_StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.url});
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackItem = item;

                MetadataListener remoteListener = new Radio30102_MetadataTrackInfoListener(this, item);

                if (item.isAsset())
                {
                    MetadataLoader metadataLoader = new MetadataLoader(remoteListener);
                    trackInfoTask = metadataLoader;

                    try
                    {
                        String file = item.url;

                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is set and
                        // non-empty, so a file "a.mp3" in folder "F" opens as "F/a.mp3".
                        String fileName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + file : file;

                        metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio30102_AssetErrorTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {item.url});
                return;
            }

            // Reached when there is no pending item, for example after onDestroy cleared it; an
            // error is posted and a diagnostic recorded.
            if (handler != null)
                handler.post(new Radio30102_UnableToGetTrackInfoRunnable(this));
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Records the request, then offers the system write-settings screen for this package. Result
     * code 50 returns through onActivityResult, which retries setSoundForTrack; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int listIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = listIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // On return from the write-settings screen the saved sound request resumes only if the
            // grant now exists and a request is still pending; otherwise it is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        setSoundForTrack(pendingSoundType, pendingTrackIndex);
                }
                else
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True for a non-null URL different from the last one recorded in lastInvalidHtml; null always
     * gives false.
     */
    private boolean isNewInvalidHtml(String url)
    {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Called by the info listeners with the fetched metadata. The request fields are cleared at
     * once, while the dialog change is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            final StreamMetadata metadata1 = metadata;
            final AudioItem item1 = item;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;

                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // counts as having no metadata.
                    if (metadata1 != null && metadata1 != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the station title, two line
                        // separators, then the song title.
                        if (metadata1.getSongTitle().length() > 0)
                            trackInfoTitle = item1.title + newline + newline + metadata1.getSongTitle();
                        else
                            trackInfoTitle = item1.title;

                        int onlineId;

                        // Any non-zero status is shown as online.
                        onlineId = metadata1.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        shoutcast = getString(onlineId) + newline +
                            getString(R.string.metadata_current_listeners, metadata1.currentListeners, metadata1.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata1.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata1.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata1.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item1.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item1.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewInvalidHtml(item1.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ignores empty messages and reuses the single Toast instance.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. An item not marked handled goes on to the superclass, and that
     * includes the two shuffle items, which still change the mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can return
                // to it once the new playlist arrives.
                savePlaylistState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio30102");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices from the menu are applied only when a playlist exists and show no
                // toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shares what the service is playing when it has a track: the listening_to text plus
            // the item's URL when the item shows it. Otherwise the playlist's current item is
            // used, and an empty result falls back to the app name.
            case R.id.share:
                AudioItem audioItem = null;
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUrl())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.url;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();

                        if (trackIndex != -1)
                        {
                            audioItem = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ColorNames.getName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Builds share text from an item: the title followed by the non-empty album, artist and year
     * in parentheses, then the URL if the item shows it. For example, title "T", album "A", artist
     * "B" and year "Y" give "T (A, B, Y)", and without the album "T (B, Y)". Without a title the
     * URL alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String title;

            title = audioItem.title;

            // title followed by album, artist and year in parentheses
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + trackYear;
                        }
                    }
                    else if (haveYear)
                    {
                        title += trackYear;
                    }
                    title += ")";
                }

                if (audioItem.showsUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.url;
                }

                nowPlayingText = title;
            }
            else
            {
                if (audioItem.url != null && audioItem.url.length() > 0)
                {
                    nowPlayingText = audioItem.url;
                }
            }
        }

        // The result is wrapped in the listening-to string; an empty text stays empty.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

    /**
     * Background pass that reconciles the cache entries of this playlist's tracks with the files
     * on disk and with the player state; it returns whether any entry changed so onPostExecute can
     * redraw the list. It reads the activity's fields through radio.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio30102 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = radio.playlist;
            boolean hasChanged = false;

            if (currentPlaylist != null && radio.audioCacheService != null)
            {
                // Both network checks are read once per pass and applied to every track.
                boolean canReadCache = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    boolean isCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row counts as the current track.
                    AudioItem currentItem = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistTrackCount = radio.playlist.size();

                    for (int i = 0; i < playlistTrackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.url;

                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (radio.audioCacheService.hasCacheEntry(uri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                            // A cached flag is cleared when the cache cannot be read or the file
                            // is gone. A DOWNLOADED entry without the flag gets it when the file
                            // exists and is reset to NONE when it does not.
                            if (cacheItem.cached)
                            {
                                // the cache flag is set but the file may be gone
                                if (!(canReadCache && radio.cachedFileExists(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    hasChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (canReadCache && radio.cachedFileExists(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Queued downloads are started only when downloading is allowed and
                            // the track is downloadable and not a live stream.
                            if (canDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    radio.audioCacheService.download(audioItem.url);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack))
                            {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }

                        // current track
                        if (isCurrent && isCurrentTrack)
                        {
                            CacheItem.CacheState status;

                            if (radio.audioService.isPlaying())
                            {
                                status = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            radio.audioCacheService.setItemStatus(uri, status);
                            hasChanged = true;
                        }
                    }
                }
                else
                {
                    int playlistTrackCount = radio.playlist.size();

                    for (int i = 0; i < playlistTrackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.url;

                        if (!radio.audioCacheService.hasCacheEntry(uri))
                            continue;

                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                        if (cacheItem.cached)
                        {
                            // the cache flag is set but the file may be gone
                            if (canReadCache && radio.cachedFileExists(cacheItem.fileName))
                                continue;

                            radio.audioCacheService.setItemFlag(uri, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (canReadCache && radio.cachedFileExists(cacheItem.fileName))
                            {
                                radio.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        else
                        {
                            continue;
                        }

                        hasChanged = true;
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean hasChanged = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and some entry changed.
            if (!this.isCancelled() && hasChanged && radio.playlistView != null)
            {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a playlist from the folder, modes and id only, makes it the manager's current
     * playlist and sends EXPAND with the resource array ids, the JSON file name and a
     * save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio30102_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio30102/radio_playlist_151528_130378_30102";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist expandedPlaylist = expander.build();

        Radio30102_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio30102_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio30102_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio30102_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio30102_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio30102_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressPending
     * remembers the request until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * The pending request is cleared as well, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Asks the manager to load the JSON playlist file, passing the maximum age it is given; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.action.LOAD", null, this, Radio30102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio30102_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent, because the intent carries
     * only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio30102.PlaylistManager.action.SAVE", null, this, Radio30102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio30102_playlist.json");
        Radio30102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. With a playlist and a bound service, a pending autoplay runs here.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio30102));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }

        boolean ready = playlist != null && audioService != null;

        if (ready)
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceUsesPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // The autoplay track starts only if the service is stopped, or paused on another
                // playlist, so a paused track of this playlist is not replaced; autoPlayTrack is
                // cleared even when nothing was played.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsesPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean serviceUsesPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsesPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing pending: autoPlayPending is already false.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity preferences used for the scroll position and player state.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Inflates the radio menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set, starting a spinner requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.radio_list_options_menu;

        inflater.inflate(menuResId, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stores the track info dialog state, the menu flags, the title text and any pending sound
     * request for onCreate to restore. The dialog's scroll offset is read from the live view only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingSoundType", pendingSoundType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
}
