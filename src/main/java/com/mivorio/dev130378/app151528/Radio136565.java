/*
 * Runs a radio screen that lists a playlist in a RecyclerView, controls playback through a bound
 * AudioService and offers per-row play, share, download, track info and sound-setting actions. The
 * playlist is requested from Radio136565_PlaylistManager by LOAD, EXPAND and SAVE intents, passed
 * through its static current-playlist slot, and announced back by local broadcasts that
 * PlaylistManagerReceiver turns into list refreshes and service hand-offs. AudioServiceReceiver
 * maps playback broadcasts onto the buttons, seek bar, time and title while the service holds this
 * playlist. onCreate starts the load, onStart binds and registers the receivers, and onStop saves,
 * unbinds and unregisters.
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
 * Serves as its own click listener and as the PlaylistAdapter callback for row taps and row
 * context menus, so user input arrives in onClick, onItemClick, onItemContextMenu and
 * onContextItemSelected. onClick handles the play, pause, stop, previous, next, shuffle and repeat
 * view ids.
 */
public class Radio136565 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Managed-dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. A track
     * info request first shows DIALOG_PROGRESS, whose preparation starts the fetch; showTrackInfo
     * then removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request codes 1 to 3 double as runtime permission codes and as the values
     * handleStoragePermission switches on with literal cases 1, 2 and 3, so they have to keep
     * these numbers.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Code for the system write-settings screen started with startActivityForResult;
     * onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected and the item id
     * carries the list row. onItemContextMenu adds entries for the track info, ringtone,
     * notification, alarm and share groups; the download, cancel, play, pause, stop, reset and
     * delete groups are handled in onContextItemSelected as well.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_POS = 14;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Playlist file name passed to every LOAD, SAVE and EXPAND request to the playlist manager,
     * and to the load intent wrapped into the download-and-play PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Radio136565_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the maximum playlist age
     * for loadPlaylist on a fresh onCreate and in onRestart.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is present.
     */
    private static MivorioActivity.ThemeHelper sParentChecker =
            new MivorioActivity.ThemeHelper();
    private static final String SCREEN_NAME = "Radio136565";
    /**
     * Set by playbackConnection when the bind completes and cleared in onDestroy. Uses are guarded
     * by null checks, directly or through isPlaylistPlaying, because the bind is asynchronous and
     * input or broadcasts can arrive before it finishes.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with broadcastManager in onStart and unregistered
     * and set back to null in onStop; the null checks in onStart keep each one registered at most
     * once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet chosen; onCreate fills it from ColorNames.getDefault, and both share paths
     * fall back to ColorNames.getName for it when no track text can be built.
     */
    int defaultIconRes = -1;
    /**
     * Track info dialog contents, written by showTrackInfo, read by onPrepareDialog and carried
     * across recreation by onSaveInstanceState and onCreate. showTrackInfo sets artist, album and
     * year to empty strings, so those sections stay hidden unless a restore brings other values
     * back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. onContextItemSelected sets it before showing
     * DIALOG_PROGRESS, onPrepareDialog reads it to start the fetch, and onSaveInstanceState stores
     * it under GettingTrackInfo so a recreated activity still knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled and cleared when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo and clearTrackInfoTask once it is no
     * longer needed.
     */
    Cancelable pendingTask;
    /**
     * URL compared by isNewTrackInfoHtml: a live stream whose URL equals it skips the stream info
     * request and shows empty metadata. volatile makes a write on any thread visible to the UI
     * thread that reads it; it is saved and restored as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no permission flow is in progress. The two fields carry a sound request across the
     * permission dialog, the system write-settings screen and recreation, and are reset to -1
     * whenever the flow ends or is refused.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist row index of the pending item: every path passes it as the position
     * argument of setRingtone, while the sound type comes from the request code.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Refresh menu item used as a progress indicator; null until onCreateOptionsMenu runs and
     * whenever the refresh action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    private static boolean firstLaunch = true;
    /**
     * serviceBound turns true once onServiceConnected ran; serviceBinding marks that bindService
     * was called, so onStart does not bind twice and onStop unbinds even when the connection has
     * not been made yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and its handlers. With these starting values the
     * ringtone, notification and alarm entries are not added and the share entry is;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True while the track info dialog is meant to be shown; cleared by its OK button or cancel
     * and saved with the instance state.
     */
    boolean showingTrackInfo;
    private boolean shareVisible = true;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate when the playlist can be
     * expanded and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the manager (loaded or expanded) rather than directly from
     * resource arrays; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start row 0 when no explicit autoPlayTrack is set;
     * onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Records that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Scroll offset of the track info text, read from the live view when state is saved and
     * applied after the dialog is laid out; 0 starts at the top.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheListeners infoLoader;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private String statusText;
    private int toolbarColor;
    /**
     * Row to start playing once the playlist and service are both ready, taken from the
     * AutoPlayTrack extra on a fresh launch; -1 means none, and it goes back to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until read.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * info error paths post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (album, artist, year)" with only the parts that are present. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A stream adds a space and
     * its URL. With no title, only the URL is used. With neither, an empty string is returned.
     */
    private String buildShareText(AudioItem item) {
        // Starts empty so a null item, or an item with neither title nor URL, yields an empty
        // string and lets the caller use its own fallback.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                shareText = title;
                // Only the parts present are joined by commas. Example: title "Song", artist "B",
                // year "2001", no album gives "Song (B, 2001)"; with only a title no parentheses
                // are added at all.
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist){
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";    // end paren
                }
                // A URL is appended after the title part with one separating space, so title
                // "Song" with no details becomes "Song", a space, then the URL.
                if (item.showsUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.url;
                }
            } else {
                // Without a title the URL alone is used, and showsUrl is not consulted in this
                // case.
                String url = item.url;
                if (url != null && url.length() > 0)
                    shareText = item.url;
            }
        }
        // Non-empty text is wrapped by the listening_to format string; the empty result is
        // returned raw so callers can test its length.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Connection for the audio cache service. On connect it takes the service from the binder's
     * reference, marks the cache bound, selects the shared cache file and then merges this
     * screen's cache file into it. On disconnect it clears cacheBound and infoLoader.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio136565_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Checked before each direct cache call; when null, download and delete requests go to
     * AudioCacheService as startService intents instead, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Storage step of a ringtone, notification or alarm request, reached once write-settings
     * access is confirmed. It records the request, then asks for WRITE_EXTERNAL_STORAGE (with an
     * explanation dialog when Android says a rationale should be shown) and waits for
     * onRequestPermissionsResult, or, when already granted, calls setRingtone at once. Example:
     * requestCode 2 for row 5 with permission granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; both hold the
                                        // same code unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Radio136565.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button ends the flow, so a later
                                        // permission result or settings return finds nothing
                                        // pending.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, leaving the pending fields set for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Literal cases match REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION and
            // REQUEST_SET_ALARM; any other code skips setRingtone but still clears the pending
            // state.
            switch(requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * the maximum accepted age in milliseconds. The outcome comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver, and NOT_LOADED leads on
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistService = new Intent("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.action.LOAD",
                null, this, Radio136565_PlaylistManager.class);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistService);
    }

    /**
     * Final step of a track info request, reached through showStreamInfo from the listener
     * classes. It clears the pending item and task at once, then does all dialog and field work in
     * a runnable posted to handler, so it runs on the main thread whatever thread called it. The
     * progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTrackItem = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    // Both null and the exact object returned by StreamMetadata.empty(), compared
                    // by identity, lead to a title-only dialog with no listener section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String CRLF = System.getProperty("line.separator");
                        String trackTitle;
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the station title after a blank
                            // line. Example: item title "Jazz" and song "Blue" give "Jazz", two
                            // line separators, then "Blue".
                            trackTitle = item.title + CRLF + CRLF + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackInfoTitle = trackTitle;
                        // Five lines: online or offline from whether status is non-zero, current
                        // and unique listeners, peak, maximum and bitrate, each formatted by its
                        // string resource and joined with the platform line separator.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + CRLF +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + CRLF +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + CRLF +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each dialog opened here starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The diagnostic label depends on whether the URL differs from lastBadHtml
                    // when the dialog is shown.
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist object (which may
     * be the same one), stores its enum name under PLAYLIST_MODE in the shared audio preferences,
     * and shows the message when one is given. commit writes synchronously. getPlaylistMode reads
     * the mode back from these objects, not from the preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service's setRepeatMode, on the activity's playlist, and
     * under REPEAT_MODE in the shared audio preferences. PlaylistManagerReceiver reads REPEAT_MODE
     * back whenever a playlist is loaded or expanded, so the stored value outlives the playlist
     * object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty and the file the cache
     * service maps it to exists; CacheSyncTask uses it to confirm cached files.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Keeps the loaded playlist in step with the one the service is playing
    private void syncWithServicePlaylist(Playlist loaded) {
        // With no service or no loaded playlist nothing happens. Otherwise the loaded playlist
        // becomes the service's playlist, after its current index and player state are aligned
        // with what the service has.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's current playlist object, the index
                // step is skipped and only the player state is copied. A service playlist that is
                // a different list from the loaded one ends the method before the hand-over,
                // leaving the service's playlist in place.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept only when the item there is the one the service
                    // reports as current. Otherwise the current item is searched in the loaded
                    // list by item, then by URL. Example: service index -1 and the current item's
                    // URL found at row 2 of the loaded list, so the loaded list's current index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the loaded list, such as -1, leaves its current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            // playerType 3 is the value each playlist hand-over in this class sets alongside
            // setPlaylist.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; with lastBadHtml null every
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches, which call neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the audio service's local broadcasts. Each one is ignored unless the service holds
     * this screen's playlist, so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // The extra must be an exact PlaybackState name; Enum.valueOf throws for null or
                // any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Stopped:
                        // Looked up lazily because onStop sets the field to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, except when it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackState restarts the position updater and sets the buttons;
                        // the blinker is stopped and the time made visible, because a pause may
                        // have left it hidden.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause starts titleBlinker, which makes the elapsed time flash until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // time to zero for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is an int extra that defaults to 0 when absent; it goes to the seek
                // bar when one exists and is always shown as formatted time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // the Stopped branch above.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Ignores null and empty messages. The toast is built once with empty text and then given each
     * new message.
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

    /**
     * currentColor tints the play, pause and stop images and the title and time text; themeColor
     * is derived from it through the toolbar theme. Both are recomputed by applyToolbarTheme.
     */
    private int currentColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;

    /**
     * Picks the control colour and applies it. A swatchColor of -1 asks for the text colour of the
     * theme named by the toolbar_theme attribute; when that attribute resolves to 0 the previous
     * currentColor is kept. themeColor is then recomputed from currentColor. onCreate calls this
     * with -1 and onToolbarSwatchReady with the title colour.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themeResId = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                swatchColor = ThemeUtils.getTextColor(themeResId);
                currentColor = swatchColor;
            }
        } else {
            currentColor = swatchColor;
        }

        themeColor = currentColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeResId = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
            themeColor = ThemeUtils.getActiveColor(themeResId, currentColor);
        }

        // Views are looked up by id on each call and missing ones are skipped, so the method works
        // whether or not the control layout has been inflated.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(currentColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(currentColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136565_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 leaves the control bar background unchanged; any other swatch colour is stored in
     * toolbarColor and painted behind the music controls. The title colour always goes to
     * applyToolbarTheme, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE. Devices
     * without a phone radio return false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException, and each setRingtone call in this class passes one of the
     * three.
     */
    private String getRingtoneTypeName(int type) {
        int resid;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for TYPE_RINGTONE a phone-capable device; the first failing check shows a long
     * toast. When all pass, the item, the playlist folder and the type go to SetRingtoneService.
     * position is a list row index.
     */
    private void setRingtone(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selectedItem != null) {
                    // Live streams are refused, with a toast naming the requested sound type.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Build.VERSION_CODES.M the WRITE_SETTINGS permission is granted at install, so the
     * runtime check through Settings.System.canWrite applies only from that version on.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * First step of a sound request when settings cannot be written. It stores the request code
     * and row, asks for confirmation, and on OK opens the system write-settings screen for this
     * package with REQUEST_WRITE_SETTINGS; onActivityResult then re-checks access and continues
     * with handleStoragePermission. Cancel or dismiss clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(
                                        Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Updates the seek bar and elapsed time from the service, then posts itself again one second
     * later while the service is playing, so a stop or pause ends the loop on its own. It posts on
     * the seek bar when there is one, else on the time view. A position of -1 shows 0:00.
     * refreshPlaybackState removes any pending copy before posting, and onStop removes it from
     * both views.
     */
    private final Runnable progressUpdater = new Runnable() {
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each run of the PeriodicRunner flips the time view between visible and invisible. It is
     * started on pause, and each stop is paired with making the time view visible again so it does
     * not stay hidden.
     */
    private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink hides the time and the next shows it.
     */
    private boolean titleVisible;

    /**
     * Looks the time view up lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String timeCurrent) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCurrent);
        }
    }

    /**
     * Marks the row current in the activity's playlist, then, only when the adapter yields an item
     * and the service is connected, hands the playlist to the service with autoplay off and sends
     * a play intent carrying TRACK_INDEX. A bind is started when not bound; otherwise the display
     * is refreshed at once.
     */
    private void playTrack(int playIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(playIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(playIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playIndex);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackState look it up and set the
            // now-playing title again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Keeps the text in statusText even when no title view exists, because other code compares
     * against it and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager. A
     * playlist shell with the asset folder, AUTOMATIC source, the current shuffle mode, repeat OFF
     * and this class name as id is stored as the manager's current playlist before the EXPAND
     * intent starts; the intent carries the array ids for files, titles, descriptions and track
     * types and asks for a save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent playlistService = new Intent("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio136565_PlaylistManager.class);

        Playlist.PlaylistExpander playlistParts = new Playlist.PlaylistExpander(this);
        playlistParts.folder = "Radio136565/radio_playlist_151528_130378_136565";
        playlistParts.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistParts.shuffleMode = getPlaylistMode();
        playlistParts.repeatMode = Playlist.RepeatMode.OFF;
        playlistParts.id = getClass().getName();

        Radio136565_PlaylistManager.setCurrentPlaylist(playlistParts.build());

        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136565_track_files);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136565_track_titles);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136565_track_descriptions);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136565_track_types);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistService.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);
        showRefreshItem();
    }

    /**
     * Shows the current playlist, restores the last saved scroll row and runs any pending
     * autoplay. The adapter is created on the first call and only re-pointed at the new playlist
     * afterwards, so the RecyclerView keeps one adapter. Without a RecyclerView nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio136565);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // Scroll to the last viewed position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row written by savePlaylistState to the activity's private preferences; 0 when never
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the requested track if asked to do so
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or when it is paused on
            // other content. In every other case the request is dropped.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit request is used up whether or not it played. Example: autoPlayTrack
                // 3 while the service plays another list (neither stopped nor paused) drops the
                // request and sets it to -1.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One preferences file shared by the shuffle, repeat and load paths, keyed PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Saves the first fully visible row (0 when none is, which
     * findFirstCompletelyVisibleItemPosition reports as -1), plus the playlist's player state name
     * and current index, in the activity's private preferences. Runs in onPause and before a
     * refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and its playlist is the same list as this screen's; it
     * does not look at whether audio is sounding, so it is also true while paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu with the row index as each entry's item id, so
     * onContextItemSelected recovers the row from getItemId. An invalid row or missing playlist
     * leaves the menu empty, and a null item gets a generic header and no track info entry.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device; the other sound entries need
            // only their flags.
            if (ringtoneEnabled && isCellularPhone())
                contextMenu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hands the activity's playlist to Radio136565_PlaylistManager.setCurrentPlaylist and then
     * starts the SAVE action with the file name; the playlist itself is not put in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.action.SAVE",
                null, this, Radio136565_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio136565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before
     * onCreateOptionsMenu has set refreshMenuItem, it only sets progressWhenReady so the menu
     * shows progress once built.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Finishes the storage step of a sound request. A grant for codes 1 to 3 calls setRingtone
     * with the pending row and the matching type; a denial does nothing further. Other codes go to
     * the superclass. The pending fields are cleared in every case, so each request is used once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when sParentChecker finds the "material" theme for
        // this activity.
        return sParentChecker.hasTheme(this, "material");
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, the flow moves on to the storage step with the same code and row; if not granted,
     * the request is dropped. Other results only go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control views by id; a null view is ignored. Play hands this playlist to the
     * service and plays its current index, or 0 without a playlist. Previous and next go through
     * the service when it holds this playlist; otherwise they call previous or advance on the
     * local playlist and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", SCREEN_NAME);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // isPlaylistPlaying also ensures audioService is non-null for the service
                    // call.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL, including SHUFFLE, switches to SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", SCREEN_NAME);
    }

    /**
     * The item id is the row chosen in onItemContextMenu; -1 and unknown groups go to the
     * superclass. Sound entries check canWriteSettings first, then go through
     * requestWriteSettingsPermission or straight to handleStoragePermission, both ending in
     * setRingtone. Each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        Intent intent = null;
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_SET_RINGTONE, listIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, listIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_SET_NOTIFICATION, listIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, listIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_SET_ALARM, listIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, listIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // resid collects an error toast text; when the item or playlist is missing it
                    // is set and no share intent is made.
                    int resid = 0;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null) {
                            String shareText = buildShareText(item2);
                            // When the item yields no text, the share uses listening_to with the
                            // name ColorNames gives for defaultIconRes.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorNames.getName(this, defaultIconRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            resid = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resid = R.string.error_no_playlist;
                    }
                    if (resid != 0) {
                        Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Storing the item and showing DIALOG_PROGRESS is what starts the fetch, because
            // onPrepareDialog launches it for pendingTrackItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(listIndex);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    // Only downloadable, non-live items are downloaded. A connected cache service
                    // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY false asks
                    // AudioCacheService to do it.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.url);
                        else {
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // The download starts with a PendingIntent that plays the row once ready. The play
            // intent carries the row index, player type 3, the playlist id when there is a
            // playlist, the manager action prefix, the title when non-empty, and a second
            // PendingIntent that reloads the playlist file.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request code for the play PendingIntent
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        // Track title is optional
                        String trackTitle = audioItem.title;
                        // Build the play intent
                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app151528.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio136565_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio136565_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own RequestCodes.next() value;
                        // PendingIntents with equal intents and equal request codes match one
                        // another, so distinct codes keep this one apart from earlier ones.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // A null PendingIntent shows the unable-to-start toast and starts no
                        // download.
                        PendingIntent intent1 = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent1 != null) {
                            // With the cache service connected the download starts directly with
                            // the flags false and true and the play PendingIntent; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent goes to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, intent1);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", intent1);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", SCREEN_NAME);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY_POS:
            case MENU_GROUP_PLAY_NEXT:
                playTrack(listIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", SCREEN_NAME);
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this same list and the chosen row
                // is its current row; for any other row the entry does nothing.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Reset rewinds the current row of the playing list through the service and also
            // zeroes its cached progress; for any other row only the cached progress is zeroed,
            // which needs a connected cache service. Rows are redrawn when something changed.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            String url = playlist.getUri(listIndex);
                            audioCacheService.setProgress2(url, 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            String url = playlist.getUri(listIndex);
                            audioCacheService.setProgress2(url, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Inflates the menu, then keeps the share item as an always-shown action with its icon or
     * removes it, and keeps or removes the refresh item by needRefreshAction. A deferred progress
     * request is replayed once refreshMenuItem exists. Finishing goes to the base class's
     * three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and state, then rebuilds the playlist through
     * expandPlaylist. Repeat items apply their mode only when a playlist exists and report
     * unhandled otherwise. The shuffle items apply their mode and report unhandled, so they also
     * reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", SCREEN_NAME);
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the service's track: the now-playing text unless empty or
            // no_track, plus the URL when the item shows it. Otherwise the playlist's current item
            // goes through buildShareText. Example: service text "Jazz" and a URL-showing item
            // give listening_to("Jazz"), a space and the URL.
            case R.id.share:
                String shareTextM = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareTextM = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (shareTextM.length() > 0) {
                            shareTextM += " ";
                        }
                        shareTextM += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareTextM = buildShareText(item2);
                }

                // Nothing usable from either source falls back to the ColorNames name for
                // defaultIconRes, so the share intent always gets some text.
                if (shareTextM.length() == 0) {
                    shareTextM = getString(R.string.listening_to,
                            ColorNames.getName(this, defaultIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTextM);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /*
    * Get the current state of the playback service
    * */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; it is stored before
            // refreshPlaybackState, which needs it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            // A service with no playlist or an empty one takes this screen's playlist. If the
            // service already holds the same list, the activity switches to the service's object
            // so both share one current index and state, and the adapter is re-pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Update the display
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs here without the stopped-or-paused check refreshList
                // applies; the explicit row wins over autoPlayPending, and each is cleared after
                // use.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Does nothing unless the service is connected and holds this playlist. With a track it sets
     * the title (only when the cached title view was cleared), shows the elapsed time and, while
     * playing, replaces any pending progressUpdater with one due in a second; without a track it
     * shows 0:00. The play and pause buttons are updated afterwards.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Shows exactly one of play and pause. isPlaying is ANDed with isPlaylistPlaying, so while the
     * service plays another list this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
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
     * For DIALOG_TRACK_INFO, when showingTrackInfo is set, fills the dialog from the trackInfo
     * fields: the title or a no-title text, and each of the artist, album, year, listener and
     * description sections, whose heading, divider and text are hidden when the text is empty. For
     * DIALOG_PROGRESS, starts the info fetch for pendingTrackItem by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoArtist);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoAlbum);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoYear);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoShoutcast);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; before layout the
                            // ScrollView has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                {
                    // Live streams use StreamInfoTask, except that a URL equal to lastBadHtml
                    // shows empty metadata at once. Assets are read through an AssetFileDescriptor
                    // with MetadataLoader, and other items use RemoteInfoTask. Each task is kept
                    // in pendingTask so the dialog's cancel can stop it.
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem != null) {
                        if (trackItem.type.isLiveStream()) {
                            if (isNewTrackInfoHtml(trackItem.url)) {
                                pendingTrackItem = trackItem;
                                StreamInfoTask task = new StreamInfoTask(new Radio136565_StreamInfoListener(this, trackItem));
                                pendingTask = task;
                                task.execute(trackItem.url);
                            } else {
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                            // Leaves onPrepareDialog, skipping the asset and remote branches
                            // below.
                            return;
                        }
                        pendingTrackItem = trackItem;
                        MetadataListener infoCallback = new Radio136565_MetadataTrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            MetadataLoader task = new MetadataLoader(infoCallback);
                            pendingTask = task;
                            try {
                                String assetUrl = trackItem.url;
                                String assetFolder = playlist != null ? playlist.folder
                                        : "Radio136565/radio_playlist_151528_130378_136565";
                                String fullname;
                                // Assets live under the playlist folder, or under the fixed radio
                                // folder when there is no playlist; an empty folder makes the URL
                                // the asset path itself. Example: folder "F" and URL "a.mp3" open
                                // "F/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fullname = assetFolder + "/" + assetUrl;
                                } else {
                                    fullname = assetUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullname);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            String message = getString(R.string.error_could_not_get_track_info, trackItem.title);
                                            showToast(message);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                            pendingTask = task;
                            task.execute(trackItem.url);
                        }
                    } else {
                        // No item to inspect: close the progress dialog and log a diagnostic.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                    }
                }
                break;
        }
    }

    /**
     * The info dialog view is inflated per dialog and kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads the scroll from; OK and cancel clear showingTrackInfo.
     * The progress dialog is indeterminate, and cancelling it cancels the pending task and removes
     * the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater mInflater = LayoutInflater.from(this);
                    trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
            case DIALOG_PROGRESS:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    return progress;
                }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the pending fetch item, lastBadHtml, dialog contents and scroll, refresh flags, the
     * title text and the pending permission request under keys read back in onCreate; the scroll
     * offset is read from the live dialog view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists both replace the
     * activity's playlist, take the stored repeat mode and the current shuffle mode, sync with the
     * service and refresh the list. NOT_LOADED falls back to expandPlaylist, and ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is computed against the old playlist before it is replaced: the new list
                // goes to the service when the service has none or holds the same list as the one
                // being replaced.
                boolean playNow = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playNow = servicePlaylist ==  null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences()
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // getPlaylistMode runs before playlist is reassigned, so it reads the mode of the
                // playlist being replaced, or the service's, or SEQUENTIAL when there is neither.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio136565_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A reload takes the stored repeat mode and the shuffle mode from
                    // getPlaylistMode, whatever the saved playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back after its modes and index are adjusted.
                    savePlaylist();
                    // playNow can be true only when audioService was non-null above.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without the save or the playback refresh, since
                // the EXPAND request already asked the manager to save; progress is hidden
                // afterwards whether or not a playlist arrived.
                boolean playNow = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playNow = servicePlaylist ==  null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences()
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio136565_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Back from the stopped state: for a manager-built playlist, the manager's last status decides
     * whether to expand again (EXPANDED) or reload the saved file no older than a day (SAVED);
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio136565_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen in order: base setup, toolbar title, radio controls inflated into the
     * music_controls stub, control click listeners, the RecyclerView with a linear layout,
     * restored state, the autoplay request, then the playlist source. It ends by setting the media
     * volume stream, loading the ad, recording display rotation and applying the default control
     * colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio136565_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, and ViewStub keeps the inflated layout's own id when the inflated
            // id is NO_ID.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = ColorNames.getDefault(this);
        }

        // True when the saved state shows the track info dialog or a pending info fetch; it is
        // used only for the maxAge choice below.
        boolean playlistLoadStarted;
        if (savedInstanceState != null) {
            playlistLoadStarted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = playlistLoadStarted;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                playlistLoadStarted = true;
            }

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restoring the pending request lets a permission result or settings return that
            // arrives after recreation continue the flow.
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            playlistLoadStarted = false;
        }

        Intent intent = getIntent();
        // The autoplay row is read only on a fresh start, so recreation does not replay it; -1
        // means none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not loading or expanding, the source is chosen here: an expandable
        // playlist is loaded through the manager, and a plain one is built at once from the
        // resource arrays and shown. While the manager is busy only the refresh flags are set, and
        // its broadcast delivers the playlist.
        if (!Radio136565_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio136565_track_types,
                    R.array.Radio136565_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh start with no dialog or fetch to restore accepts a saved playlist up to
                // 86,400,000 ms (one day) old; otherwise maxAge is 0.
                long maxAge = !showingTrackInfo && !playlistLoadStarted ? MILLISECONDS_PER_DAY : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistParts = new Playlist.PlaylistExpander(this);
                playlistParts.folder = "Radio136565/radio_playlist_151528_130378_136565";
                Playlist.PlaylistExpander withTracks = playlistParts.withResources(this,
                        R.array.Radio136565_track_files,
                        R.array.Radio136565_track_titles,
                        R.array.Radio136565_track_descriptions,
                        R.array.Radio136565_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio136565_track_types,
                        R.array.Radio136565_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager expands the playlist the refresh progress shows. If the menu does
            // not exist yet, showRefreshItem records the request for later.
            if (Radio136565_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means use the toolbar theme's text colour until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Rebinds the playback service unless a bind is done or in progress, registers the three local
     * receivers and refreshes the display. The bind uses the START action with player type 3 and
     * completes in playbackConnection; refreshPlaybackState does nothing until audioService is set
     * and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Get playback status updates
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Get status updates from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Get playlist manager updates
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio136565.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Undoes onStart: saves a manager-built playlist unless the manager is saving or expanding,
     * cancels the cache task, unbinds, unregisters the receivers and stops the blinker and
     * progress updater. Unbinding while serviceBinding is set also releases a bind that has not
     * connected yet.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio136565_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // onServiceConnected starts the blinker again and refreshPlaybackState the progress.
        if (titleBlinker != null)
            titleBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Cleared so the next start looks the views up again and refreshPlaybackState rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Reconciles each item's cache entry with the files on storage and, with the service
         * connected, with what it plays. Flagged entries whose file is gone lose the flag;
         * DOWNLOADED entries are flagged when the file exists or reset to NONE; queued entries
         * download when allowed; PLAYING or STREAMING entries that are not current become STOPPED;
         * the current item takes STREAMING, PLAYING or PAUSED from the service. Returns whether
         * any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty()
                    // and isCurrentPlaylist is false, so every PLAYING or STREAMING entry becomes
                    // STOPPED and no item takes a status from the service.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each item, so a cancel stops the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A flagged entry whose file is missing, or whose storage is
                                    // unavailable, loses the flag.
                                    if (!(storageAvailable && isCacheFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCacheFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the network allows it
                                // and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache status.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the flag and DOWNLOADED status are reconciled;
                    // every item that reaches the end of its block counts as a change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCacheFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task is used as a raw AsyncTask whose result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise the rows
            // redraw.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Called by the helper classes Radio136565_StreamInfoListener, Radio136565_MetadataTrackInfoListener and
    // Radio136565_AssetErrorTrackInfoRunnable.
    static void showStreamInfo(Radio136565 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

    /**
     * Lets the listener classes reset the scroll so the next info dialog opens at the top.
     */
    static void resetTrackInfoScroll(Radio136565 owner) { owner.trackInfoScrollY = 0; }

    /**
     * Drops the finished task so a later progress-dialog cancel or onDestroy does not cancel it.
     */
    static void clearTrackInfoTask(Radio136565 owner) { owner.pendingTask = null; }

    /**
     * Drops the pending item so it is no longer saved under GettingTrackInfo and a recreated
     * activity does not treat the fetch as under way.
     */
    static void clearTrackInfoItem(Radio136565 owner) { owner.pendingTrackItem = null; }
}
