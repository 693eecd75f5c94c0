/*
 * Shows a radio playlist in a RecyclerView and works as the remote control for a bound
 * AudioService. It mirrors the service's local broadcasts in the play and pause buttons, seek bar,
 * elapsed time and title line, but only while the service holds this activity's playlist. The
 * playlist is either built at once from resource arrays, or loaded, expanded and saved as JSON by
 * Radio194649_PlaylistManager, which answers through local broadcasts that swap in the new list
 * and pass it to the service. Row context menus lead to sharing, a track info dialog fed by
 * background metadata tasks, cache download and delete, and ringtone setting. Ringtone setting
 * passes through write-settings and storage permission steps that carry the request in pendingType
 * and pendingTrackIndex. onStart binds and registers receivers; onStop reverses both and saves the
 * playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio194649 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * One helper is shared by every instance; isParentReachable asks it whether this activity has
     * the "material" theme.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate replaces it with ColorNames.getDefault. Its color name is the
     * fallback share text when no track text can be built.
     */
    int accentColor = -1;
    /**
     * Holds the ringtone request across the permission dialogs, the system permission prompt and
     * the write-settings screen. 1, 2 and 3 mean ringtone, notification and alarm, and the same
     * number is the permission request code. -1 means no request is pending. Both fields are saved
     * in and restored from the instance state.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Toolbar background from onToolbarSwatchReady, also used to paint the music controls strip.
     */
    private int toolbarColor;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick messages replace each other rather than queue up.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, replaced in applyThemeColor. resolvedThemeColor is the
     * toolbar theme's active color derived from it.
     */
    private int themeColor = -536870913;
    private int resolvedThemeColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set before bindService so a
     * second onStart cannot bind again before the connection arrives. onStop unbinds if either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context menu entries are added and which selected entries
     * are acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver stateReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Current phase of the blinking time text while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Made when the activity is constructed, so runnables posted to it run on the main thread.
     * That makes it the path for track info results to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Track info dialog contents and its scroll offset. They are saved in onSaveInstanceState so
     * the dialog comes back the same after a restart.
     */
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is saved as a
     * parcelable so a restart can fetch it again.
     */
    AudioItem pendingItem;
    Cancelable infoTask;
    /**
     * Last URL whose track info could not be read, compared by isNewTrackInfo and saved under
     * "LastBad7Html". Being volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text put on the title line. It is kept for save and restore and for deciding whether a
     * stop should blank the line.
     */
    private String statusText;
    private int displayRotation = -1;

    /**
     * True when the playlist comes from Radio194649_PlaylistManager rather than straight from
     * resource arrays. It selects the load, save and restart paths.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Row to play once, taken from the launching intent's "AutoPlayTrack" extra. It is used and
     * reset by onServiceConnected or refreshAdapter, whichever finds both the playlist and the
     * service first.
     */
    private int autoPlayTrack = RecyclerView.NO_POSITION;
    private boolean autoPlayOnLoad;
    /**
     * Cancelled in onStop so no background cache pass outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set only for playlists the manager can
     * expand.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private Cancelable loader;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily and cached; onStop drops trackTitleView and seekBar so they are found again
     * after a restart.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True only when the bound service holds a playlist that Playlist.isSameAs matches with this
     * one. Broadcasts and UI updates are gated on it, so playback started elsewhere does not drive
     * this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Once bound, the connection decides who owns the playlist. An empty service receives this
     * activity's list. If the service already holds the same list, the activity switches to the
     * service's instance so both see one current index and state.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderService) {
            // serviceRef.get() can return null, which is why the steps below test audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binderService).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // The time starts blinking at once if this activity's list is already paused, as it
            // does on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The service is set not to start playing by itself here; playback starts only
                    // through playTrack or the play button.
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Using the service's own instance lets track changes made by the service show
                    // in the list without any copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A row from the launch intent wins over autoPlayOnLoad. Both are reset so the
                // autoplay fires once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = RecyclerView.NO_POSITION;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so null
            // checks alone do not show that the binding is gone.
            serviceBound = false;
        }
    };

    /**
     * The shared cache file must be selected before the activity's own cache file is merged into
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binderService).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio194649_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible to flash it while
     * paused. Every place that stops the blinker also makes the text visible again, so it is never
     * left hidden.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Takes the result of a track info fetch and shows it. infoTask and pendingItem are cleared
     * first so a later save does not ask for another fetch. The dialog work is posted to the
     * main-thread handler, and it closes progress dialog 3 before opening dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that shared empty
                    // object takes the plain-title branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item "Jazz Radio" with song title "Blue" gives "Jazz Radio",
                        // two line breaks, then "Blue". An empty song title leaves just "Jazz
                        // Radio".
                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        // A nonzero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackShoutcast = status + nl +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Streams carry no artist, album or year. Emptying them makes onPrepareDialog
                    // hide those sections rather than show values from an earlier track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once through onCreateDialog, and
                    // onPrepareDialog fills it from the fields set above each time.
                    showDialog(2);
                    // The diagnostic label records whether this URL differs from the last one that
                    // failed.
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewTrackInfo(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Moves the seek bar and elapsed time to the service position once a second. It reposts itself
     * only while the service is playing, so pause or stop ends the loop. A position of -1 shows
     * "0:00". Without a seek bar the time text alone is updated and carries the repost.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Turns service broadcasts into UI changes. Every action is ignored unless the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name and is parsed with valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the stream buffers. The time goes back to 0:00, visible and not
                        // blinking.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play again and starts the blinking time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a stop arriving after a restart looks the view
                        // up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text, so
                        // that message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing marks match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come as an extra in the broadcast; a missing extra reads as 0
                // and shows "0:00".
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text that arrives while
                // stopped blanks the line instead, unless no_track is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // as it was.
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    /**
     * Below API 23 system settings are writable without asking. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the request, then makes sure storage write permission is held. With the permission
     * granted, it maps type 1, 2 or 3 to the RingtoneManager type and clears the request; other
     * values do nothing. Without it, the permission is requested with pendingType as the request
     * code, after a rationale dialog when the system wants one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setAsRingtoneOrSound(int ringtoneType, int position) {
        pendingType = ringtoneType;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Radio194649.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the request so a later result
                                // cannot act on it.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a ringtone is only set on a phone. Each failure shows a toast
     * and stops. After that, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int position, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds pass on any
        // device.
        if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The same listener handles both buttons and tells them apart by the button constant. The
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String eventDesc = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio194649");
    }

    /**
     * Each entry's group id names the action and its item id is the row position, so
     * onContextItemSelected can recover both. A row without an item still gets the sound and share
     * entries, under a generic title.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs the feature switch and a phone, the same rule setAsRingtone
        // enforces.
        if (ringtoneEnabled && isCellularDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1 to 3 are the pendingType values sent by setAsRingtoneOrSound. An empty grant
     * array, as from an interrupted request, counts as denied. setAsRingtone is called directly
     * since the permission is now settled, and the pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request, then on OK sends the user to the system write-settings screen for this
     * package with request code 50. onActivityResult resumes from there.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position) {
        pendingType = ringtoneType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The result code is ignored; canWriteSettings is checked again, since that is the only sign
     * of what the user did. If writing is now allowed, the pending request goes back through
     * setAsRingtoneOrSound for its storage permission step. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setAsRingtoneOrSound(pendingType, pendingTrackIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * After the base class work, the ad is loaded into the content ad strip again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, and stores the constant name under "PLAYLIST_MODE", where getPlaylistMode reads it
     * back. commit writes at once, so a quick restart still sees the new mode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local list directly. The name stored
     * under "REPEAT_MODE" is what PlaylistManagerReceiver applies to every loaded list.
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Dispatches the control strip buttons by view id. Play always hands this activity's list to
     * the service before asking it to play. Pause and stop just send the service's action.
     */
    @Override
    public void onClick(View sourceView) {
        if (sourceView != null) {
            int id = sourceView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts from the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String eventDesc = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio194649");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list. Otherwise only
                // the local selection moves and the rows are redrawn, with nothing played.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and
                // confirms with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The next mode follows the playlist's current one; with none, repeat is off.
                Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        applyRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in onItemContextMenu.
     * Groups the switches allow return true. An allowed group that finds nothing to do still falls
     * to the final return true, so only unknown groups and NO_POSITION reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch (group) {
            // Sharing sends plain text built by buildNowPlayingText. If that is empty, the text
            // uses the accent color's name.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String linkText = buildNowPlayingText(audioItem);
                            if (linkText.length() == 0) {
                                linkText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, linkText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            // pendingItem must be set before showDialog(3), because onPrepareDialog for that id
            // reads it to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingItem = audioItem;
                        }
                        else {
                            pendingItem = audioItem;
                        }
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                // Ringtone, notification and alarm first make sure system settings can be written,
                // then go on to the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneOrSound(1, position);
                    }
                    else {
                        requestWriteSettingsThenSet(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneOrSound(2, position);
                    }
                    else {
                        requestWriteSettingsThenSet(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneOrSound(3, position);
                    }
                    else {
                        requestWriteSettingsThenSet(3, position);
                    }
                    return true;
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
            {
                playTrack(position);
                String eventName = getAnalyticsEventName();
                String eventDesc = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio194649");
                return true;
            }
            // Pause and stop (17) act only when the row is the service's current track in this
            // list. In any other case nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets the playback position: the current track also resets the service position,
            // and any row with a bound cache service gets its stored progress set to 0. Rows are
            // redrawn only when something was reset and an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            playing = true;
                        }
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Only downloadable items that are not live streams are fetched. With the cache
            // service bound the call is direct; otherwise a DOWNLOAD intent starts it with
            // autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Download then play: a PendingIntent for AudioService's PLAY action, with row,
            // playlist id, manager prefix and title, goes to the cache service to fire when the
            // download ends. It also carries a second PendingIntent that reloads the playlist JSON
            // through the manager. Each PendingIntent gets its own RequestCodes.next() code, so
            // neither replaces the other.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio194649_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio194649_PlaylistManager.createLoadIntent(this, "Radio194649_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // getService returns null only in rare cases; null is handled with an
                            // error toast rather than a download that could never play.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                String eventName = getAnalyticsEventName();
                                String eventDesc = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio194649");
                                return true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file, directly if bound or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved state, then gets a playlist by one of three routes. If the
     * manager is busy, the answer arrives later by broadcast. If the list can expand, the manager
     * is asked to load it. Otherwise it is built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194649_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With the id set to View.NO_ID the inflated controls keep the id given in their own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }
        // True when the track info dialog was open or a fetch was pending at save time.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        if (!Radio194649_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194649_track_types, R.array.Radio194649_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a cached playlist for up to a day unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Fixed playlist: built right away from the file, title, description and type
                // arrays, with the saved shuffle mode, repeat off and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio194649/radio_playlist_151528_130378_194649";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio194649_track_files,
                        R.array.Radio194649_track_titles, R.array.Radio194649_track_descriptions,
                        R.array.Radio194649_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        }
        else {
            // After a restart these flags came from the saved state; a fresh start while the
            // manager is busy works them out again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194649_track_types,
                        R.array.Radio194649_track_files);
            }
            if (Radio194649_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * A color of -1 means take the toolbar theme's text color; if there is no toolbar theme,
     * themeColor keeps its earlier value. Any other color is used as given. The result tints the
     * play, pause and stop icons and colors the title and time texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }
        resolvedThemeColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            resolvedThemeColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Managed dialogs: the base class calls this once per id and caches the result, and
     * onPrepareDialog refreshes it on each showDialog. The inflated info view is kept so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later restart does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item. removeDialog makes the
                        // next showDialog(3) build a fresh dialog and start a new fetch.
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
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the heading, divider and text together when the value is non-empty and hides all three
     * otherwise; null views are skipped.
     */
    private void setSectionVisible(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set; a missing title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                setSectionVisible(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackArtist);
                setSectionVisible(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackAlbum);
                setSectionVisible(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackYear);
                setSectionVisible(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackShoutcast);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                setSectionVisible(trackInfoView.findViewById(R.id.description_heading), trackInfoView.findViewById(R.id.description_line),
                        descriptionView, trackDescription);
                if (trackDescription != null && trackDescription.length() > 0 && descriptionView != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted because the content has not been laid out yet;
                        // scrolling now would clamp to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3) {
            // Id 3 starts the fetch behind the progress dialog. Live streams query the stream
            // unless their URL just failed, in which case empty metadata is shown at once. Asset
            // items read tags from the packaged file; anything else is read remotely.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.url)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio194649_StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                Radio194649_MetadataTrackInfoListener listener = new Radio194649_MetadataTrackInfoListener(this, item);
                if (item.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(listener);
                    infoTask = assetTask;
                    try {
                        String path = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example folder "Radio194649/x" and url "a.mp3" open
                        // "Radio194649/x/a.mp3"; a null or empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so state is cleared as on a finished
                        // fetch and a runnable is posted that shows the error.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio194649_AssetErrorTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to read, so the progress dialog is
            // dismissed with a toast.
            if (handler != null) {
                handler.post(new Radio194649_UnableToGetTrackInfoRunnable(this));
            }
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * The share entry is forced onto the toolbar or removed by the switch. The refresh entry is
     * kept only for expandable lists. Its MenuItem is stored for the animation helpers, and any
     * animation asked for earlier starts now.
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The animation is the refresh item's expanded action view. Without the item yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        progressWhenReady = delay;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * skipSuper true means the item is fully handled here; false also offers it to the base class,
     * whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean skipSuper = true;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager to rebuild the
                // list from resources.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String eventDesc = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio194649");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;
            // Shuffle entries change the mode silently and still reach the base class.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                skipSuper = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                skipSuper = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    skipSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    skipSuper = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    skipSuper = false;
                }
                break;
            // This screen always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                skipSuper = false;
                break;
        }

        if (!skipSuper) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194649_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its result does not post dialogs to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are saved on every pause, so refreshAdapter can
        // restore them.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's status picks the refresh: EXPANDED rebuilds again,
        // SAVED reloads a file up to 86400000 ms (24 hours) old. Any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio194649_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the open dialog's view
     * now, since trackInfoScrollY only changes when it is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds with a START intent for player type 3 and registers the three receivers. Each receiver
     * is registered only while its field is null, and onStop nulls it after unregistering, so
     * every start and stop pair registers exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcastManager.registerReceiver(stateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: an expandable list is saved unless the manager is already saving
     * or expanding, background work and timers stop, the service is unbound, and the receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio194649_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressTicker);
        }
        // Unbinding also covers a bind that was requested but never connected.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (stateReceiver != null) {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping trackTitleView makes the next updatePlaybackUi fill the title again, because it
        // only does so when the view is not cached.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no toolbar color; only the foreground is applied then.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to read "Radio194649_playlist.json" if it is at most age milliseconds old.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.action.LOAD", null, this, Radio194649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194649_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.action.SAVE", null, this, Radio194649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194649_playlist.json");
        // The manager takes the playlist from its static holder, so it must be stored before the
        // service is started.
        Radio194649_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for any non-null URL except the one that last failed.
     */
    private boolean isNewTrackInfo(String htmlPlusUrl) {
        if (htmlPlusUrl != null && !htmlPlusUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty name; the file is checked at the path the
     * service gives for it.
     */
    private boolean isCacheFilePresent(String cachePath) {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getCachePath(cachePath)).exists();
    }

    /**
     * Gives the service a new playlist without losing its place. If the service holds another
     * instance that isSameAs does not match, the service is left alone. Otherwise its current
     * track is found in the new list, first by the service's index, then by item, then by URL. The
     * player state is copied, and the new list is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one the service
                    // is playing; otherwise the search runs in the new list, and -1 leaves its
                    // index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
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
    }

    /**
     * Builds the title, then album, artist and year in brackets in that order, then the path when
     * the item is shareable, all wrapped in the listening_to string. For example, title "Song",
     * album "A", year "1999" and no artist give "Song (A, 1999)". With no title, the path alone is
     * used; with neither, the result is "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Commas go only between parts that exist: artist "B" and year "1999" with no
                // album give "Song (B, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.url;
                }
            }
            else {
                String location = audioItem.url;
                if (location != null && location.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Throws for any type other than the three RingtoneManager constants this activity passes.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the first fully visible row, or 0 if none is, in this activity's private preferences
     * as "listIndex", which refreshAdapter scrolls back to. The player state name and current
     * index are stored too.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * statusText keeps the text for save and restore and for the stop handling in
     * AudioServiceReceiver.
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

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is set only when the title view
     * has not been cached. Removing the ticker before posting keeps exactly one pending, and with
     * no track the time shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setCurrentTimeText(time);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Pause shows only while playing this list, and play shows in every other case, so exactly one
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shared file under a fixed name holding "PLAYLIST_MODE" and "REPEAT_MODE". It is separate
     * from the private getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name matching a ShuffleMode constant wins. Without one, the playlist's mode is
     * used, then the service's, then SEQUENTIAL, so an unknown stored name falls back the same
     * way.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
            if (mode.name().equals(savedMode)) {
                shuffleMode = mode;
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gives the manager a template list with the folder, modes and id, then asks it to fill the
     * list from the resource arrays and save it as JSON. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194649_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio194649/radio_playlist_151528_130378_194649";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio194649_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194649_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194649_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194649_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194649_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194649_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later given each new playlist, so the RecyclerView keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio194649.this, this, this, playlist, R.layout.audio_list_row_radio194649);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only once both the playlist and the service exist. It plays only if the
        // service is stopped, or paused on another list, so it never takes over this list's own
        // paused playback. The request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = RecyclerView.NO_POSITION;
            }
            else if (autoPlayOnLoad) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * The current index is set first, and the row is also read through the adapter; playback
     * starts only if the adapter has an item there and the service exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi write the new track's
                // title.
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again, and
                // onServiceConnected refreshes the UI.
                if (!this.serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * the service's playback state. It returns whether anything changed, so onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194649 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramsArrayObject) {
            boolean update = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isCacheAvailable();
                boolean networkUsable = NetworkState.isDownloadAllowed();
                AudioItem playingItem = null;
                boolean matches = false;
                if (activity.audioService != null) {
                    matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (matches) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another list, the empty item matches no row, so no
                        // row is marked as playing.
                        playingItem = AudioItem.empty();
                    }
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSame = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean newFlag;
                                // A flagged entry keeps its flag only if the cache is available
                                // and the file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    newFlag = wifiConnected && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!newFlag) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    newFlag = wifiConnected && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!newFlag) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading once downloads are allowed, if
                                // the item can be downloaded and is not live.
                                if (networkUsable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked as playing or streaming that are not the
                                    // service's current item go back to STOPPED.
                                    if (!matches || !isSame) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (matches && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked; playback marks are left as
                    // they are.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean isPresent = wifiConnected && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (isPresent) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isPresent = wifiConnected && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!isPresent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(update);
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean)resultObject;
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces this activity's list, gets
     * the saved repeat mode and current shuffle mode, and goes to the service through
     * syncServicePlaylist. A missing file triggers an expansion, and errors while expanding stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int syncBrokenPlaylist = 0;
            if ("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: 1 when the service has no playlist or
                // holds one matching the old list, so the new list is then forced onto the
                // service.
                syncBrokenPlaylist = Radio194649.this.audioService != null ? (Radio194649.this.audioService.getPlaylist() == null || Radio194649.this.audioService.getPlaylist().isSameAs(Radio194649.this.playlist) ? 1 : 0) : 0;
                {
                    // Loaded lists start with the saved repeat mode and the current shuffle mode.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    Playlist playlist = Radio194649_PlaylistManager.getPlaylist();
                    if (playlist != null) {
                        Radio194649.this.playlist = playlist;
                        Radio194649.this.playlist.repeatMode = repeatMode;
                        Radio194649.this.playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(Radio194649.this.playlist);
                        refreshAdapter();
                        // A loaded list is saved straight back.
                        savePlaylist();
                        if (syncBrokenPlaylist != 0) {
                            audioService.setPlaylist(Radio194649.this.playlist);
                            audioService.playerType = 3;
                        }

                        updatePlaybackUi();
                        if (Radio194649.this.audioService != null && Radio194649.this.isPlaylistPlaying() && Radio194649.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Radio194649.this.blinker != null) {
                                Radio194649.this.blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded list; an expanded list is not saved here because the
                // expand request asked the manager to save it.
                syncBrokenPlaylist = Radio194649.this.audioService != null ? (Radio194649.this.audioService.getPlaylist() == null || Radio194649.this.audioService.getPlaylist().isSameAs(Radio194649.this.playlist) ? 1 : 0) : 0;
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    Playlist playlist = Radio194649_PlaylistManager.getPlaylist();
                    if (playlist != null) {
                        Radio194649.this.playlist = playlist;
                        Radio194649.this.playlist.repeatMode = repeatMode;
                        Radio194649.this.playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(Radio194649.this.playlist);
                        refreshAdapter();
                        if (syncBrokenPlaylist != 0) {
                            audioService.setPlaylist(Radio194649.this.playlist);
                            audioService.playerType = 3;
                        }
                    }
                }
                // The refresh animation stops even if the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.mivorio.dev130378.app151528.Radio194649.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes the UI.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING :
                        case ERROR_LOADING :
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
