/*
 * An Android screen that shows a fixed list of radio tracks, gets that playlist from a separate
 * playlist manager service or builds it from resource arrays, and controls playback through a
 * bound AudioService. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop undoes both. The receivers update the title, time, seek bar and play/pause
 * buttons from service broadcasts, and swap in playlists that the manager has loaded or expanded.
 * Context menu entries start track-info lookups shown through dialog ids 2 and 3, share text,
 * drive cache downloads, and set ringtones. Setting a ringtone first passes through a
 * write-settings step and then a storage permission step, tracked in pendingRequestCode and
 * pendingPermissionCode.
 */
package com.mivorio.dev130378.app151528;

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

public class Radio88045 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener{
    /**
     * Static, so every instance uses the same helper. It is consulted only by isParentReachable,
     * to test for the "material" theme.
     */
    private static MivorioActivity.ThemeHelper sharedHelper = new MivorioActivity.ThemeHelper();
    /**
     * -1 means no theme color is chosen yet, and onCreate then takes the ColorNames default. The
     * color's name is the fallback share text when no track label can be built.
     */
    int themeColor = -1;
    private int swatchColor;
    /**
     * Last text passed to setTitleText. It is saved under "StatusText" and reapplied in onCreate,
     * and the receivers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own equivalent
     * copy, and the playlist manager receiver replaces it with each loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private View trackInfoView;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private SeekBar seekBar;
    private TextView titleView;

    private LocalBroadcastManager broadcastManager;

    /**
     * The track-info fields are held on the activity rather than in the dialog. onPrepareDialog
     * can then rebuild dialog 2 from them, and onSaveInstanceState carries them across a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. A non-null value saved under
     * "GettingTrackInfo" tells onCreate that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup started by onPrepareDialog for dialog 3. It is cancelled in onDestroy and
     * when the progress dialog is cancelled.
     */
    Cancelable infoTask;
    /**
     * URL checked by isNewBadHtml. A live stream whose URL equals this value skips the stream-info
     * fetch and is shown with empty metadata. The field is volatile, so a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;
    private Toast toast = null;

    private MenuItem refreshItem;
    /**
     * True when the playlist goes through the manager's save, load and expand cycle. It gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the service and the playlist are present, in
     * onServiceConnected or refreshTrackList. Each of those clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Records that refresh progress should be shown. It matters when expanding starts before the
     * menu item exists, so onCreateOptionsMenu can start the progress later.
     */
    private boolean progressActive;

