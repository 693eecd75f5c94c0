/*
 * Runs a playlist screen that builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by sending it play, pause, stop, previous and
 * next intents. onStart binds the playback service and registers local broadcast receivers for
 * playback state, playlist-manager results and ringtone results; onStop saves an expandable
 * playlist when the manager is idle, then unbinds and unregisters them. Loading and expanding run
 * in Radio136564_PlaylistManager, which hands its result back through the static loaded-playlist
 * slot and a broadcast that PlaylistManagerReceiver turns into syncPlaylistToService,
 * updateRecycler and a UI refresh. Context menu actions set ringtones behind the write-settings
 * and storage permission steps, share text, queue or delete cached downloads, and open a track
 * info dialog filled by background metadata tasks. Shuffle and repeat modes are written to the
 * local playlist, the service and shared preferences together.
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
 * The three listener roles meet here: onClick serves the play, pause, stop, previous, next,
 * shuffle and repeat controls, onItemContextMenu builds the per-row menu, and onItemClick starts
 * playback of a tapped row.
 */
public class Radio136564 extends 
        MivorioActivity
        implements 
            View.OnClickListener, 
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener 
{

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The check dialog is an
     * indeterminate progress dialog shown while metadata is fetched; the track info dialog shows
     * the fetched result.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_CHECK_TRACK_INFO_ID = 3;

    /**
     * Context menu ids serve as menu group ids while the menu item id carries the row position, so
     * onContextItemSelected switches on the group and reads the track from the item id. The
     * ringtone, notification and alarm ids are also reused as permission request codes in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_PLAY_AFTER_CACHE_ID = 11;
    private static final int CONTEXT_MENU_CACHE_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_CONTINUE_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_CACHE_PRIORITY_ID = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_ID = 19;

    private static boolean enabledFlag = true;
    /**
     * Shared theme helper; isParentReachable asks it whether the "material" theme is active.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    /**
     * -1 marks the accent colour as unset; onCreate replaces it with ColorNames.getDefault, and
     * share falls back to its colour name when no track text can be built.
     */
    int accentColor = -1;
    /**
     * With these three false, onItemContextMenu adds no ringtone, notification or alarm entries
     * and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-row share entry; shareMenuEnabled decides in onCreateOptionsMenu
     * whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Context-menu id and track index of a ringtone request that is waiting on a dialog, the
     * write-settings screen or the permission callback. -1 in either means nothing is pending;
     * both are saved and restored so the flow survives activity recreation.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTitleText; saved and restored so the title survives recreation, and
     * compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when showRefreshing runs before the refresh menu item exists; onCreateOptionsMenu checks
     * it and starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager
     * service rather than built directly in onCreate.
     */
    private boolean playlistIsExpandable;
    private Toast toast = null;
    /**
     * serviceBound is set once the connection arrives; serviceBindRequested is set before
     * bindService so onStart does not bind twice while a bind is in flight. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Flipped by each blink tick; it starts false, so the first tick hides the time view.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, the UI
     * thread here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Asks for track 0 to be played once the service and playlist are both ready;
     * onServiceConnected and updateRecycler consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * The list shown on screen; it may be the very object the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean audioCacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListeners.Listener cacheMonitor;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainedInstance;
    private MenuItem refreshMenuItem;
    /**
     * Starting colours, replaced by applyToolbarColors once a theme or palette text colour is
     * known.
     */
    private int textColor = -536870913;
    private int accentTint = -536870913;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected or updateRecycler first sees both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Timer tick for the elapsed time: while the service reports playing it reposts itself every
     * 1000 ms on the seek bar, or on the time view when the seek bar is gone. A position of -1
     * shows "0:00". Once playback stops, or the service reference is null, the chain ends, and
     * updatePlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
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

                // Reposting only while playing keeps a paused or stopped player from leaving a
                // tick running forever.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Receives the playback service once bindService completes; the binder's serviceRef gives the
     * service instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons first, so the screen reflects the service before
            // playlists are reconciled.
            updatePlaybackUi();

            // A paused service on this playlist gets the blinking time display restored after a
            // rebind.
            if ((audioService != null)
                    && isPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // Reconciles the two playlists: if the service already has a non-empty list that
            // isSameAs ours, the activity adopts the service's instance so both share one object
            // and its current index; if the service list is null or empty, ours is handed over. A
            // non-empty unrelated list in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean sameAsPlaying = playlist.isSameAs(servicePlaylist);
                    if (sameAsPlaying) {
                        playlist = servicePlaylist;
                        // Player type 3 and autoplay off are set every time this activity hands a
                        // playlist to the service.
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

                // Autoplay from the intent takes priority over the generic autoplay flag; both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    // autoplay
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service; on connect it selects audio_cache.dat and then loads and merges
     * Radio136564_cache.dat, and on disconnect clears the bound flag and the monitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio136564_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Starts and stops the view blink at regular intervals
     */
    private PeriodicRunner blinkRunnable = new PeriodicRunner(new Runnable() {
        // Runs under PeriodicRunner; each tick swaps the time view between visible and invisible.
        // Stopping the runner does not restore visibility, so callers set VISIBLE themselves after
        // stop.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share and status text. With a title, any non-empty album, year and genre are
     * appended in brackets, then the location for remote items. Example: title "Song", album "A",
     * no year, genre "Rock", remote location L gives "Song (A, Rock) L". Without a title only the
     * location is used. A non-empty result passes through listening_to; an empty one is returned
     * as is.
     */
    private String getListeningToText(AudioItem ai) {
        String description = "";
        if (ai != null) {
            // With no usable title the item's url becomes the whole description, whether or not
            // showsUrl would allow it.
            description = ai.title;
            if ((description == null) || (description.length() <= 0)) {
                description = "";
                String location = ai.url;
                if ((location != null) && (location.length() > 0)) {
                    description = ai.url;
                }
            } else {
                // Append metadata
                String album = ai.album;
                String year = ai.year;
                // The third bracketed value is read from ai.artist. Example: title "Song", no
                // album, year Y, artist B gives "Song (Y, B)".
                String genre = ai.artist;
                boolean hasDetails = (album != null) && (album.length() > 0);
                boolean hasMore = (year != null) && (year.length() > 0);
                boolean hasMore2 = (genre != null) && (genre.length() > 0);
                // Commas go only between present values, so the brackets hold one to three entries
                // and never a leading comma.
                if (hasDetails || hasMore || hasMore2) {
                    description = description + " (";
                    if (hasDetails) {
                        description += album;
                        if (hasMore) {
                            description += ", " + year;
                        }
                        if (hasMore2) {
                            description += ", " + genre;
                        }
                    } else if (hasMore) {
                        description += year;
                        if (hasMore2) {
                            description += ", " + genre;
                        }
                    } else if (hasMore2) {
                        description += genre;
                    }
                    description = description + ")";
                }

                // Append location
                if (ai.showsUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description += ai.url;
                }
            }
        }
        return (description.length() > 0)
                ? getString(com.mivorio.dev130378.app151528.R.string.listening_to, description) : "";
    }

    /**
     * True whenever the bound service holds a playlist that isSameAs this one, whatever its
     * playback state, so paused and stopped players count too. Callers use it to decide whether
     * service broadcasts and previous/next presses belong to this screen.
     */
    private boolean isPlaylistPlaying() {
        boolean ret = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Dispatches on the clicked view's id. Transport buttons talk to the service through
     * startService intents rather than direct calls, so each command goes through the service's
     * intent handling.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == com.mivorio.dev130378.app151528.R.id.play) {
            // Nothing happens until the playback service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Resumes from the playlist's current index, or 0 without a playlist; the index
                // and player type travel as intent extras.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(activityIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio136564");
            }
        } else if (id == com.mivorio.dev130378.app151528.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.mivorio.dev130378.app151528.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            if (id == com.mivorio.dev130378.app151528.R.id.prev) {
                // When the service is on this playlist the service moves tracks; otherwise only
                // the local cursor moves and the list is redrawn so the highlighted row follows.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev130378.app151528.R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev130378.app151528.R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL turns into SHUFFLE and any other mode turns into SEQUENTIAL,
                // with a toast naming the new state.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(com.mivorio.dev130378.app151528.R.string.audio_shuffle_is_on);
                    setShuffleMode(newMode, message);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(com.mivorio.dev130378.app151528.R.string.audio_shuffle_is_off);
                    setShuffleMode(newMode, message);
                }
            } else if (id == com.mivorio.dev130378.app151528.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode repeatMode;
                switch (currentMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(com.mivorio.dev130378.app151528.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(com.mivorio.dev130378.app151528.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(com.mivorio.dev130378.app151528.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both buttons share one click listener that switches on which, while back or an outside tap
     * goes to the cancel listener; callers reset pending state in both paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Records the pending action, then asks before opening the system write-settings screen for
     * this package. The screen is started with request code 50, which onActivityResult matches;
     * negative and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(int code, int itemIndex) {
        pendingPermissionRequestCode = code;
        pendingPermissionTrackType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackType = -1;
                    }
                });
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Second permission stage: needs the storage permission before setRingtone runs. Without it
     * the request goes out, after a rationale dialog when the platform asks for one, using the
     * context-menu id as request code so onRequestPermissionsResult knows which ringtone type to
     * set. With it the id maps straight to a RingtoneManager type and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int code, final int itemIndex) {
        pendingPermissionRequestCode = code;
        pendingPermissionTrackType = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale path reads the request code from the field
                                        // set at the top of this method.
                                        ActivityCompat.requestPermissions(Radio136564.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrackType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        } else {
            // Permission already granted, so just handle the action
            int ringtoneType;
            // Codes other than the three ringtone ids fall through without any action.
            switch (code) {
                case CONTEXT_MENU_RINGTONE_ID:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(itemIndex, ringtoneType);
                    break;
                case CONTEXT_MENU_NOTIFICATION_ID:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(itemIndex, ringtoneType);
                    break;
                case CONTEXT_MENU_ALARM_ID:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(itemIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackType = -1;
        }
    }

    /**
     * The request code is the context-menu id; the track index comes from
     * pendingPermissionTrackType, which is why that field is saved across recreation. A denied or
     * empty result sets nothing, and the pending pair is cleared for every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ID:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_ID:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackType = -1;
    }

    /**
     * Code 50 comes back from the write-settings screen. If writing is now allowed and an action
     * is still pending, setRingtoneWithPermission resumes it at the storage-permission stage;
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequestCode != -1) && (pendingPermissionTrackType != -1)) {
                    setRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionTrackType);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136564_activity_title);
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
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev130378.app151528.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only when the theme helper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row position and the group id the action, as set by onItemContextMenu.
     * Actions that break fall through to the final return true, so a disabled action is still
     * reported as handled; item id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        switch (id) {
            // Ringtone-type actions pass two gates in order: write-settings access first, then
            // external storage permission inside setRingtoneWithPermission.
            case CONTEXT_MENU_RINGTONE_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE_ID, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ID, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_ID, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_ID, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM_ID, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_ID, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            String description = getListeningToText(ai);
                            // When no text can be built from the item, the share text names the
                            // accent colour instead, so the share intent never carries an empty
                            // body.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        ColorNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        // The item is parked in pendingItem before showDialog because
                        // onPrepareDialog reads it there to start the metadata lookup.
                        pendingItem = ai;
                        showDialog(DIALOG_CHECK_TRACK_INFO_ID);
                    }
                }
                break;
            // Downloads the track and plays it when done: a PLAY intent for AudioService, carrying
            // index, player type, playlist id, manager prefix, title and a PendingIntent to reload
            // the saved playlist, is wrapped in a PendingIntent and handed to the cache service as
            // the autoplay action.
            case CONTEXT_MENU_PLAY_AFTER_CACHE_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // PendingIntent identity ignores extras, so each wrapper gets a fresh
                        // request code from RequestCodes.next to keep tracks from sharing one
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = ai.title;
                        Intent activityIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                null, this, AudioService.class);
                        activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                        activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio136564_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio136564_PlaylistManager.createLoadIntent(this, "Radio136564_playlist.json");
                        activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, activityIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", ai.url);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio136564");
                            return true;
                        }
                        // A null PendingIntent still consumes the menu click but shows an error
                        // toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a plain download without autoplay, either through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_CACHE_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", ai.url);
                        cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_CACHE_ID:
                // Cancelling needs the bound cache service; without it the case breaks and the
                // click is still reported handled.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.url);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_ID:
            case CONTEXT_MENU_CONTINUE_ID:
                // Play and continue both restart through playTrack, which also binds the service
                // when needed.
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio136564");
                return true;
            case CONTEXT_MENU_PAUSE_ID:
                // Pause and stop act only on the row the service is currently playing from this
                // same playlist; other rows break and do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_STOP_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_CACHE_PRIORITY_ID:
                // Resets the row's cache progress to 0. For the row currently playing from this
                // playlist, the service position is also reset first; the list is redrawn when
                // anything changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHE_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        // Deletes through the bound cache service, or by starting the cache
                        // service with a DELETE intent naming the item's url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(ai.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", ai.url);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the toolbar and broadcast manager are set up before the controls
        // stub is inflated, and the buttons can only be found after inflation.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136564_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1) leaves the inflated layout with its own id, so the music_controls
            // lookup in onToolbarSwatchReady depends on the ids inside radio_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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

        // The default accent colour is applied only while still unset.
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        boolean showingTrackInfo = false;
        // Restores the track info dialog state, the status text, menu flags and any pending
        // permission request that was saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running, which counts as showing track info
            // for the playlist max age below even though the field itself keeps the saved flag.
            if (pendingItem != null) {
                showingTrackInfo = true;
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
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
            pendingPermissionTrackType = savedInstanceState.getInt("PendingPermissionTrackType", -1);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not loading, a non-expandable playlist is built at once from the
        // track resource arrays; an expandable one is requested from the manager and arrives by
        // broadcast.
        if (!Radio136564_PlaylistManager.isLoading(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Radio136564_track_types,
                            R.array.Radio136564_track_files);
            if (!playlistIsExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio136564/radio_playlist_151528_130378_136564";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .withResources(this,
                                R.array.Radio136564_track_files,
                                R.array.Radio136564_track_titles,
                                R.array.Radio136564_track_descriptions,
                                R.array.Radio136564_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updateRecycler();
            } else {
                // Reload from cached or saved playlist
                needRefreshAction = true;
                // The load request asks for a maximum age of 86400000 ms, 24 hours, normally, and
                // 0 when the track info dialog was showing or a lookup was pending.
                long delta;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    delta = 86400000L;
                } else {
                    delta = 0;
                }
                loadPlaylist(delta);
            }
        } else {
            // Loading playlist
            if (savedInstanceState == null) {
                playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Radio136564_track_types,
                            R.array.Radio136564_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio136564_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager service to load the saved playlist file; the maximum age travels in
     * milliseconds. Results come back through the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.action.LOAD", 
                null, Radio136564.this, Radio136564_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio136564_playlist.json");
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Running metadata task, cancelled when the check dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable pendingTask;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a lookup in progress survives
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Title shown in the track info dialog, composed by showTrackInfo.
     */
    String trackInfoTitle;
    /**
     * Builds "radio" plus "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The share item is either pinned to the toolbar with its icon or removed. The refresh item is
     * kept only when needRefreshAction is set; its reference lets showRefreshing and
     * hideRefreshing expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed shows its spinner now.
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Builds the two dialogs once; removeDialog forces a rebuild the next time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_CHECK_TRACK_INFO_ID:
                ProgressDialog ppd = new ProgressDialog(this);
                ppd.setMessage(getString(R.string.getting_track_info));
                ppd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and drops the dialog so
                // the next request builds a fresh one.
                ppd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_CHECK_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = ppd;
                break;
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true here; the rest, including the two shuffle items, are
     * passed to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist loaded.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent activityIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves list position and player state first, then asks the manager to
                // rebuild the playlist and shows the spinner.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio136564");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping it when empty or equal to the
            // no_track string, then appends the current item's url if it may be shown. Example:
            // text "T" and a shown location L give listening_to("T") followed by " L". Without a
            // service track the playlist's current item is used, and the accent colour name is the
            // last fallback.
            case R.id.share:
                String description = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0)
                        && !text.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, text);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    boolean valid = (ai != null) && ai.showsUrl();
                    if (valid) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description += ai.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = getListeningToText(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores scroll position and playlist state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button and
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * Compared with an item's url by isNewTrackInfoHtml. Being volatile, a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBad7Html;
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area, saved and restored so the dialog reopens at the same
     * spot.
     */
    int trackInfoScrollY;
    /**
     * Fills the dialog before each show. For the info dialog each section's heading, divider line
     * and text are shown with the stored value, or all hidden when it is empty. For the check
     * dialog it starts the lookup chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    // An empty or missing title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(com.mivorio.dev130378.app151528.R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out; scrolling sooner would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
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
        } else if (id == DIALOG_CHECK_TRACK_INFO_ID) {
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live streams get a StreamInfoTask unless their url matches lastBad7Html, in
                // which case empty metadata is shown at once.
                if (ai.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(ai.url)) {
                        pendingItem = ai;
                        StreamInfoTask sit = new StreamInfoTask(new Radio136564_StreamInfoListener(this, ai));
                        pendingTask = sit;
                        sit.execute(ai.url);
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(ai, metadata);
                    }
                } else {
                    // Non-stream items read tags: assets through MetadataLoader on an asset file
                    // descriptor, everything else through RemoteInfoTask on the url.
                    pendingItem = ai;
                    MetadataListener listener = new Radio136564_MetadataTrackInfoListener(this, ai);
                    if (ai.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(listener);
                        pendingTask = metadataLoader;
                        try {
                            String filename = ai.url;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder F and url "track.mp3" open "F/track.mp3".
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataLoader.execute(afd);
                        } catch (IOException e) {
                            // On an open failure the pending state is cleared and the track info
                            // from the item alone is posted, so it runs after the current
                            // showDialog has finished with the dialog.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio136564_AssetErrorTrackInfoRunnable(this, ai));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(ai.url);
                    }
                }
            } else {
                // A missing item closes the progress dialog by posting, for the same reason as in
                // the asset error path, and records a diagnostic.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_CHECK_TRACK_INFO_ID);
                        }
                    });
                }
                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the pending lookup, then on the UI thread closes the progress dialog, composes the
     * dialog fields from the item and the optional stream metadata, and shows the info dialog.
     * Artist, album and year are always reset to empty here, so those sections stay hidden for
     * results passed through this method.
     */
    void showTrackInfo(final AudioItem ai, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_CHECK_TRACK_INFO_ID);

                    String shoutcastDescription = "";
                    // Stream statistics are built only for metadata other than
                    // StreamMetadata.empty(). A song title is placed two line separators below the
                    // item title: "Station" and "Tune" give "Station", a blank line, then "Tune".
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        StringBuilder sb = new StringBuilder();
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title
                                    + newline
                                    + newline
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // A non-zero status reads as online, zero as offline; the listener counts
                        // and bitrate follow on their own lines.
                        sb.append(getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners));
                        sb.append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners));
                        sb.append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                        shoutcastDescription = sb.toString();
                    } else {
                        trackInfoTitle = ai.title;
                    }
                    String albumDescription = "";
                    String artistDescription = "";
                    String yearDescription = "";
                    trackInfoShoutcast = shoutcastDescription;
                    trackInfoArtist = artistDescription;
                    trackInfoAlbum = albumDescription;
                    trackInfoYear = yearDescription;
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    String actionLabel = null;
                    // The diagnostic label records whether the url differs from lastBad7Html.
                    if (isNewTrackInfoHtml(ai.url)) {
                        actionLabel = "Valid 7.html";
                    } else {
                        actionLabel = "Invalid 7.html";
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", actionLabel);
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastBad7Html; true otherwise.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return ((html != null) && !html.equals(lastBad7Html));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expandable playlists follow the manager's stored status on return: EXPANDED triggers a fresh
     * expansion, SAVED reloads with a 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio136564_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload from cached or saved playlist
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view, and only while the info dialog is
        // showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(com.mivorio.dev130378.app151528.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequestCode", pendingPermissionRequestCode);
        outState.putInt("PendingPermissionTrackType", pendingPermissionTrackType);
    }

    /**
     * Player type is reread on each start. The bind uses the START action and player type 3;
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        PlayerType pt = PodcastPreferences.getPlayerType(this);
        playerType = pt;

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", 
                    null, Radio136564.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so registrations are never doubled.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls from whatever service reference is held; with none it does nothing
        // and onServiceConnected refreshes later.
        updatePlaybackUi();
    }

    /**
     * Tear-down mirrors onStart: save the playlist, cancel the cache sync task, unbind, unregister
     * the three receivers and stop the timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved only while the manager is idle, so a save does not
        // overlap a load or expansion.
        if (playlistIsExpandable) {
            if (!Radio136564_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also runs when a bind was requested but not yet connected, which releases that
        // pending bind.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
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

        // The blinker and the progress updater stop here; onServiceConnected and updatePlaybackUi
        // start them again after the next bind.
        if ((blinkRunnable != null) && (timeCurrentView != null)) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Dropping these view references makes later code look them up again; in particular
        // updatePlaybackUi sets the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is collapsed and the pending-start flag cleared, so a refresh resumed later
        // starts clean.
        hideRefreshing();
    }

    /**
     * A palette colour other than -1 tints the music controls background; the text colour is
     * applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist object travels to the manager through setLoadedPlaylist before SAVE starts; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.action.SAVE", 
                null, Radio136564.this, Radio136564_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio136564_playlist.json");
        Radio136564_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current track index, to the activity's private preferences; updateRecycler restores
     * the scroll from listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scroll = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scroll == -1) {
                scroll = 0;
            }

            SharedPreferences properties = getPreferences(MODE_PRIVATE);

            if (properties != null) {
                SharedPreferences.Editor editor = properties.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scroll);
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
     * Seeds the manager with an empty playlist carrying folder, modes and id, passes the track
     * resource arrays as extras and asks it to save after expanding. The spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Radio136564_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio136564/radio_playlist_151528_130378_136564";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio136564_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136564_track_files);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136564_track_titles);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136564_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136564_track_types);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio136564_playlist.json");
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the repeat and shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    /**
     * Takes the mode from the local playlist first, then the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Without a playlist the stored REPEAT_MODE is used, defaulting to OFF; setRepeatMode stores
     * enum names so valueOf can read them back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The mode goes to the local playlist, the service's playlist (which may be the same object),
     * and preferences; menu callers pass a null message, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter rather than by writing its playlist
     * field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 asks for the text colour of the toolbar theme; if that theme attribute does not resolve,
     * textColor keeps its previous value. The colour then tints the play, pause and stop icons
     * with SRC_IN and colours the title and time texts.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app151528.R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                textColor = swatchTextColor;
            }
        } else {
            textColor = swatchTextColor;
        }

        accentTint = textColor;
        int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app151528.R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint =
                ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(com.mivorio.dev130378.app151528.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev130378.app151528.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev130378.app151528.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when active and the service is on this playlist; otherwise play shows.
     * Example: a Paused broadcast passes false, so play reappears.
     */
    private void updateControls(boolean active) {
        boolean isPlayling = active && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev130378.app151528.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayling ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev130378.app151528.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayling ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the same toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio136564.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and restored.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise checks that the
     * file at the cache path exists.
     */
    private boolean hasCacheFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcasts from the playback service are dropped unless the service holds this playlist, so
     * another screen's player does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (!isPlaylistPlaying) {
                // Ignore intent. It is targeted at another list.
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the progress tick when playback begins.
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows play and blinks the time display until playback resumes or
                        // stops.
                        updateControls(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(com.mivorio.dev130378.app151528.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared unless it already reads no_track.
                        if (statusText != null) {
                            String s = statusText;
                            if (!s.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(
                    action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track; example: stopped with title "Song" and
                // new text "Next" sets the title to "".
                String note = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (note == null || (note.length() == 0)) {
                    note = getString(R.string.no_track);
                } else {
                    boolean stopped = audioService != null
                            && (audioService.getState() == AudioService.PlaybackState.Stopped);
                    if (stopped && (statusText != null)) {
                        String s = statusText;
                        if (!s.equals(getString(R.string.no_track))) {
                            note = "";
                        }
                    }
                }
                setTitleText(note);
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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
     * Handles manager results. Loaded and expanded lists replace the local playlist, keep the
     * current repeat and shuffle modes, and are synced to the service; a missing saved list
     * triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, because it compares the service's
                // playlist with the old one.
                boolean createPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap because both getters read the current local
                // playlist, so the new list inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextPlaylist =
                        Radio136564_PlaylistManager.getLoadedPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updateRecycler();
                    // The freshly loaded list is saved again right away.
                    savePlaylist();

                    if (createPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean createPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextPlaylist =
                        Radio136564_PlaylistManager.getLoadedPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updateRecycler();

                    if (createPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist came back.
                hideRefreshing();
            } else if ("com.mivorio.dev130378.app151528.Radio136564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING hides the spinner; the status must be a PlaylistStatus
                    // name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called after the local field already points to nextPlaylist. A service playing an unrelated
     * list is left untouched; otherwise the playing index and player state are carried into the
     * new list and the service is switched to it.
     */
    private void syncPlaylistToService(Playlist nextPlaylist) {
        if ((audioService != null) && (nextPlaylist != null)) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                if (!playlist.equals(this.playlist)) {
                    if (!playlist.isSameAs(nextPlaylist)) {
                        return;
                    }

                    // Restore the playing index in the new playlist
                    int nextIndex = playlist.getCurrentIndex();
                    if ((nextIndex == -1)
                            || !AudioItem.areSame(
                                    playlist.getItem(nextIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            nextIndex = nextPlaylist
                                    .indexOf(currentAudioItem);
                            if (nextIndex == -1) {
                                nextIndex = nextPlaylist.indexOfUrl(
                                        currentAudioItem.url);
                            }
                        } else {
                            nextIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    boolean indexValid = nextPlaylist.isValidIndex(
                            nextIndex);
                    if (indexValid) {
                        nextPlaylist.setCurrentIndex(nextIndex);
                    }
                }

                // Preserve playing state
                nextPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(nextPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, rows bound with the audio_list_row_radio136564 layout, or
     * swaps its playlist, then restores the saved scroll position.
     */
    private void updateRecycler() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
                    playlist, R.layout.audio_list_row_radio136564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences properties = getPreferences(MODE_PRIVATE);
        if (properties != null) {
            final int listIndex = properties.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for a bound service. && binds tighter than ||, so it plays when the
        // service is stopped, or paused on a different playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                // autoplay
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(autoPlayIndex);
                }
                // The autoplay index is cleared even when playback was skipped.
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the cursor, then plays only if the adapter returns an item and the service is held.
     * With a held but unbound service it binds with the same intent so the connection callback
     * updates the screen.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }

        boolean canPlay = false;
        if ((ai != null)
                && (audioService != null)) {
            canPlay = true;
        }

        if (canPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent activityIntent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService
                    .getClass());
            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            startService(activityIntent);

            // Nulling the title view makes updatePlaybackUi write the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(activityIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Works only when the service holds this playlist. The progress tick is removed before being
     * reposted so at most one copy is pending on the time view.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // Sets the title only when the view reference is null, which happens after onStop
                // or playTrack.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(
                        pos) : "0:00");

                // Update the seek bar and timer, until media completes.
                if (audioService.isPlaying()) {
                    TextView v = timeCurrentView;
                    if (v != null) {
                        v.removeCallbacks(progressRunnable);
                        v.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams cannot become
     * sounds, and the ringtone type also needs telephony; otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String externalStorage = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean isSelected = playlist.isValidIndex(itemIndex);
                if (isSelected) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, 
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio136564");
    }

    /**
     * Each entry is added with the action as group id and the row position as item id, which
     * onContextItemSelected splits apart again. Track info appears only for a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            boolean validTrack = playlist.isValidIndex(position);
            if (validTrack) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_ID, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_ID, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and playback state off the UI thread; activity
     * must be assigned before execute. It returns whether any record changed so onPostExecute can
     * redraw the list. The loop stops early once the task is cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio136564 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean needsRefresh = false;

            Playlist activityPlaylist = activity.playlist;
            boolean hasPlaylist = (activityPlaylist != null);
            boolean hasCacheService = (activity.audioCacheService != null);
            if (hasPlaylist && hasCacheService) {
                // Cache availability and download permission are read once per run and applied to
                // every item.
                boolean keepCached = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is not on this playlist, the item is compared with
                    // AudioItem.empty(), so no row counts as the playing one.
                    boolean isCurrent = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrent) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int activityCount = activity.playlist.size();
                    for (int i = 0; i < activityCount && !isCancelled(); i ++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.url;
                            boolean isSelected = ai.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached flag without a readable file is cleared; a DOWNLOADED
                                // state becomes cached when the file exists, and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.hasCacheFile(cacheItem.fileName))) {
                                        // Reset download state, if not downloaded
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState downloadState = cacheItem.state;
                                // Queued items start downloading when allowed; a row marked
                                // playing or streaming that is not the service's current item is
                                // set to STOPPED.
                                if (canDownload && (downloadState == CacheItem.CacheState.QUEUED)) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.url);
                                    }
                                } else if (((downloadState == CacheItem.CacheState.PLAYING)
                                                || (downloadState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrent || !isSelected)) {
                                    // Change button state to stopped
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The current row's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (isCurrent && isSelected) {
                                CacheItem.CacheState nextState;
                                if (activity.audioService.isPlaying()) {
                                    // Make sure state is playing
                                    if (activity.audioService.isStreaming()) {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Make sure state is paused
                                    nextState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, nextState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag and DOWNLOADED state are
                    // reconciled; play states are left as they are.
                    int activityCount = activity.playlist.size();
                    for (int i = 0; i < activityCount && !isCancelled(); i ++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.url;

                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (keepCached && activity.hasCacheFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Reset download state, if not downloaded
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needsRefresh);
        }

        /**
         * The list is redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean needsRefresh = result.booleanValue();
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
