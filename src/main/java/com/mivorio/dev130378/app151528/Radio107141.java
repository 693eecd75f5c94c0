/*
 * Shows a playlist of audio tracks and live streams and drives their playback through a bound
 * audio service, with a control strip, per-track context actions and a track information dialog.
 * The playlist is either built straight from resource arrays or obtained from a playlist manager
 * service that loads, expands and saves it as JSON and reports back by local broadcast;
 * PlaylistManagerReceiver installs that result, syncs it with the service and redraws the list.
 * onStart binds the service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them. Most UI updates apply only while the service is playing this screen's list.
 * The playlist and audioService fields are shared by nearly every method, and
 * pendingRequestType/pendingRequestValue carry a ringtone request across the settings and storage
 * permission prompts and across recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio107141 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the
     * 'material' theme is in use for this activity.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Background colour handed in by onToolbarSwatchReady and painted on the music controls; a
     * swatch colour of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and put back on the title in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first bind, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so the field doubles as the registered flag.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download and delete context actions send intents to AudioCacheService
     * instead of calling it, and CacheSyncTask skips its cache checks.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate; all three receivers register with it, so they hear only broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running sync is stopped when the screen is no longer
     * visible.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info scroll view. onSaveInstanceState records it,
     * onPrepareDialog restores it, and showTrackInfo resets it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track info strings filled by populateTrackInfo and saved across recreation; onPrepareDialog
     * hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved under
     * GettingTrackInfo, and a restored value makes onCreate treat the dialog as in use when
     * choosing the playlist load age.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelling progress dialog 3 or destroying the activity cancels it,
     * and showTrackInfo drops it once results arrive.
     */
    Cancelable trackInfoTask;
    /**
     * A URL whose info lookup is skipped: onPrepareDialog shows empty metadata at once when a live
     * stream's URL equals it. Volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays; it enables the refresh
     * action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; onCreate clears it,
     * and onServiceConnected or refreshList consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while refreshEnabled; it is null before the menu exists, which is why
     * startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation waits for the menu item to exist; startRefreshAnimation sets
     * it back to false once it can expand the item. Saved as StartProgressWhenActionReady so a
     * recreated screen still starts it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the menu; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean refreshEnabled;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it gates filling
     * that dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheListeners.Listener cacheObserver;
    /**
     * The seek bar and the views below are looked up lazily and cached. onStop nulls titleView and
     * seekBar, and playTrack nulls titleView, so the next update looks them up again and rewrites
     * the title.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate fills it with ColorNames.getDefault, and share text falls
     * back to the name of this colour.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request: type 1, 2 or 3 (set as ringtone types 1, 2 and 4), with the
     * playlist index in pendingRequestValue; -1 means none. The type also serves as the storage
     * permission request code, and both values are saved across recreation.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Icon and text tint for the control strip; applyToolbarTheme replaces the starting value with
     * the theme's colour or a swatch colour.
     */
    private int ToolbarTint = -536870913;
    private int activeToolbarTint = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBinding marks a bind that was
     * requested and not yet torn down. onStart skips binding while either is set, and onStop
     * unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag both adds its context menu entry and lets the matching handler in
     * onContextItemSelected act; with a flag off, the selection is consumed without effect.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the blink timer applies on its next tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread's queue; dialog changes that
     * follow info fetches go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is read only on a fresh
     * start and cleared by whichever of onServiceConnected and refreshList can first act on it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service; if get() yields null, audioService
            // stays null and the null checks below skip the work.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried; this does
            // nothing unless the service is on this screen's list.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciles the lists. When the service already holds a non-empty list that isSameAs
            // this one, the activity adopts the service's instance so both share index and state;
            // when the service has none, it gets this list. A non-empty but different service list
            // is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending and clears both, so
                // track 0 is not also started; for example, AutoPlayTrack 4 plays index 4 only.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio107141_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the elapsed time label while playback is paused
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setTimeText or updatePlaybackUi has looked the label up.
            if (timeView != null) {
                if (timeBlinkVisible) {
                    // INVISIBLE keeps the label's space, so the
                    // controls do not shift while it blinks.
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the label alternate between shown and hidden on
                // successive ticks.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so a pause or stop ends the chain without explicit removal, and
     * updatePlaybackUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // With a seek bar, the bar and the label are both updated and the next tick is
                    // posted on the bar; without one, only the label changes and the tick is
                    // posted on the label.
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int j = audioService.getPosition();
                if (j != -1) {
                    setTimeText(TimeFormatter.format(j));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever parts are present. For example, title
     * "Song" with artist "B" and year "1999" gives "Song (B, 1999)". With a subtitle the URL
     * follows after a space. Without a title the URL alone is used. A non-empty result goes
     * through the listening_to format; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem paramAudioTrack) {
        String str = "";
        if (paramAudioTrack != null) {
            String text = paramAudioTrack.title;
            if (text != null && text.length() > 0) {
                String album = paramAudioTrack.album;
                String artist = paramAudioTrack.artist;
                String year = paramAudioTrack.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title such
                // as 'Song' stays 'Song'.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    // Details are comma-joined in album, artist, year order, skipping absent ones:
                    // album 'A' and year '1999' give 'Song (A, 1999)'.
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    text = details + ")";
                }
                str = paramAudioTrack.showsUrl()
                        ? (text.length() > 0 ? text + " " : text) + paramAudioTrack.url : text;
            } else {
                String url = paramAudioTrack.url;
                if (url != null && url.length() > 0) {
                    str = paramAudioTrack.url;
                }
            }
        }
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Stores the request first, so it survives the permission prompt and recreation. Without
     * storage permission it either explains and asks (when Android wants a rationale) or asks
     * straight away, in both cases using type as the request code that onRequestPermissionsResult
     * switches on. With permission it sets the ringtone now and then clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int value) {
        pendingRequestType = type;
        pendingRequestValue = value;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Both dialog buttons share this listener: -1 is the positive button and
                        // goes on to the system prompt, while -2 and any other value drop the
                        // request.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio107141.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside touch also drops the request.
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Types 1 and 2 pass through as ringtone types 1 and 2; type 3 becomes 4, which
        // getRingtoneTypeName names the alarm sound.
        switch (type) {
            case 1:
                setRingtone(value, 1);
                break;
            case 2:
                setRingtone(value, 2);
                break;
            case 3:
                setRingtone(value, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager service to load Radio107141_playlist.json, passing amillis as the
     * maximum age. The answer comes back either as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long amillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.LOAD", null,
                this, Radio107141_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio107141_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", amillis);
        startService(intent);
    }

    /**
     * Completes an info fetch. The task and pending track are cleared first, so cancelling
     * progress dialog 3 afterwards has nothing to cancel and onSaveInstanceState stops saving the
     * track. The dialog work is posted through handler so it runs on the main thread; there dialog
     * 3 is removed, the fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The diagnostic label depends only on whether the URL differs from
                    // lastBadHtml.
                    Analytics.trackDiagnostic("Radio", "Show Track Info",
                            isNewTrackInfoHtml(track.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which can be separate
     * objects. It then stores the mode's name under PLAYLIST_MODE in the getPreferences2 file and
     * shows the message if one is given; the options menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = paramShuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = paramShuffleMode;
        }
        SharedPreferences sdf1 = getPreferences2();
        if (sdf1 != null) {
            SharedPreferences.Editor editor = sdf1.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", paramShuffleMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode and the local list gets
     * the field. REPEAT_MODE is what getRepeatMode falls back to when no list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sdf = getPreferences2();
        if (sdf != null) {
            SharedPreferences.Editor editor = sdf.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * metadata is compared by reference with StreamMetadata.empty(), so only metadata other than
     * that instance adds stream details. A non-empty song title is then appended after a blank
     * line, e.g. 'Station' and 'Song' give 'Station', an empty line, 'Song'. The stream section
     * lists online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always emptied here, which hides those sections of the dialog.
     */
    private void populateTrackInfo(AudioItem paramAudioItem, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? paramAudioItem.title + newLine + newLine + metadata.getSongTitle() : paramAudioItem.title;
            // A status of 0 selects the offline text; any other value selects the online text.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = paramAudioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = paramAudioItem.description;
    }

    /**
     * OK and Cancel report to the same listener and are told apart by its which argument; back or
     * an outside touch reports to cancelListener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing this screen's list; otherwise play shows, so
     * exactly one of the two is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service connected and a non-empty name whose file exists at the
     * service's cache path; CacheSyncTask uses it to check cache flags against disk.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml; while lastBadHtml is null, every non-null
     * URL passes.
     */
    private boolean isNewTrackInfoHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to open the system screen for modifying settings. OK
     * launches that screen for this package with request code 50, and onActivityResult resumes
     * through setRingtoneWithPermission if the permission was granted. Cancel, any other button or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int value) {
        pendingRequestType = type;
        pendingRequestValue = value;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping its current track when it plays the same list
    private void syncPlaylist(Playlist playlist1) {
        if (audioService != null && playlist1 != null) {
            Playlist playlist2 = audioService.getPlaylist();
            if (playlist2 != null) {
                // When the service's list equals this screen's current playlist field, its index
                // is not changed and only the player state is copied.
                if (!playlist2.equals(playlist)) {
                    // When the service holds a different list, the new list is not handed over at
                    // all.
                    if (!playlist2.isSameAs(playlist1)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the service's current item.
                    // Otherwise it looks the current item up in the new list, first as an item and
                    // then by URL, giving -1 if nothing matches or there is no current item.
                    int i = playlist2.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(playlist2.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audiotrack = audioService.getCurrentItem();
                        if (audiotrack != null) {
                            i = playlist1.indexOf(audiotrack);
                            if (i == -1) {
                                i = playlist1.indexOfUrl(audiotrack.url);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it was.
                    if (playlist1.isValidIndex(i)) {
                        playlist1.setCurrentIndex(i);
                    }
                }
                playlist1.playerState = audioService.getState();
            }
            // Also reached when the service holds no list, which then simply receives this one.
            audioService.setPlaylist(playlist1);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the tint is derived: the text colour of the toolbar_theme attribute's
     * theme becomes ToolbarTint, and if the attribute is missing the previous tint stays. The
     * active tint is then computed from the same theme. SRC_IN keeps each icon's shape and
     * replaces its colour with the tint, and the title and time texts get the tint as their text
     * colour.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                ToolbarTint = i;
            }
        } else {
            ToolbarTint = i;
        }
        activeToolbarTint = ToolbarTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeToolbarTint = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeResId), ToolbarTint);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(ToolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(ToolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(ToolbarTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(ToolbarTint);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(ToolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * i is a playlist index and j is a ringtone type 1, 2 or 4. The checks run in order: external
     * storage mounted, a playlist present, the index valid, the item not a live stream, and for
     * type 1 a phone radio. The first failure shows a long toast. SetRingtoneService is started
     * with the item, its folder and the type only when all checks pass.
     */
    private void setRingtone(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audiotrack;
                if (playlist.isValidIndex(i)) {
                    audiotrack = playlist.getItem(i);
                } else {
                    audiotrack = null;
                }
                if (audiotrack != null) {
                    if (audiotrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhone() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audiotrack);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String s) {
        // Looks the label up on first use, so callers need not know whether the layout already
        // provides it.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }

    /**
     * The local index moves first, even if nothing then plays. Playback needs an adapter item at
     * that index and a connected service: the list is handed over, the play action is sent with
     * TRACK_INDEX, and titleView is cleared so the next updatePlaybackUi rewrites the title. If
     * unbound, it binds with the same intent and the UI refresh waits for onServiceConnected; if
     * bound, it refreshes at once.
     */
    private void playTrack(int indx) {
        if (playlist != null) {
            playlist.setCurrentIndex(indx);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistadapter != null ? (AudioItem) playlistadapter.getItem(indx) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", indx);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE.
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is set before the view lookup, so the text is saved and restored even while the
     * title view is absent.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * With no list yet, the stored REPEAT_MODE is used, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Maps ringtone types 1, 2 and 4 to the ringtone, notification sound and alarm sound names
     * used in toasts; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources through the manager service. A fresh expander with this
     * screen's folder, the current shuffle mode, repeat OFF and the class name as id is installed
     * as the manager's current playlist. The EXPAND action then names the four resource arrays and
     * asks for a save afterwards. The refresh animation starts here, and PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio107141_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio107141/radio_playlist_151528_130378_107141";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio107141_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio107141_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio107141_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio107141_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio107141_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio107141_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps its list afterwards. It then scrolls to the
     * listIndex that savePlaybackState stored in this activity's own preferences, not in the
     * getPreferences2 file.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio107141));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sdf1 = getPreferences(0);
        if (sdf1 != null) {
            int i = sdf1.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different list, since
        // && binds tighter than ||. A service that is playing anything, or paused on this list, is
        // left alone, and autoPlayTrack is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistequal = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistequal) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no index and no pending flag, there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistequal = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistequal) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity file behind getPreferences(0) that holds the list position and player state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    /**
     * Priority: this screen's list, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible (the
     * lookup returns -1), plus the list's player state and current index. refreshList scrolls back
     * to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sdf1 = getPreferences(0);
            if (sdf1 != null) {
                SharedPreferences.Editor editor = sdf1.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True when the service's list isSameAs this screen's. UI updates and service broadcasts are
     * ignored otherwise, so playback of a different list does not change this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Ends with the label visible, so a blink stopped on its hidden phase does not leave the time
     * hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23, writing system settings needs a runtime grant, checked with
     * Settings.System.canWrite; earlier versions need no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, so only a device that reports no telephony counts as
     * phoneless; a missing TelephonyManager is treated as having a phone. The ringtone entry and
     * the ringtone action depend on this.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view. With no menu item yet, it records the request in
     * refreshAnimating, which onCreateOptionsMenu replays and onSaveInstanceState keeps.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not created yet; start once it is
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears any deferred start, so a menu created later will not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Does nothing unless the service is on this screen's list. The title is set only when
     * titleView is null, that is on first use or after playTrack or onStop cleared it, so texts
     * set by broadcasts are not overwritten on every refresh.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing a pending copy before posting keeps a single one-second chain
                    // instead of stacking several.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is passed to the manager through setCurrentPlaylist before the SAVE action starts;
     * the PLAYLIST_SAVED reply causes no action in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.action.SAVE", null,
                this, Radio107141_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio107141_playlist.json");
        Radio107141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; otherwise the
     * track plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio107141");
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. The info entry (group 6) appears only for an existing
     * item; the ringtone entry needs both its flag and a phone, and the others need only their
     * flag.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextmenu, int indx) {
        if (playlist != null && playlist.isValidIndex(indx)) {
            AudioItem audiotrack = playlist.getItem(indx);
            if (audiotrack != null) {
                contextmenu.setHeaderTitle(audiotrack.title);
                contextmenu.add(6, indx, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                contextmenu.add(1, indx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextmenu.add(2, indx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextmenu.add(3, indx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextmenu.add(4, indx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio107141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only under the 'material' theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code is not consulted;
     * canWriteSettings is asked again, and if it now passes and a request is pending, the ringtone
     * flow continues with the storage check.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestValue);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip by view id. Play hands this list to the service and plays its
     * current index, or 0 without a list. Pause and stop only send actions, and all three need a
     * connected service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio107141");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service only when it plays this list; otherwise
                // only the local index moves and the rows are redrawn, without starting playback.
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                if (id == R.id.indicator_repeat) {
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index, and -1 goes to the superclass. Group 6 opens the info flow,
     * groups 1 to 4 handle ringtones and sharing, and groups 11 to 19 handle downloads and
     * playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int indx = menuitem.getItemId();
        if (indx != -1) {
            int groupId = menuitem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                // break groupSwitch leaves without the Play analytics and reaches the final return
                // true, while a plain break inside the inner switch falls through to the analytics
                // below it.
                groupSwitch:
                switch (groupId) {
                    // Ringtone, notification and alarm each check the write-settings grant first;
                    // without it, the user is sent to settings and the flow resumes in
                    // onActivityResult.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, indx);
                                return true;
                            }
                            requestWriteSettingsPermission(1, indx);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, indx);
                                return true;
                            }
                            requestWriteSettingsPermission(2, indx);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, indx);
                                return true;
                            }
                            requestWriteSettingsPermission(3, indx);
                            return true;
                        }
                        break;
                    // Share text comes from buildNowPlayingText; when that is empty, it falls back
                    // to the listening_to text with the accent colour's name.
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(indx);
                                if (audioItem != null) {
                                    String s = buildNowPlayingText(audioItem);
                                    String shareText = s.length() == 0
                                            ? getString(R.string.listening_to, ColorNames.getName(this, accentColor)) : s;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a downloadable, non-live track and plays it when
                            // the download completes. The play intent for AudioService carries the
                            // index, player type, playlist id, manager prefix, an optional title
                            // and a PendingIntent that reloads the saved list.
                            case 11:
                                // Download the track and play it once the download completes
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(indx);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next(), since the system reuses an existing
                                        // PendingIntent whose code and intent match.
                                        int requestCode = RequestCodes.next();
                                        Playlist outPlaylist = playlist;
                                        String trackTitle = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", indx);
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                                        if (outPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
                                                    outPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio107141_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);
                                        }
                                        Intent loadIntent = Radio107141_PlaylistManager.createLoadIntent(this,
                                                "Radio107141_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlay != null) {
                                            // With the cache service bound, the download starts
                                            // directly with the pending play; otherwise a DOWNLOAD
                                            // intent with AUTOPLAY true carries it.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.url, false, true, pendingPlay);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
                                                    audioItem.url);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT",
                                                    pendingPlay);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Group 12 only downloads, with AUTOPLAY false when it goes through an
                            // intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(indx);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Group 13 cancels a download and needs the bound cache service.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(indx);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.url);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Groups 14 and 15 both play the row and then log a Play event.
                            case 14:
                            case 15:
                                playTrack(indx);
                                break;
                            // Groups 16 and 17 act only when the row is the current track of the
                            // list the service plays; otherwise they fall out without effect.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(indx)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(indx)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            // Group 18 rewinds. For the current track, the service position is
                            // reset as well as the stored cache progress; for other rows, only the
                            // cache progress is zeroed, which needs the cache service. Rows are
                            // redrawn when anything changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(indx)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(indx), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(indx), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            // Group 19 deletes the cached copy, either directly or through a
                            // DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(indx);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
                                                audioItem.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Unknown groups go to the superclass.
                            default:
                                return super.onContextItemSelected(menuitem);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio107141");
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(indx);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Remembers the track and shows progress dialog 3; onPrepareDialog starts the
                    // fetch for it.
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Order matters: the control strip is inflated and wired first, then the list view is set up
     * and saved state restored, then the playlist is obtained, and last come the volume stream,
     * the ad, the rotation and the tint.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio107141_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up once and gets this activity as its click listener;
        // onClick tells them apart by view id.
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
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // updates need no relayout of the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }
        boolean flag;
        // flag ends true when the info dialog was showing or a fetch was pending; the saved list
        // is then loaded with a maximum age of 0 instead of one day.
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingRequestType = bundle.getInt("PendingRequestType", -1);
            pendingRequestValue = bundle.getInt("PendingRequestValue", -1);
        } else {
            flag = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation, for example after rotation,
        // does not start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is saving or expanding, no load is started, because its broadcast will
        // deliver the list. Otherwise an expandable list is loaded from JSON (with 86400000 ms,
        // one day, as maximum age on a normal start), and a fixed list is built from the resource
        // arrays and shown at once.
        if (!Radio107141_PlaylistManager.isSavingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107141_track_types,
                    R.array.Radio107141_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio107141/radio_playlist_151528_130378_107141";
                Playlist.PlaylistExpander pe2 = pe.withResources(this, R.array.Radio107141_track_files,
                        R.array.Radio107141_track_titles,
                        R.array.Radio107141_track_descriptions,
                        R.array.Radio107141_track_types);
                pe2.source = Playlist.PlaylistSource.AUTOMATIC;
                pe2.shuffleMode = getShuffleMode();
                pe2.repeatMode = Playlist.RepeatMode.OFF;
                pe2.id = getClass().getName();
                playlist = pe2.build();
                refreshList();
            }
        } else {
            // Expandability comes from the bundle on recreation and is recomputed only on a fresh
            // start.
            if (bundle == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio107141_track_types, R.array.Radio107141_track_files);
            }
            if (Radio107141_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the tint from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * showDialog creates each dialog once and reuses it, so content goes in onPrepareDialog.
     * Dialog 2 is the info dialog, whose inflated view is kept in trackInfoView; OK or cancel
     * clears showingTrackInfo. Dialog 3 is the indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
            case 3: {
                ProgressDialog dlg2 = new ProgressDialog(this);
                dlg2.setMessage(getString(R.string.getting_track_info));
                dlg2.setIndeterminate(true);
                dlg2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and removes the dialog so it is built afresh next
                        // time; when no task is set, nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg2;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is either forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
     * removed. The refresh item is kept only when refreshEnabled, and a start deferred by
     * startRefreshAnimation runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference, so later callbacks find it null.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled to false, including both shuffle items after they change the mode,
     * are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, so refreshList can scroll back after the expanded
            // list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio107141");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text unless it is empty or the no_track
            // placeholder, and adds the current item's URL when that item shows URLs. With no
            // service track, it describes the list's current item if there is one. An empty result
            // falls back to the accent colour's name.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s1 = audioService.getNowPlayingText();
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, s1);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = s.length() == 0
                        ? getString(R.string.listening_to, ColorNames.getName(this, accentColor)) : s;
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent2);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and list state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sections, each a heading, a line view
     * and a text, and shows a section only when its string is non-empty; the title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // dialog has laid out the text; only the description path restores it.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (i == 3) {
            // Dialog 3 starts the fetch for pendingTrack.
            final AudioItem currentTrack = pendingTrack;
            if (currentTrack != null) {
                // Live streams query stream info for the URL, unless it equals lastBadHtml, in
                // which case the dialog opens at once with empty metadata.
                if (currentTrack.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(currentTrack.url)) {
                        pendingTrack = currentTrack;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoListener(this, currentTrack));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentTrack.url});
                        return;
                    }
                    showTrackInfo(currentTrack, StreamMetadata.empty());
                    return;
                }
                // For files, the tags read from the file fill in artist, album and year. A file
                // whose tags cannot be read still opens the dialog, with those fields blank.
                pendingTrack = currentTrack;
                MetadataTrackInfoListener listener = new MetadataTrackInfoListener(this, currentTrack);
                // Assets are opened from the playlist folder: folder 'F' and URL 'a.mp3' give
                // 'F/a.mp3', and a missing or empty folder uses the URL alone. If opening fails,
                // the fetch is cleared and an error runnable is posted.
                if (currentTrack.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    trackInfoTask = metadataLoader;
                    try {
                        String fileName = currentTrack.url;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, currentTrack));
                        }
                        return;
                    }
                }
                // Any other item is read from its URL by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{currentTrack.url});
                return;
            }
            // With no pending track, an error is posted and a diagnostic is logged.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types set in setRingtoneWithPermission, mapped again to
     * ringtone types 1, 2 and 4. A result of 0 is PERMISSION_GRANTED, and an empty result array
     * counts as refused. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] as, int[] ai) {
        switch (i) {
            case 1:
                if (ai.length > 0 && ai[0] == 0) {
                    setRingtone(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0) {
                    setRingtone(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    setRingtone(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * For expandable lists, resets the ad helper and acts on the manager status: EXPANDED expands
     * again, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playliststatus = Radio107141_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * Keys mirror the restore in onCreate. The info dialog's scroll offset is read from its view
     * only while the dialog shows; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestType", pendingRequestType);
        bundle.putInt("PendingRequestValue", pendingRequestValue);
    }

    /**
     * Binds to AudioService with the START action unless already bound or mid-bind, and registers
     * the three local receivers, each only if not already registered; onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the callback
            // does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        // Refreshes the strip right away; if the bind has not completed, this does nothing and
        // onServiceConnected refreshes later.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds, unregisters the receivers, and stops the timers and the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio107141_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending, and both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        // The blinker and the progress updater stop here; onServiceConnected and updatePlaybackUi
        // start them again after the next bind.
        stopTimeBlink();
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        // Dropping titleView and seekBar makes the next updatePlaybackUi look them up again and
        // rewrite the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is a background colour for the control strip and j is a tint, each -1 when missing; a
     * missing tint makes applyToolbarTheme take the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(j);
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
            String s = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistLoaded = "com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean syncAudioService = false;
            if (isPlaylistLoaded) {
                // Decided before the list is replaced: the service follows the new list only if it
                // holds none or the same list as this screen.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncAudioService = true;
                }
                // Repeat and shuffle are read from the old list before it is replaced and copied
                // onto the new one, so a reload keeps the user's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio107141_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After the index and state are synced, the list is shown and saved, handed to
                    // the service when allowed, and the controls refreshed, with the blink
                    // restarted if playback is paused.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // A failed load rebuilds the list from resources.
            if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load, but without the save or the UI refresh; the refresh animation
            // stops even when no list came back.
            if ("com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncAudioService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio107141_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR with an ERROR_EXPANDING status has an effect, which is to stop the
            // animation; PlaylistStatus.valueOf throws on an unknown status name.
            if (!"com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app151528.Radio107141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Reflects service broadcasts on the control strip, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(s)) {
                String statename = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets progress. Stopped resets progress, shows play
                // and blanks the title unless it already shows no_track. Playing runs a full
                // refresh, which restarts the progress chain. Paused shows play and starts the
                // blink. Rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(statename)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions arrive in the SEEK_POSITION extra, which defaults to 0 when absent.
            if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int j = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setTimeText(TimeFormatter.format(j));
                    return;
                }
                int j = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(j));
                return;
            }
            // Empty text becomes no_track. While the service is stopped, new text is blanked
            // unless the title already shows no_track, so a stopped player shows no track name.
            if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
                return;
            }
            // TRACK_CHANGED has no effect here; ERROR shows its message as the title.
            if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(s)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    // Brings the cache state of each playlist track in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; every read of the playlist and the services goes through it.
         */
        Radio107141 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed; with no list or no
         * cache service, it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a service present, the current track is known only when the service plays
                // this list; otherwise AudioItem.empty() is used as the current item.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged entry whose file is missing, or whose cache is
                                // unavailable, loses its flag. An unflagged DOWNLOADED entry gains
                                // the flag when its file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state as read from cacheItem decides the next step. QUEUED
                                // entries start downloading when downloads are allowed and the
                                // track is downloadable and not live. PLAYING or STREAMING entries
                                // that are not the service's current track become STOPPED.
                                CacheItem.CacheState cachestate = cacheItem.state;
                                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING
                                        || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks run.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the sync changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