    private boolean retainingInstance;
    /**
     * The two flags are used together. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind that has not connected yet is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags decide which context menu entries appear and whether the chosen entry acts.
     * Ringtone also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinkTimer tick, so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;

    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, where -1 means none. It is read only on a
     * fresh start and reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Starting colors, which applyThemeColors replaces. If the toolbar theme attribute resolves to
     * 0 and no contrast color is given, this starting value stays.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    private CacheSyncTask syncTask;
    private CacheSyncTask cacheTask;

    /**
     * The pending ringtone request: the code is 1 for ringtone, 2 for notification or 3 for alarm,
     * and the second field holds the chosen playlist index. -1 in both means nothing is pending.
     * Both are saved in the bundle, so they survive a trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder carries a reference to the service, and get() can yield null, which is why
        // the later steps test audioService. updatePlaybackUi runs first so the controls match the
        // service as soon as it connects.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service paused on this same playlist starts the time-text blinking, the same
            // indicator the Paused broadcast starts.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback, so
                // later play commands and broadcasts refer to it.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(sp)) {
                    // the service already holds this playlist, use its copy with the current track and playback state
                    playlist = sp;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's copy too, so the rows show the
                    // service's current track and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sp);
                }

                // Pending auto play waits until here because playTrack only sends a command when
                // audioService is set. A specific index wins over autoPlayPending. For example, a
                // launch with AutoPlayTrack=4 plays index 4 and then clears both.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the service is connected, the shared "audio_cache.dat" is selected first, and
            // then this screen's own cache file is passed to loadAndMerge.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio88045_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache task is forgotten when the cache service drops.
            cacheTask = null;
        }
    };

    /**
     * Each tick toggles the time view's visibility, so the time flashes while playback is paused.
     * Every place that stops the timer also forces the view back to VISIBLE, so it never stays
     * hidden.
     */
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (timeView != null)
            {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so polling ends by itself on pause or stop. A position of -1 shows "0:00". Without
     * a seek bar it posts through timeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The order matters here. Views are found first, then saved state is restored, then the
     * playlist is built or requested, because the saved flags decide whether loading can use the
     * one-day age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio88045_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 lets the inflated
        // layout keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Each button is looked up once and may be absent from the layout, hence the null checks
        // before attaching the click listener.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still unset, so an earlier assignment is kept.
        if (themeColor == -1)
            themeColor = ColorNames.getDefault(this);

        // get info from saved instance state
        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, for example
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            if (statusText != null)
                setTitleText(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check intent to see if we were called from notification
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, a playlist that can be expanded is requested from the saved
        // file. Otherwise a playlist is built at once from the four resource arrays.
        if (!Radio88045_PlaylistManager.isSavingOrExpanding(this)) {
            // a saved playlist is loaded if it is no older than a day
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio88045_track_types, R.array.Radio88045_track_files);
            // Setting refreshNeeded here keeps the refresh item in the options menu for playlists
            // the manager can expand.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L); // if rotating, make it seem we loaded right now
            } else {
                // we have no saved playlist, so make a new one
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio88045/radio_playlist_151528_130378_88045";
                Playlist.PlaylistExpander withResources = builder.withResources(this, R.array.Radio88045_track_files, R.array.Radio88045_track_titles, R.array.Radio88045_track_descriptions, R.array.Radio88045_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                this.playlist = withResources.build();
                // Attaches the adapter for the newly built playlist and restores the scroll
                // position.
                refreshTrackList();
            }
        } else { // playlist already exists, it's just pending
            // After a rotation these flags already came from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio88045_track_types, R.array.Radio88045_track_files);
            }
            // An expand still running shows progress. Its end arrives as a PLAYLIST_EXPANDED or
            // ERROR broadcast, and both stop the progress.
            if (Radio88045_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen then adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action and the player type
        // extra travel in the bind intent. serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, i);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, i);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, i);
        }

        // Does nothing until the service is connected. onServiceConnected calls it again then.
        updatePlaybackUi();

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, player state and current track index to the activity's
        // preferences.
        savePlaylistPosition();

        retainingInstance = false;
        return;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Not saved while the manager is already saving or expanding, so two writes of the same
        // file do not overlap.
        if (playlistExpandable && !Radio88045_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when the bind is still pending, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up afresh later. The progress poller is
        // removed from timeView's queue.
        titleView = null;
        seekBar = null;
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }

        // Also clears progressActive, so a stale progress state is not restored.
        stopRefreshProgress();

        return;
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only for expandable playlists. EXPANDED status re-expands from resources, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus s = Radio88045_PlaylistManager.getStatus(this);
            if (s == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (s == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored only when a fetch is in progress. Its presence in onCreate stops the playlist
        // load from using the one-day limit.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingPermissionCode", pendingPermissionCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bestContrastColor) {
        // -1 means no swatch color, and then the controls background is left alone. The contrast
        // color is applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null)
                l.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(bestContrastColor);
    }

    /**
     * bestContrastColor -1 falls back to the toolbar theme's text color. The accent color is then
     * derived from the same theme, using textColor as the default. For example, with -1 and the
     * toolbar_theme attribute resolving to 0, textColor stays unchanged and accentColor equals it.
     */
    private void applyThemeColors(int bestContrastColor) {
        if (bestContrastColor != -1)
            textColor = bestContrastColor;
        else {
            int at = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (at != 0) {
                Context themeId = ThemeUtils.createThemedContext(this, at);
                textColor = ThemeUtils.getTextColor(themeId);
            }
        }

        accentColor = textColor;
        int at = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (at != 0) {
            Context themeId = ThemeUtils.createThemedContext(this, at);
            accentColor = ThemeUtils.getActiveColor(themeId, textColor);
        }

        // SRC_IN tints each icon fully with textColor while keeping its shape's alpha. The title
        // and time text take the same color.
        ImageView v;
        v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(textColor);
        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(textColor);
        v = (ImageView) findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The text is also kept in statusText so it survives a rotation. titleView is looked up only
     * when not cached.
     */
    private void setTitleText(String toastText) {
        statusText = toastText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(toastText);
    }

    private void setTimeText(String toastText) {

        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(toastText);
    }

	@Override
	protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the "material" theme.
        boolean ok = sharedHelper.hasTheme(this, "material");
		return ok;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio88045_activity_title);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with an icon when enabled, and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem stays null when the item is removed. startRefreshProgress and
        // stopRefreshProgress then only change the progressActive flag. progressActive set here
        // means an expand began before the menu existed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only actions marked handled stop here. The shuffle cases leave handled false, so super
        // also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The refresh ends in a PLAYLIST_EXPANDED broadcast, which swaps in the rebuilt
                // playlist.
                savePlaylistPosition(); // save the current position first, so we reload the playlist in the same place later
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio88045");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
            {
                // The share text has three sources in order. First the service's now-playing text
                // plus the item URL when showsUrl. Otherwise the label of the playlist's current
                // item. Otherwise listening_to with the theme color's name. For example, now
                // playing "Jazz" with a shown URL gives listening_to("Jazz") followed by a space
                // and the URL.
                String s = "";

                // start with currently playing track
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, title);
                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.showsUrl()) {
                        if (s.length() > 0)
                            s += " ";
                        s += i.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = formatTrackLabel(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    String color = ColorNames.getName(this, themeColor);
                    s = getString(R.string.listening_to, color);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat modes act only when a playlist exists. Otherwise they fall through to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            boolean b = super.onOptionsItemSelected(item);
            if (b)
                return true;
            return false;
        }

        return true;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info. OK and cancel both clear showingTrackInfo, so a closed
        // dialog is not reopened after a rotation.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            // Cancelling stops the lookup and removes dialog 3. A later showDialog(3) then builds
            // it again, and onPrepareDialog starts a fresh fetch.
            case 3: { // track info progress
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface trackInfoProgressDialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider line and text appear only when its value is non-empty,
        // and all three are hidden otherwise. The title alone falls back to the track_has_no_title
        // string.
        if (id == 2) { // track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading;
                View line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog's views are laid out.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) { // track info progress
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URL equals lastBadHtml skips the network fetch and is shown
                // with StreamMetadata.empty().
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio88045_StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataListener l = new Radio88045_MetadataTrackInfoListener(this, item);

                    // Asset paths are joined with the playlist folder. For example, the folder
                    // "Radio88045/radio_playlist_151528_130378_88045" and the URL "a.mp3" open
                    // "Radio88045/radio_playlist_151528_130378_88045/a.mp3".
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(l);
                        infoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio88045_AssetErrorTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(l);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            } else { // pendingItem == null
                // With no pending item there is nothing to look up, so an error runnable is posted
                // and a diagnostic is recorded.
                if (handler != null) {
                    handler.post(new Radio88045_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * The task state is cleared at once. Dialog work is posted to the main handler, which removes
     * progress dialog 3, fills the fields and then shows dialog 2. showDialog(2) leads to
     * onPrepareDialog, which reads the fields set just before it.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String s = "";
                    // The empty metadata is compared by identity. With real metadata, the title
                    // becomes the item title, two line separators and the song title, and the
                    // stream block lists online status, listeners, peak, maximum and bitrate, one
                    // per line.
                    if (info != null && info != StreamMetadata.empty()) {
                        s = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + s + s + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 reads as offline, and any other value as online.
                        String onlineText = info.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        s = onlineText + s + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s + getString(R.string.metadata_peak_listeners, info.peakListeners) + s + getString(R.string.metadata_max_listeners, info.maxListeners) + s + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The diagnostic label depends on whether the URL differs from lastBadHtml.
                    boolean firstHtml = isNewBadHtml(item.url);
                    Analytics.trackDiagnostic("Radio", "Show Track Info", firstHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns true for any non-null URL that differs from lastBadHtml. While lastBadHtml is null,
     * every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        boolean b = super.onPrepareOptionsMenu(menu);
        return b;
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, applied to the
     * stored playlist index on a grant. A denial does nothing. The pending values are cleared in
     * every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        switch (requestCode)
        {
            case 1: // ringtone
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen opened in
        // requestWriteSettingsPermission. If writing is now allowed, the chain continues with the
        // storage permission. Otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
        if (id == R.id.play) {
            // Play hands the service this playlist first, so the play command's TRACK_INDEX refers
            // to it. The index is the current one, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio88045");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next are sent to the service only when it holds this playlist.
            // Otherwise only the playlist's own cursor moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = (RecyclerView.Adapter)recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = (RecyclerView.Adapter)recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows the new state as a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // For example, ONE_TRACK becomes ALL_TRACKS. A null playlist or repeat mode counts as
            // OFF, so the first click selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) { // indicator shows current state, clicking toggles
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index. onContextItemSelected decodes both.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        return;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio88045");

        return;
    }

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the URL is used, and a non-empty result is wrapped in listening_to.
     */
    private String formatTrackLabel(AudioItem item) {
        // An empty result means no label could be built. Callers test for this and use their own
        // fallback text.
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean flag = false;

                if (album != null && album.length() > 0) {
                    flag = true;
                } else {
                    album = "";
                }
                boolean artistFlag = false;
                if (artist != null && artist.length() > 0) {
                    artistFlag = true;
                } else {
                    artist = "";
                }
                boolean yearFlag = false;
                if (year != null && year.length() > 0) {
                    yearFlag = true;
                } else {
                    year = "";
                }
                // Present parts are joined with ", " inside parentheses. For example, album "A",
                // artist "B" and no year give "Song (A, B)", and only year "2001" gives "Song
                // (2001)".
                if (flag || artistFlag || yearFlag) {
                    s = title + " (";
                    if (flag) {
                        s += album;
                        if (artistFlag)
                            s += ", " + artist;
                        if (yearFlag)
                            s += ", " + year;
                    } else {
                        if (artistFlag) {
                            s += artist;
                            if (yearFlag)
                                s += ", " + year;
                        } else {
                            if (yearFlag) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                } else {
                    s = title;
                }
                // The URL is appended after a space when the item shows it.
                if (item.showsUrl())
                    s = (s.length() > 0 ? s + " " : s) + item.url;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    s = item.url;
            }
        }

        String label = s.length() > 0 ? getString(R.string.listening_to, s) : "";
        return label;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no playlist index, so the item goes to super.
        int i = item.getItemId();
        if (i == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Groups 1 to 3 first need write-settings access, via the system screen. The
                // storage permission comes next, and that step ends by setting the sound.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, i);
                    else
                        requestWriteSettingsPermission(1, i);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, i);
                    else
                        requestWriteSettingsPermission(2, i);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, i);
                    else
                        requestWriteSettingsPermission(3, i);
                }
                break;
            case 4:
                // Sharing falls back to the theme color name when the item gives no label. A
                // missing playlist or item shows the matching error toast instead.
                if (this.shareAllowed) {
                    String s = null;
                    int errorResId = -1;
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            s = formatTrackLabel(currentItem);
                            if (s.length() == 0) {
                                String color = ColorNames.getName(this, themeColor);
                                s = getString(R.string.listening_to, color);
                            }
                        }
                        else
                            errorResId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorResId = R.string.error_no_playlist;

                    Intent share = null;

                    if (s != null) {
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, s);
                    }

                    if (share != null)
                        startActivity(share);
                    else
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                break;
            // Group 6 stores the item and shows dialog 3. onPrepareDialog reads pendingItem and
            // starts the lookup.
            case 6:
                if (this.playlist != null)
                {
                    final AudioItem currentItem = playlist.getItem(i);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        this.pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                boolean sameTrack;
                switch (group) {
                    // Download then play. A PendingIntent for the PLAY action is built, with the
                    // index, player type, playlist id, manager prefix, optional title and a nested
                    // PendingIntent that loads the saved playlist. It goes to the cache service
                    // directly, or in a DOWNLOAD intent when that service is not bound.
                    case 11: { // download and then play this audio item
                        if (playlist == null)
                            return true;
                        AudioItem item2 = playlist.getItem(i);
                        if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
                            return true;

                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two are not merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = item2.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", i);
                        serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (list != null)
                            serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", list.id);
                        serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio88045_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        Intent loadIntent = Radio88045_PlaylistManager.createLoadIntent(this, "Radio88045_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.url, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                download.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            break;
                        }
                        // Reached only when no PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Download only. Live streams and items that cannot be downloaded are skipped.
                    case 12: { // download this audio item
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(i);
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                    download.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    case 13: { // cancel audio item download
                        // Cancelling works only through the bound cache service. Without it
                        // nothing happens.
                        if (playlist == null || cacheService == null)
                            return true;
                        AudioItem item2 = playlist.getItem(i);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                            return true;
                        }
                        return true;
                    }
                    // Groups 14 and 15 both play the track, then reach the analytics event below.
                    case 14: // play this audio item
                    case 15:
                        playTrack(i);
                        break;
                    case 16: { // pause this audio item
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when the service holds this playlist and the
                            // chosen index is its current track.
                            sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                            if (sameTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    }
                    case 17: { // stop this audio item
                        if (audioService != null && playlist != null) {
                            sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                            if (sameTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    }
                    // Reset progress also rewinds the service when the item is the current track.
                    // The cached progress goes to 0 whenever the cache service is bound. For
                    // example, a different track with no cache service changes nothing and skips
                    // the redraw.
                    case 18: { // reset progress of this audio item
                        boolean updated = false;
                        if (audioService != null && playlist != null) {
                            sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                            if (sameTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(i), 0);
                                }
                                updated = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(i), 0);
                                    updated = true;
                                }
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter a = (RecyclerView.Adapter) recyclerView.getAdapter();
                            if (a != null)
                                a.notifyDataSetChanged();
                        }
                        return true;
                    }
                    // Deletion goes to the bound cache service, or otherwise to a DELETE intent
                    // sent to the cache service.
                    case 19: { // delete audio item from cache
                        if (playlist == null)
                            return true;
                        AudioItem item2 = playlist.getItem(i);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.url);
                                return true;
                            } else {
                                Intent delete = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                startService(delete);
                                return true;
                            }
                        }
                        return true;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
                // Only groups 11, 14 and 15 reach this analytics event. The other cases return
                // earlier.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio88045");
                break;
        }

        return true;
    }

    /**
     * The pending values are recorded first, because the answer arrives later in
     * onRequestPermissionsResult. If the permission is already granted, the sound is set at once
     * and the pending values are cleared. Otherwise either the rationale dialog appears first or
     * the request goes out directly, both with the same request code.
     */
    private void requestStoragePermission(int requestCode, int playlistIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionCode = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio88045.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionCode = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the "which" argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.setOnCancelListener(onCancelListener);
        alertBuilder.create().show();
    }

    /**
     * Before Android M there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as lacking telephony. A missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. SetRingtoneService then gets the item, folder
     * and type, and reports back through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int playlistIndex, int type) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // a ringtone can't be used without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
		return getString(resId);
	}

    private static String getEventName() {
        // Lowercases "Radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
     * toasts. Null or empty text is ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The saved "PLAYLIST_MODE" wins, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL. For example, in onCreate before any playlist exists and before the service
     * connects, no saved value gives SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlaylistPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The screen's playlist and the service's playlist can be separate objects, so both are
     * updated before the mode is saved.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String aMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null)
                p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (aMessage != null && aMessage.length() > 0)
            showToast(aMessage);
    }

    /**
     * The service gets the mode through its setter. The saved "REPEAT_MODE" is read back when the
     * manager delivers a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String aMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (aMessage != null && aMessage.length() > 0)
            showToast(aMessage);
    }

    /**
     * The intent carries only the file name. The playlist goes through setCurrentPlaylist, which
     * must be set before the service starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.action.SAVE", null, this, Radio88045_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio88045_playlist.json");
        Radio88045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private boolean isPlayingThisPlaylist() {
		// "Same" is decided by Playlist.isSameAs, not by object identity.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName) {
        // Null, empty or missing names, or an unbound cache service, all count as no file.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    // hands a newly loaded playlist to the service, keeping the service's current track and playback state
    private void reconcilePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over directly. If the service
        // holds another playlist that does not match the new one, nothing changes. If it matches,
        // the current index carries over, found by item or else by URL when the service's index no
        // longer points at its current item. For example, an item now at 5 in the new list sets
        // index 5. A result of -1 leaves the index unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied from the service, so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcast = intent.getAction();
            // Broadcasts about another playlist are ignored, so they cannot change this screen's
            // controls.
            if (!isPlayingThisPlaylist())
                return;

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(broadcast)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// valueOf requires the STATE extra to name a PlaybackState constant exactly.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button and ends
                    // blinking.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // clear any status text except the no track notice
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    // Playing restarts the one-second progress poller through updatePlaybackUi and
                    // ends blinking.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Preparing shows the now-playing text and the pause button, and resets the
                    // position display to zero.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused starts the time-text blinking.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                // Rows are redrawn after every state change so their indicators match.
                RecyclerView.Adapter a = (RecyclerView.Adapter)recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(broadcast)) {
				if (seekBar != null) {
					int p = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					setTimeText(TimeFormatter.format(p));
                } else {
                    int p = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(p));
				}
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, other text is blanked unless the
                // title already shows no_track.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                    }
                }
				setTitleText(s);
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(broadcast)) {
				// nothing to update for a track change
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(broadcast)) {
				// Error messages replace the title text.
				String s = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (s != null)
                    setTitleText(s);
			}
		}

    }

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the player's
	 * state. It returns a Boolean that tells onPostExecute whether to redraw. activity must be
	 * assigned before execute, because doInBackground reads it at once. Cancelling stops the loop
	 * between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio88045 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
			boolean refresh = false;

            if (list != null && activity.cacheService != null) {
                // Files count as usable only when isCacheAvailable holds. Queued downloads start
                // only when isDownloadAllowed holds.
                boolean isWifi = NetworkState.isCacheAvailable();
                boolean isAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no row matches as playing.
                    AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    refresh = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String url = item.url;
                        Radio88045 ac = activity;
                        boolean isPlaying = item.isSameAs(current);
                        if (ac.cacheService.hasCacheEntry(url)) {
                            CacheItem cached = ac.cacheService.getCacheItem(url);
                            // A flagged entry loses its flag when the cache is unavailable or its
                            // file is missing.
                            if (cached.cached) {
                                if (!(isWifi && ac.cacheFileExists(cached.fileName))) {
                                    ac.cacheService.setItemFlag(url, false);
                                    refresh = true;
                                }
                            }
                            else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifi && ac.cacheFileExists(cached.fileName)) {
                                    ac.cacheService.setItemFlag(url, true);
                                } else {
                                    ac.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                            CacheItem.CacheState status = cached.state;
                            // Queued entries start downloading if allowed. PLAYING or STREAMING
                            // entries that are not the current item become STOPPED.
                            if (isAvailable && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    ac.cacheService.download(item.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSame || !isPlaying)) {
                                ac.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // A current item that is neither playing nor paused keeps its stored
                        // status.
                        if (isSame && isPlaying) {
                            // the item being played reflects the player state
                            if (ac.audioService.isPlaying()) {
                                ac.cacheService.setItemStatus(url, ac.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!ac.audioService.isPaused())
                                    continue;
                                ac.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            refresh = true;
                        }
                    }
                }
                else {
                    // Without the service, only the flag and file check runs.
                    int size = activity.playlist.size();
                    refresh = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String url = item.url;
                        Radio88045 ac = activity;
                        if (ac.cacheService.hasCacheEntry(url)) {
                            CacheItem cached = ac.cacheService.getCacheItem(url);
                            if (cached.cached) {
                                if (isWifi && ac.cacheFileExists(cached.fileName))
                                    continue;
                                ac.cacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isWifi && ac.cacheFileExists(cached.fileName)) {
                                    ac.cacheService.setItemFlag(url, true);
                                } else {
                                    ac.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            // A cancelled task does not redraw.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter a = (RecyclerView.Adapter) activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

	} // class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // cache broadcasts need no handling here
        }
    }

    /**
	 * Receives the broadcasts of the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED swaps in the saved playlist, NOT_LOADED falls back to expanding, and EXPANDED
			// swaps in the rebuilt one.
			String broadcast = intent.getAction();

			if ("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds the one being replaced, and then the service gets the new one
                // below.
                boolean trackLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist starts with the stored repeat and the screen's shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio88045_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
					refreshTrackList();
					// The loaded playlist is written back through the manager.
					savePlaylist();
                    if (trackLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
					// A service paused on this playlist restarts the blinking indicator.
					if (audioService != null &&	isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {

                // Same steps as the loaded case without the explicit save, because expandPlaylist
                // asks the manager to save after expanding.
                boolean trackLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio88045_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    reconcilePlaylist(playlist);
					refreshTrackList();

                    if (trackLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}

                // Progress stops whether or not a playlist arrived.
                stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs a PlaylistStatus name. Only ERROR_EXPANDING ends the refresh
					// progress.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
				}
			}
		}

    }

    private SharedPreferences getPlaylistPrefs() {
        // Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own preferences used for the scroll position.
        return this.getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED when no file passes the max
	 * age in milliseconds.
	 */
	private void loadPlaylist(long validInterval) {
        Intent i = new Intent("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.action.LOAD", null, this, Radio88045_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio88045_playlist.json");
        i.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", validInterval);
        startService(i);
	}

	/**
	 * A template playlist is handed over through setCurrentPlaylist along with the four resource
	 * array ids. SAVE_AFTER_EXPANDING makes the manager write the file itself. The end is reported
	 * as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
        Intent playlistManager = new Intent("com.mivorio.dev130378.app151528.Radio88045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio88045_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio88045/radio_playlist_151528_130378_88045";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio88045_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManager.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio88045_track_files);
        playlistManager.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio88045_track_titles);
        playlistManager.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio88045_track_descriptions);
        playlistManager.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio88045_track_types);
        playlistManager.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio88045_playlist.json");
        playlistManager.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManager);
        startRefreshProgress();
		return;
	}

	/**
	 * The adapter is created on the first call and then only given the new playlist. The scroll
	 * position comes from "listIndex", written by savePlaylistPosition.
	 */
	private void refreshTrackList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio88045));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = null;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // see if we need to load the playlist to a service which is preparing or paused on something else
        boolean trackLoaded;
        // A pending auto play runs only if the service is stopped, or paused on another playlist.
        // Either way the request is consumed. For example, autoPlayTrack 3 with the service paused
        // on this playlist plays nothing and resets to -1.
        if (playlist != null && audioService!=null) {
            if (autoPlayTrack >= 0) {
                trackLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !trackLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                trackLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !trackLoaded)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylistPosition() {
        SharedPreferences prefs;
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 becoming 0, so refreshTrackList can
            // scroll back.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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


	/**
	 * The item is taken from the adapter, so nothing plays before refreshTrackList has attached
	 * it. titleView is reset so updatePlaybackUi writes the new title. If the service is not bound
	 * yet, the play intent is also used to bind.
	 */
	private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
				startService(i);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
			}
		}
	}

    /**
     * With the menu item present, its action view expands and the flag stays false. Without it the
     * flag is set, so onCreateOptionsMenu starts progress once the item exists.
     */
    private void startRefreshProgress() {
        boolean show = refreshItem == null;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressActive = show;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressActive = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while titleView is
     * unset. The poller is removed before being posted, so only one copy runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int p = audioService.getPosition();
                setTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean isPlaying) {
        // Play and pause swap visibility. Playing counts only when the service plays this
        // playlist.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static package-level access to this activity's private track-info state.
     */
    static void showStreamInfo(Radio88045 radio, AudioItem item, StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoScroll(Radio88045 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Radio88045 radio) {
        radio.infoTask = null;
    }

    static void clearTrackInfoItem(Radio88045 radio) {
        radio.pendingItem = null;
    }
}
