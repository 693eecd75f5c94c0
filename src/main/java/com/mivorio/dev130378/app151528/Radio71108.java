/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play, pause, title and time views in step with the service's local broadcasts. The
 * playlist is built from resource arrays or, when expandable, loaded or expanded by
 * Radio71108_PlaylistManager, which returns it through a static holder plus a broadcast. onStart
 * binds the service and registers three receivers; onStop unbinds, unregisters and saves. Shared
 * fields carry the playlist, pending auto-play and permission requests, and track-info texts that
 * survive recreation. Context menu entries lead to sharing, ringtone setting, cache actions and an
 * asynchronously filled track-info dialog.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener, so user actions on both the list and the controls arrive at methods of this class.
 */
public class Radio71108 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Playlist shown by the adapter; onServiceConnected may swap it for the service's own instance
     * when both are the same playlist, after which index and mode changes made here also change
     * the object the service holds.
     */
    private Playlist playlist;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Track-info dialog state: populateTrackInfo or the listener classes fill these,
     * onPrepareDialog reads them, and onSaveInstanceState with onCreate carries them across
     * recreation so a visible dialog is rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by TrackInfoResultListener.onError from a task callback and read by isNewBadHtml,
     * hence volatile; it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the track arrays need the playlist manager; it decides whether onCreate loads
     * through the manager, whether onRestart re-checks the manager's status and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and clears refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * onCreate resets this to false; when set, onServiceConnected and refreshPlaylistView start
     * row 0.
     */
    private boolean needsAutoPlay;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found. Saved across recreation.
     */
    private boolean progressWhenReady;
    private CacheListeners infoTask;
    /**
     * The running track-info fetch; the progress dialog's cancel handler and onDestroy cancel it,
     * and each completion path sets it back to null.
     */
    private Cancelable asyncLoadTask;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71108_activity_title);
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean retainEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Resolves the shuffle mode in priority order: the saved "PLAYLIST_MODE" preference, then the
     * current playlist's mode, then the service's, then SEQUENTIAL. A saved string must name a
     * ShuffleMode constant, since valueOf throws IllegalArgumentException otherwise. Example:
     * nothing saved, playlist null, service bound in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistOrder = audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means no request pending; these two hold the request code and the list position while a
     * permission dialog or the settings screen is open, and they are saved across recreation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    int themeColor = -1;
    /**
     * List position from the launching intent's "AutoPlayTrack" extra, or -1; whichever method
     * starts it resets it to -1 so it plays once.
     */
    private int autoPlayIndex = -1;
    private boolean blinkShow = false;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags gate context menu entries and their handlers; with the initial values here, of
     * the four optional entries only share is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Runs on every bind. After storing the service it refreshes the controls and restarts the
     * blink if paused on this playlist, then reconciles playlists: a non-empty service playlist
     * that isSameAs this one replaces the local instance and the adapter's; an empty or missing
     * one is replaced by the local playlist; a different non-empty one is left alone. Then a
     * pending autoPlayIndex plays that row, or else needsAutoPlay plays row 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the same player type this class puts in every PLAYER_TYPE extra;
                        // auto-play is turned off in both paths that adopt or hand over the
                        // playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The index from the launch intent takes precedence; the early return keeps
                // needsAutoPlay from also starting row 0.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                    return;
                }
                if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On each connect the cache service first selects one cache file and then loads and merges
     * this activity's own cache file, in that order. On disconnect infoTask is dropped along with
     * the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio71108_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private PeriodicRunner blinkTask = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Ticks are skipped until currentTimeView has been looked up; afterwards each tick
            // flips visibility, so the text is visible on every other tick.
            if (currentTimeView != null) {
                if (blinkShow) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShow = !blinkShow;
            }
        }
    });

    /**
     * Updates seek bar and time text from the service position and reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 means none is known: the time shows "0:00" and the seek bar receives -1.
     * Without a seek bar the repost goes through currentTimeView instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the playlist comes from the manager, a returning activity re-reads the manager's
     * status: EXPANDED triggers a fresh expansion, SAVED a load that accepts a file up to the
     * 24-hour age; any other status changes nothing. Ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio71108_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L); // 24 hrs
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved repeat and shuffle modes and sync it with the service; only
     * LOADED saves it again and refreshes the controls, and only EXPANDED stops the refresh
     * animation. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one: the new list goes to the service only if it had
                // none or was playing this list.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Falls back to OFF when no mode was saved; a stored name that is not a RepeatMode
                // constant makes valueOf throw.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                final Playlist loadedPlaylist = Radio71108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    // Syncing comes first so the new list takes the service's current index and
                    // state before it is redrawn, saved and possibly handed to the service.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt from resources through
                // expandPlaylist, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                final Playlist loadedPlaylist = Radio71108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    syncPlaylistWithService(playlist);

                    // Unlike the LOADED branch no save is requested here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    refreshPlaylistView();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the animation does not stay
                // on after an empty expansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // affects this screen, by stopping the refresh animation.
                String p = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (p != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(p);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Translates AudioService broadcasts into control updates; every action is ignored unless the
     * service holds this activity's playlist, so playback of another list never rewrites this
     * title or time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on any other
                // value, null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Stopped clears the title unless it is unset or still the no_track text.
                    // Example: a title "Listening to X" becomes empty, while a title equal to
                    // no_track stays.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTitleText("");
                        }
                        break;
                    }
                    // Preparing shows the upcoming now-playing text, switches to the pause button
                    // and zeroes seek bar and time so the previous track's position does not
                    // linger.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing rereads everything from the service, which also restarts the
                    // one-second progress loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Paused keeps the last time text and makes it blink until a later state calls
                    // resetTitleBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no_track string. A real text while the service
                // is stopped is replaced by an empty title unless the current title is unset or
                // no_track, matching the Stopped handling above.
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            trackTitle = "";
                        }
                    }
                }
                setTitleText(trackTitle);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message leave the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with files on disk and with playback: for each
     * playlist item that has a cache entry it corrects the cached flag and status, and when a
     * player service is bound it also starts queued downloads and marks the current track's
     * playing, streaming or paused state. doInBackground returns whether anything changed and
     * onPostExecute then redraws the list. The radio field must be set before execute, since every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71108 radio;

        @Override
        protected void onCancelled() {
            // no-op
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Both network conditions are read once per run, so a change during the loop takes
                // effect only on the next sync.
                boolean allowCaching = NetworkState.isCacheAvailable();
                boolean loadQueueItems = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    // activePlaylist is true when the service holds this list; otherwise
                    // currentTrack is AudioItem.empty(), and because activeTrack is combined with
                    // activePlaylist wherever it is used, no row is then treated as current.
                    boolean activePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    AudioItem currentTrack = activePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int length = radio.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String s = item.url;

                        boolean activeTrack = item.isSameAs(currentTrack);

                        // An entry flagged as cached keeps the flag only while caching is allowed
                        // and its file exists under getCachePath; otherwise the flag is cleared.
                        if (radio.audioCacheService.hasCacheEntry(s)) {
                            final CacheItem cacheItem = radio.audioCacheService.getCacheItem(s);
                            if (cacheItem.cached) {
                                if (allowCaching && radio.isCachedFile(cacheItem.fileName)) {
                                } else {
                                    radio.audioCacheService.setItemFlag(s, false);
                                    hasChanges = true;
                                }
                            } else {
                                // Downloaded but unflagged: it is flagged when caching is allowed
                                // and the file is present, else reset to NONE. Either way the
                                // entry counts as changed.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is downloaded only when downloads are allowed, the
                            // item is downloadable and it is not a live stream.
                            if (loadQueueItems && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set to STOPPED, clearing
                                // status left from earlier playback.
                                if (!activePlaylist || !activeTrack) {
                                    radio.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                        }

                        // Current track is special

                        if (activePlaylist && activeTrack) {
                            // Applied whether or not the item has a cache entry: a playing track
                            // becomes STREAMING or PLAYING depending on the service, a paused one
                            // PAUSED; a stopped current track is left as it is.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
                                }
                                hasChanges = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached-flag reconciliation runs; queued
                    // downloads and playback statuses are left untouched.
                    int length = radio.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String s = item.url;

                        if (radio.audioCacheService.hasCacheEntry(s)) {
                            final CacheItem cacheItem = radio.audioCacheService.getCacheItem(s);
                            if (cacheItem.cached) {
                                if (allowCaching && radio.isCachedFile(cacheItem.fileName)) {
                                } else {
                                    radio.audioCacheService.setItemFlag(s, false);
                                    hasChanges = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The flag is boxed for the untyped AsyncTask result; onPostExecute casts it back and
            // unboxes it.
            return new Boolean(hasChanges);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolObj = (Boolean) result;
            // The redraw is skipped after cancellation, when nothing changed, or when the activity
            // no longer has its list view.
            if (!isCancelled() && boolObj && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Order: inflate the controls into the stub and wire the buttons, set up the list, restore
     * saved state, read the auto-play index, then obtain the playlist, either by asking the
     * manager to load it or by building it in place, and finally set the volume stream, ad,
     * rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71108_activity_title);

        // The stub is replaced by radio_controls; if inflation yields no view the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(0xffffffff);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet set and wired only when found, so a layout
        // lacking one of them is tolerated.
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

        boolean gettingTrackInfo = false;
        // themeColor stays -1 until this default is set; it later supplies the colour name used in
        // share text.
        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track-info fetch was in progress at recreation;
            // gettingTrackInfo then changes the load age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Gets the intent that started this Activity.
        Intent launchIntent = getIntent();
        // The auto-play index is read only on a fresh start; after recreation the same intent
        // would otherwise start the track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // When the manager is not already loading, the resources decide the path. Expandable lists
        // are loaded through the manager, with a max age of 0 instead of 24 hours while a
        // track-info dialog was shown or being fetched; other lists are built here from the four
        // resource arrays and shown at once.
        if (!Radio71108_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71108_track_types, R.array.Radio71108_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L); // 24 hrs
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio71108/radio_playlist_151528_130378_71108";

                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio71108_track_files, R.array.Radio71108_track_titles, R.array.Radio71108_track_descriptions, R.array.Radio71108_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();

                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is mid-load, so no new request is made and the result arrives later as a
            // broadcast. On a fresh start the expandable flags are computed here, after recreation
            // they come from the bundle; an expansion in progress restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71108_track_types, R.array.Radio71108_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio71108_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This activity has media controls on UI so STREAM_MUSIC is volume default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The playlist is put in the manager's static holder before the SAVE request starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.action.SAVE", null, this, Radio71108_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71108_playlist.json");
        Radio71108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The seek bar is looked up lazily because onStop clears the reference; both seek bar and time
     * text are zeroed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved on
     * recreation and checked by the Stopped handling.
     */
    private void setTitleText(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * playlist. Example: the service playing another list gives showPause false, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service is unbound or there is no playlist; otherwise the two playlists
     * are compared with isSameAs.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startTitleBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blink and forces the time visible so it is not left hidden mid-cycle; does nothing
     * until currentTimeView has been looked up.
     */
    private void resetTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int displayRotation = -1;

    /**
     * Creates the adapter on the first call and afterwards only hands it the new playlist, then
     * scrolls to the row saved under "listIndex". With a bound service it starts a pending
     * auto-play only when the service is stopped, or paused on a different list; since && binds
     * tighter than ||, the test reads stopped || (paused && !active). Paused on this list
     * therefore starts nothing, yet autoPlayIndex is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71108);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service the auto-play request is kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (needsAutoPlay) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so needsAutoPlay is left as it is.
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Acts only when the service holds this list. The title is set only while titleView is null,
     * which is the case after playTrack or onStop reset it. The progress loop is removed before
     * reposting so at most one copy runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // Holds getPosition(), the playback position; -1 keeps the text at "0:00".
                    int duration = audioService.getPosition();
                    String s = "0:00";
                    if (duration != -1) {
                        s = TimeFormatter.format(duration);
                    }
                    setCurrentTimeText(s);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * -1 means take the text colour from the toolbar theme; if no toolbar theme is set, textColor
     * keeps its earlier value. accentColor starts as textColor and becomes the theme's active
     * colour when a theme exists. textColor then tints play, pause, stop, title and time.
     */
    private void applyThemeColor(int swatchRgb) {
        if (swatchRgb == -1) {
            int paletteTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                swatchRgb = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, paletteTheme));
                textColor = swatchRgb;
            }
        } else {
            textColor = swatchRgb;
        }
        accentColor = textColor;
        int paletteTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, paletteTheme), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playlistTitle = (TextView) findViewById(R.id.track_title);
        if (playlistTitle != null) {
            playlistTitle.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            //noinspection ResourceAsColor
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the title colour always goes to
     * applyThemeColor, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    /**
     * Returns "radio_event"; the callers here discard it.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean needsReload() {
        return false;
    }

    /**
     * Applies the mode to the service, the local playlist and the "REPEAT_MODE" preference that
     * the playlist receiver reads back on load; commit writes synchronously. A null or empty
     * description, as the menu items pass, shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The mode is set separately on the service's playlist because it may be a different object
     * from the local one; the saved "PLAYLIST_MODE" makes getPlaylistOrder return this mode from
     * now on.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Prepares a newly adopted list before giving it to the service. If the service holds no
     * playlist or one equal to the local field, the list is handed over directly. If it holds a
     * different object that isSameAs the new list, the new list first takes the service's current
     * index and state; a list that is not the same stops here and the service keeps its own.
     */
    private void syncPlaylistWithService(Playlist activePlaylist) {
        if (audioService != null && activePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(activePlaylist)) {
                        return;
                    }
                    // The service's index is used only while its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URL, giving -1 if absent. Example: index 4 names
                    // another item than the one playing, which sits at row 2 of the new list, so 2
                    // is used.
                    int position = servicePlaylist.getCurrentIndex();

                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {

                        AudioItem currentTrack = audioService.getCurrentItem();
                        // can be null
                        if (currentTrack != null) {
                            position = activePlaylist.indexOf(currentTrack);
                            if (position == -1) {
                                position = activePlaylist.indexOfUrl(currentTrack.url);
                            }
                        }  else {
                            position = -1;
                        }
                    }
                    // An invalid or -1 index leaves the new list's own current index untouched.
                    if (activePlaylist.isValidIndex(position)) {
                        activePlaylist.setCurrentIndex(position);
                    }
                }
                activePlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(activePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillisecs; the outcome
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.action.LOAD", null, this, Radio71108_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71108_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager's holder with a list built without the resource arrays but carrying this
     * activity's folder, modes and id, then passes the four array ids so the manager fills it and
     * saves afterwards. The spinner starts at once and stops on PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71108_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio71108/radio_playlist_151528_130378_71108";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio71108_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71108_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71108_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71108_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71108_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71108_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBadHtml);
    }

    /**
     * May run on a task's callback thread, so the dialog work is posted to uiHandler. Task and
     * item are cleared first so the progress dialog's cancel handler no longer sees a running
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata md)  {
        asyncLoadTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    populateTrackInfo(item, md);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's URL differs from
                    // lastBadHtml.
                    String eventLabel = isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackDiagnostic("Radio", "Show Track Info", eventLabel);
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs; showDialog calls onCreateDialog once per id and onPrepareDialog
     * on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    AudioItem trackInfoItem;

    /**
     * Metadata counts as remote when md is non-null and not the StreamMetadata.empty() instance,
     * compared by reference. The title then becomes the item title, two line separators and the
     * song title, e.g. "Station" plus "Song" gives "Station", blank line, "Song"; an empty song
     * title keeps just the item title. Artist, album and year are cleared in both cases.
     */
    private void populateTrackInfo(AudioItem item, StreamMetadata md) {
        String shoutcastInfo = "";
        boolean remoteMetadata = md != null && md != StreamMetadata.empty();
        if (remoteMetadata) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = md.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + md.getSongTitle() : item.title;

            // Status reads online for any non-zero md.status, followed by listeners, peak, maximum
            // and bitrate, one per line.
            shoutcastInfo = (md.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, md.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, md.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A single Toast is created on first use and reused for every later message; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Radio71108.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and brackets when all three
     * are empty. Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
     * Remote items get a space and their URI appended. Without a title, the URI alone is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlayingText = item.url;
            }
        }

        // An empty text stays empty, so callers can fall back to the colour name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * With the menu item present its action view expands now; before the menu is built
     * progressWhenReady stays true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        }
        progressWhenReady = showProgress;
    }

    /**
     * Also clears progressWhenReady, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Records the request and position, then asks the user; OK opens the system write-settings
     * screen for this package, and onActivityResult handles the return. One listener serves both
     * buttons, so the other button, like a dialog cancel, clears the pending values.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int position) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Setting a sound needs mounted external storage, a valid row, a non-live track and, for type
     * 1 (RingtoneManager.TYPE_RINGTONE), a phone radio; each failure shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(position)) {
                    playlistItem = playlist.getItem(position);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Telephony is assumed when no TelephonyManager is available; otherwise a device of
     * PHONE_TYPE_NONE has none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * On return from the settings screen the stored request resumes at the storage-permission step
     * if writing is now allowed, and is dropped if not. Both stored values must be set to resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False when the cache service is unbound or the path is empty; otherwise checks whether a
     * file exists at the cache service's path for it.
     */
    private boolean isCachedFile(String path) {
        boolean exists = false;
        if (audioCacheService != null) {
            if (path != null && path.length() > 0) {
                String filePath = audioCacheService.getCachePath(path);
                File file = new File(filePath);
                exists = file.exists();
            }
        }
        return exists;
    }

    /**
     * Second permission step: ensures storage write access and then sets the sound. Without access
     * a rationale dialog or the system prompt appears, and the request code (1, 2 or 3) later
     * tells onRequestPermissionsResult which sound type to set. With access already granted it
     * sets the sound directly and clears the pending values.
     */
    private void requestRingtonePermission(final int permissionRequest, final int position) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, set when this method started.
                                ActivityCompat.requestPermissions(Radio71108.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            switch (permissionRequest) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;

    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * The request code picks the sound type and the stored position picks the row; a denied or
     * empty result sets nothing. Pending values are cleared afterwards in every case, codes passed
     * to the superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next go through the service
     * only while it holds this list, otherwise they move the local cursor and redraw; shuffle
     * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first makes this list the service's playlist, then starts the play
                    // action at the list's current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71108");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Uses the effective mode, so with no saved preference the first tap on a
                // sequential list turns shuffle on.
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                if (playlistOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Share appears as an always-visible action when enabled; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shuffle items report unhandled after applying the mode, so the superclass also sees them.
     * Refresh stores the scroll row before re-expanding. Share text comes from the service's
     * now-playing text and URL when it has a track, else from the local current item via
     * nowPlayingText, else from the theme colour's name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                isHandled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                isHandled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                isHandled = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isHandled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isHandled = false;
        } else if (itemId == R.id.refresh) {
                savePlaybackPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71108");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared; a shown URL can still be appended
                // after it is skipped.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item1.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = nowPlayingText(currentItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            isHandled = false;
        }

        if (!isHandled) {
            boolean isHandledByParentOptionsItemSelected = super.onOptionsItemSelected(item);
                if (isHandledByParentOptionsItemSelected) {
                    isHandled = true;
                } else {
                    isHandled = false;
                }
        }

        return isHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is written only while the dialog is
     * showing and its view exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

            bundle.putString("TrackInfoTitle", trackInfoTitle);
            bundle.putString("TrackInfoAlbum", trackInfoAlbum);
            bundle.putString("TrackInfoArtist", trackInfoArtist);
            bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
            bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
                bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
                bundle.putString("StatusText", statusText);
                bundle.putInt("PendingPermissionRequest", pendingPermissionRequest);
                bundle.putInt("PendingPermissionType", pendingPermissionType);
    }

    /**
     * Stores the first fully visible row, or 0 if none, under "listIndex" for refreshPlaylistView,
     * plus the playlist's player state name and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; separate from the activity-private getPreferences file
     * that holds listIndex.
     */
    private SharedPreferences getPrefs() {
        return (SharedPreferences)getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71108");
    }

    /**
     * The item comes from the adapter, so nothing plays before the adapter exists or for a
     * position it has no item for. With a service, the list and index go to it and a play intent
     * starts; it binds if not yet bound, else refreshes the controls. titleView is cleared first
     * so refreshPlaybackUi writes the new title.
     */
    private void playTrack(int position)  {
        if (playlist != null) {
            // The index is set even when the method returns early below.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item =  null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Each entry's item id is the list position and its group id the action, which
     * onContextItemSelected decodes. Invalid positions get no menu; the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            MenuItem infoMenuItem = contextMenu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            MenuItem ringtoneMenuItem = contextMenu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            MenuItem notificationSoundMenuItem = contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            MenuItem alarmSoundMenuItem = contextMenu.add(ALARM_SOUND_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            MenuItem shareMenuItem = contextMenu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids matched by the switch in onContextItemSelected.
     */
    private static final int RINGTONE_MENU_GROUP                        = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP              = 2;
    private static final int ALARM_SOUND_MENU_GROUP                     = 3;
    private static final int SHARE_MENU_GROUP                           = 4;
    private static final int TRACK_INFO_MENU_GROUP                      = 6;
    private static final int PLAY_MENU_GROUP                            = 11;
    private static final int PLAY_AND_CACHE_MENU_GROUP                  = 12;
    private static final int CACHE_ACTIONS_MENU_GROUP                   = 13;
    private static final int ACTIONS_MENU_GROUP                         = 14;
    private static final int ACTIONS_SINGLE_CLICK_MENU_GROUP            = 15;
    private static final int ACTIONS_PLAY_MENU_GROUP                    = 16;
    private static final int ACTIONS_STOP_MENU_GROUP                    = 17;
    private static final int ACTIONS_CACHE_MENU_GROUP                   = 18;
    private static final int ACTIONS_DELETE_CACHE_MENU_GROUP            = 19;

    /**
     * Item id -1 and unknown groups go to the superclass; every other case ends with true,
     * including those that break without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemPosition = menuItem.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int itemGroup = menuItem.getGroupId();
        switch (itemGroup) {
            case RINGTONE_MENU_GROUP :
                if (ringtoneEnabled) {
                    // Permission to write system settings is checked first, then storage access;
                    // the position travels with the request through both steps.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, itemPosition);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemPosition);
                    }
                    return true;
                }
                break;
            case ALARM_SOUND_MENU_GROUP :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, itemPosition);
                    }
                    return true;
                }
                break;
            case SHARE_MENU_GROUP :
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null) {
                            String nowPlaying = nowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // fetch. Returns true even when no item was found.
            case TRACK_INFO_MENU_GROUP :
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            // A downloadable, non-live item is played through the cache: the play intent is
            // wrapped in a PendingIntent and handed to the download with autoplay set. It carries
            // the playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // list. Separate RequestCodes.next() values keep the two PendingIntents distinct.
            case PLAY_MENU_GROUP :
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio71108_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71108_PlaylistManager.createLoadIntent(this, "Radio71108_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startServiceIntent != null) {
                            // A bound cache service gets a direct call; otherwise the same
                            // download and autoplay intent go through a DOWNLOAD service intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true, startServiceIntent);
                            } else {
                                Intent audioCacheServiceIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                                audioCacheServiceIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                audioCacheServiceIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", startServiceIntent);
                                startService(audioCacheServiceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71108");
                            return true;
                        }
                        // A null PendingIntent still returns true after the error toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Only downloads the item; the fallback intent sets AUTOPLAY to false.
            case PLAY_AND_CACHE_MENU_GROUP :
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case CACHE_ACTIONS_MENU_GROUP :
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            }
            case ACTIONS_MENU_GROUP :
            case ACTIONS_SINGLE_CLICK_MENU_GROUP :
            {
                playTrack(itemPosition);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71108");
                return true;
            }
            // Acts only on the row that is the service's current track of this list, and then
            // sends a pause.
            case ACTIONS_PLAY_MENU_GROUP :
            {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Same check as the pause entry; sends stop.
            case ACTIONS_STOP_MENU_GROUP :
            {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // For the service's current row the service position is reset as well; for any row the
            // cache progress is zeroed when the cache service is bound. The list is redrawn only
            // if something was reset.
            case ACTIONS_CACHE_MENU_GROUP :
            {
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        }
                        updateView = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                            updateView = true;
                        }
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached file directly when bound, otherwise through a DELETE service
            // intent.
            case ACTIONS_DELETE_CACHE_MENU_GROUP :
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The track-info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach it; OK and cancel both clear showingTrackInfo. The progress dialog's cancel stops a
     * running fetch and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO :
            {
                LayoutInflater secureInflater = LayoutInflater.from(this);
                trackInfoView = secureInflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio71108.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (asyncLoadTask != null) {
                            asyncLoadTask.cancel(true);
                            asyncLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The info dialog shows the title, or track_has_no_title, plus five sections whose heading,
     * line and text are visible only when that string is non-empty. Example: a stream with
     * listener text and no artist shows the shoutcast section and hides artist, album and year.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleView.setText(title);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text is laid out; it is restored only when a description
                            // exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the fetch for trackInfoItem each time the progress dialog is shown. A null
            // item only posts an error toast; live streams query stream info; assets read embedded
            // metadata through an asset descriptor; other items use RemoteInfoTask. Each path ends
            // in showTrackInfo, a listener or the fallback runnable.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new ErrorToastRunnable(this));
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                } else {

                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml is not queried again and is
                        // shown with empty metadata. Any other URI is fetched through
                        // StreamInfoTask.
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;

                            StreamInfoTask shoutcastInfoTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
                            asyncLoadTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        MetadataListener listener = new TrackInfoMetadataListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader cacheUpdater = new MetadataLoader(listener);
                            asyncLoadTask = cacheUpdater;
                            try {
                                String uri = item.url;
                                // Assets are opened relative to the playlist folder when it has
                                // one, e.g. folder "F" and URL "a.mp3" open "F/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                cacheUpdater.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                asyncLoadTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask cacheUpdater = new RemoteInfoTask(listener);
                            asyncLoadTask = cacheUpdater;
                            cacheUpdater.execute(new String[]{item.url});
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Stores the scroll row and playlist position each time the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any fetch and stops the blink before the superclass tears down, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (asyncLoadTask != null) {
            asyncLoadTask.cancel(true);
            asyncLoadTask = null;
        }
        trackInfoItem = null;
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Created on the main thread together with the activity, so runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Binds the player service once per start, with a START action and player type 3; the request
     * flag prevents a second bind before the connection arrives. Each receiver is registered only
     * after onStop has cleared it, keeping registration paired with onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio71108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds, unregisters all three receivers and drops cached views so they are looked up again
     * after restart; the progress loop and spinner stop too.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio71108_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a request is set also covers a bind whose connection has not arrived
        // yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        stopRefreshAnimation();
    }

    /**
     * Used when an asset cannot be opened: dismisses the progress dialog and shows the info dialog
     * with just title and description.
     */
    final class TrackInfoFallbackRunnable implements Runnable {
        final Radio71108 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Radio71108 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.asyncLoadTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle       = item.title;
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
            owner.trackInfoShoutcast   = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Receives metadata for a non-live item: artist, album and year come from it, or are empty
     * when meta is null; then the progress dialog gives way to the info dialog. Null fields in
     * meta are tolerated by onPrepareDialog's checks.
     */
    final class TrackInfoMetadataListener implements MetadataListener {
        final Radio71108 owner;
        final AudioItem item;

        TrackInfoMetadataListener(Radio71108 owner, AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override public final void onMetadataLoaded(final MediaMetadata meta) {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.asyncLoadTask = null;

            owner.trackInfoTitle = item.title;
            if(meta != null) {
                owner.trackInfoArtist = meta.artist;
                owner.trackInfoAlbum  = meta.album;
                owner.trackInfoYear   = meta.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum  = "";
                owner.trackInfoYear   = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoItem = null;
            owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Passes StreamInfoTask results for a live stream on to showTrackInfo.
     */
    final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
        final Radio71108 owner;
        final AudioItem item;

        TrackInfoResultListener(Radio71108 owner, AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override public final void onResult(final StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        /**
         * For error codes -3 and -1 the html is kept in lastBadHtml; isNewBadHtml then compares
         * item URLs with it, so a stream URL equal to it is later shown with empty metadata
         * without a query. Other codes change nothing.
         */
        @Override public final void onError(final String html, final int infoError) {
            if ((infoError == -3) ||
                    (infoError == -1)) {
                owner.lastBadHtml = html;
            }
        }
    }
}
