/*
 * Drives a radio playlist screen: a RecyclerView of tracks, a play/pause/stop bar and per-row
 * context menus, while a bound AudioService plays the audio, steered by start-service intents and
 * reporting back by local broadcasts. The playlist is built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio194485_PlaylistManager, which
 * passes lists through its static shared slot and announces results by broadcast. onStart binds
 * and registers receivers; onStop saves the playlist, unbinds and unregisters; onPause stores
 * scroll position and player state. Row menus fetch track info into managed dialogs, share, manage
 * cache downloads and set ringtones after a permission chain.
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

public class Radio194485 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean
            enabled = true;

    /**
     * Overridden with an empty body and no super call, so whatever MivorioActivity does on a
     * user-leave hint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * One ThemeHelper is kept in a static field and shared by every instance of this activity;
     * isParentReachable is its only caller here.
     */
    private static MivorioActivity.ThemeHelper
            parentChecker = new MivorioActivity.ThemeHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the string-array resource activity_000_classes
        // rather than from code, so changing the allowed parents is a resource edit.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // A parent counts as reachable only when the helper reports that this activity's theme
        // matches "material".
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * textColor and accentColor start from fixed defaults and are overwritten by
     * applyToolbarColors, which onCreate calls once and onToolbarSwatchReady calls again;
     * toolbarColor is set only when a swatch supplies a background other than -1.
     */
    private int
            toolbarColor,
            textColor = -536870913;

    /**
     * -1 marks "no theme color chosen yet"; onCreate replaces it with ColorNames.getDefault, and
     * the share actions turn it into a color name for their fallback "listening to" text.
     */
    int
            themeColor = -1;

    private int
            accentColor = -536870913;

    /**
     * Obtained once in onCreate; every receiver of this activity is registered and unregistered
     * through it, so only broadcasts sent inside this process through the same manager reach them.
     */
    private LocalBroadcastManager
            localBroadcastManager;

    /**
     * The pending ringtone request: the first field holds one of the request codes 1 to 3
     * (ringtone, notification, alarm) and the second holds the playlist row index, despite its
     * name. Both are -1 when nothing is pending, survive recreation through the saved state, and
     * are read back after the settings screen or permission dialog returns.
     */
    private int
            pendingPermissionRequest = -1,
            pendingPermissionType = -1;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved, restored and compared with the no_track placeholder by the broadcast handlers.
     */
    private String
            statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop or a disconnect; each use checks it for null.
     */
    private AudioService
            audioService;

    /**
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind twice
     * before the connection arrives, and onStop unbinds when either flag is set. cacheBound is
     * only toggled by cacheConnection.
     */
    private boolean
            serviceBound,
            serviceBindRequested,
            cacheBound;

    /**
     * While this is null the cache actions fall back to starting AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService
            audioCacheService;

    private Cancelable
            infoTask;

    /**
     * The playlist shown in the list; PlaylistManager broadcasts replace it, and
     * onServiceConnected may swap it for the service's own instance when both describe the same
     * list.
     */
    private Playlist
            playlist;

    private PlayerType
            playerType = PlayerType.STREAM;

    /**
     * Gates for the row context menu: ringtone, notification and alarm entries stay hidden while
     * their flags are false, as they are by default, and share entries appear while shareEnabled
     * is true.
     */
    private boolean
            retainedInstance,
            ringtoneEnabled,
            notificationEnabled,
            alarmEnabled,
            shareEnabled = true,
            shareMenuEnabled = true;

    /**
     * Flipped on every tick of progressRunnerHelper so the time view alternates between visible
     * and invisible, which makes the elapsed time blink while paused.
     */
    private boolean
            titleBlinkVisible;

    private AudioServiceReceiver
            audioServiceReceiver;

    private SetRingtoneReceiver
            setRingtoneReceiver;

    private PlaylistManagerReceiver
            playlistManagerReceiver;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; the track-info code uses it to change dialogs from task callbacks.
     */
    private final Handler
            uiHandler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194485_activity_title);
    }

    /**
     * Returns "radio_event", the lowercased screen type with a suffix.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Step two of the ringtone chain, after write-settings access. Both arguments are stored first
     * because the permission callbacks only get the request code back. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, using type as the request code, and returns with the
     * request still pending for onRequestPermissionsResult; with the permission it calls
     * setRingtone at once and clears the pending state.
     */
    private void requestRingtonePermission(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionType = track;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int check = ContextCompat.checkSelfPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true only after an earlier refusal; then a confirm dialog
            // explains the need, its OK button launches the real request, and Cancel or dismissal
            // drops the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194485.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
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
            else {
                // It's the first time, or the user checked "Don't ask me again"
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
            // Returning here keeps pendingPermissionType alive, because onRequestPermissionsResult
            // reads the row index from it.
            return;
        }

        // The request code doubles as the sound type: 1 maps to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other value does nothing but still clears the
        // pending state below.
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts; any value other than
     * the three sound types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks run in a fixed order and each failure shows a long toast and stops: external storage
     * mounted, playlist present, row index valid with an item, item not a live stream, and for
     * TYPE_RINGTONE only, a phone radio present. When all pass, SetRingtoneService receives the
     * item, the playlist's asset folder and the type, and does the work away from this screen.
     */
    private void setRingtone(int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index yields no item and ends in the could-not-get-item toast rather
                // than an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are still set on devices where hasCellularPhone is false.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The extras are keyed by fully qualified names that SetRingtoneService must
                    // read with the same strings; passing the item as an extra requires AudioItem
                    // to be Parcelable or Serializable.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A foregroundColor of -1 means "derive it": the text color is read from a context themed by
     * the toolbar_theme attribute, and textColor keeps its old value when that attribute is
     * missing. The accent is then derived from the same theme with textColor as input. Finally the
     * play, pause and stop icons are tinted and the title and time texts recolored; each view is
     * null-checked because the controls come from an inflated stub.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                this.textColor = foregroundColor;
            }
        }
        else {
            this.textColor = foregroundColor;
        }
        // Seeding the accent with the text color gives it a value even when toolbar_theme resolves
        // to 0 and the themed lookup below is skipped.
        accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), this.textColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape from its alpha channel and paints every opaque pixel
            // in textColor.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call, with this activity as context and both
     * listeners, or hands the new playlist to the existing adapter. It then scrolls to the
     * "listIndex" row saved by savePlaybackState, 0 on first run, and finally starts any requested
     * auto-play once both the playlist and the service exist; if the service is not bound yet,
     * onServiceConnected does that step instead.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter
                    adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194485);

            recyclerView.setAdapter(adapter);
        }
        else {
            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            PlaylistAdapter adapter = ((PlaylistAdapter)rawAdapter);
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            // See if we're supposed to auto-play a track after setting up the playlist UI.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on a different
                // playlist, so a playing or paused session of this same list is not interrupted.
                // Example: autoPlayTrack 2 with the service paused on this list plays nothing, yet
                // autoPlayTrack still drops to -1, so the request fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever the service and playlist are both present, whether or not a track
            // started.
            autoPlayPending = false;
        }
    }

    /**
     * Scroll offset of the track-info dialog, saved while it is showing and reapplied in
     * onPrepareDialog; reset to 0 whenever fresh info is shown.
     */
    int
            trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the track-info dialog; setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
     * each non-empty one in its own section.
     */
    String
            trackInfoTitle;
    String
            trackInfoAlbum;
    String
            trackInfoArtist;
    String
            trackInfoYear;
    String
            trackInfoShoutcast;
    String
            trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before
     * showDialog(GETTING_TRACK_INFO_DIALOG_ID) because onPrepareDialog reads it to start the
     * fetch, and it is restored from saved state so an interrupted fetch is reopened.
     */
    AudioItem
            pendingItem;
    /**
     * The running info task, cancelled from the progress dialog's cancel listener and from
     * onDestroy. The volatile lastBadTrackInfoUrl that follows is read by isNewTrackInfoUrl;
     * volatile makes a write from any thread visible to the main thread.
     */
    Cancelable
            currentInfoTask;
    /* package */volatile String
            lastBadTrackInfoUrl;

    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
     * leaves the view untouched while it is false.
     */
    boolean
            showingTrackInfo;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast
            toast = null;

    /**
     * playlistExpandable says the list is managed by Radio194485_PlaylistManager (load, expand,
     * save); autoPlayPending asks for track 0 once ready; needRefreshAction keeps the refresh item
     * in the options menu. playlistExpandable and needRefreshAction survive recreation through the
     * saved state.
     */
    private boolean playlistExpandable, autoPlayPending, needRefreshAction;

    /**
     * True only when audioService is set and plays a playlist that isSameAs the one shown; UI
     * updates and the audio receiver are gated on it so playback of another list does not drive
     * these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs an explicit user grant, checked with
     * Settings.System.canWrite; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Radio194485_activity_title);

        // The playback controls come from the radio_controls layout inflated into the
        // music_controls stub; with NO_ID as the inflated id, the inflated root keeps the id it
        // has in that layout. If nothing is returned the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Specify the layout to inflate.
            stub.setLayoutResource(R.layout.radio_controls);
            // A view is returned only if the layout was not inflated before.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; this activity is their click
        // listener and onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Changes neither size nor position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because savePlaybackState and setupAdapter read
        // and set the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }

        // After recreation the flag is true when the info dialog was showing or a fetch was in
        // progress; it decides the age limit used for loading below.
        boolean isTrackInfoDialogNeeded = false;
        if (savedInstanceState != null) {
            isTrackInfoDialogNeeded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoDialogNeeded;
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isTrackInfoDialogNeeded = true;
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
                // The restored status is written to the title right away, so the controls show the
                // last text before the service reconnects.
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
        }

        intent = getIntent();
        // The launch intent is read only on a fresh start; after recreation autoPlayTrack stays
        // -1, so rotating does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // See if we need to expand a playlist.
        if (!Radio194485_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194485_track_types, R.array.Radio194485_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; while a track-info dialog is being
                // restored the limit passed is 0 instead.
                long maxAge = (!showingTrackInfo && !isTrackInfoDialogNeeded) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Folder, source, repeat mode and id match expandPlaylist, so both paths build
                // lists with the same settings and the class name as id. Shuffle comes from
                // getPlaylistMode, which here sees neither a playlist nor a bound service and
                // returns SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio194485/radio_playlist_151528_130378_194485";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio194485_track_files,
                        R.array.Radio194485_track_titles,
                        R.array.Radio194485_track_descriptions,
                        R.array.Radio194485_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else {
            // The manager is already busy, so no new request is sent; the flags are recomputed
            // only on a fresh start since restored state already holds them, and the refresh
            // progress is shown while an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio194485_track_types, R.array.Radio194485_track_files);
            }
            if (Radio194485_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad
        android.widget.LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad container that onDelayedAdLoad fills again later.
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation of the default display at creation time is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive colors from the toolbar theme before any swatch
        // arrives.
        applyToolbarColors(-1);
    }

    private int
            lastRotation = -1;

    /**
     * Writes to the activity's own preferences from getPreferences, not getPrefs: "listIndex" is
     * the first fully visible row, with -1 from the layout manager stored as 0, plus the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are stored before the caller continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Applies the mode to the service and the local list, then stores it under REPEAT_MODE in
     * getPrefs, where the playlist broadcast handlers read it back for newly loaded lists. The
     * toast appears only for a non-empty message; menu actions pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on the local list and on the service's list, which may be the same object after
     * onServiceConnected adopts the service instance, and stores the name under PLAYLIST_MODE.
     * Newly loaded lists take shuffle from getPlaylistMode, which reads the current list or the
     * service.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = playlistMode;
            }
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; the shared toast is created lazily with an empty text
     * and then reused.
     */
    private void showToast(final String message) {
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
     * Takes the local playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * A named preferences file separate from getPreferences: it holds REPEAT_MODE and
     * PLAYLIST_MODE, and any component opening the same name sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A background of -1 leaves the controls bar unpainted; otherwise the color is kept and
     * painted on the music_controls layout. The foreground is passed on unchanged, where -1 again
     * means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the container that onCreate used.
        super.onDelayedAdLoad();
        int layoutId = R.id.contentAdLayout;
        android.widget.LinearLayout layout = (LinearLayout)findViewById(layoutId);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void setContentView() {
        // audio_main has to provide the recycler that onCreate uses directly, plus the
        // music_controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start so a changed player-type preference applies after returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action intent with BIND_AUTO_CREATE, so the service is created if
        // needed; the connection arrives later in onServiceConnected, where audioService is set.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT does not exclude broadcasts without categories, because a
            // filter matches when every category of the intent is in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing unless audioService is set and plays this playlist, which after a restart
        // can already be true since onStop keeps the reference.
        refreshPlaybackUi();
    }

    /**
     * Only managed lists react: after ads are reset, a manager status of EXPANDED triggers a fresh
     * expand and SAVED a reload with the one-day age limit; other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio194485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * retainedInstance is set when a non-configuration instance is retained and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing unless the service plays this playlist. With a track loaded it sets the time,
     * "0:00" when the position is -1, and while playing schedules progressRunnable a second later;
     * without a track it shows "0:00". The play/pause buttons always follow the service state.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // A null titleView marks a stale title: onStop and playTrack null it, so the next
                // refresh rewrites the title from the service, and setTitleText looks the view up
                // again.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                final String posText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(posText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing pending callbacks first keeps a single tick chain; each refresh
                        // would otherwise add another chain and the time would update several
                        // times per second.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pause shows only when isPlaying is true and isPlayingCurrentPlaylist holds; otherwise play
     * shows. Example: isPlaying true while the service's list differs from this one still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPressed = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPressed) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPressed) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order matters: a managed playlist is saved while the manager is idle, before anything is
     * torn down; then the cache task is cancelled, the service unbound, the receivers unregistered
     * and the progress and blink loops stopped. The cached title and seek bar views are dropped so
     * they are looked up again after restart, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio194485_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding is also done when only a request was made, since bindService was already
        // called; resetting both flags lets onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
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

        // onServiceConnected starts the blinking again and refreshPlaybackUi the progress.
        if (progressRunnerHelper != null) {
            progressRunnerHelper.stop();
        }
        if (currentTimeView != null) {
            // The blink may have left the time view invisible, so it is made visible as the loop
            // stops.
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, ahead of any later lifecycle step.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending item dropped so a running fetch is stopped
        // with the activity; audioService is cleared as well.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: TRACK_INFO shows the collected fields, and GETTING_TRACK_INFO is an
     * indeterminate progress dialog whose preparation starts the fetch. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the flag on OK and on cancel keeps onPrepareDialog
                                    // and onSaveInstanceState from treating the dialog as open.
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

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task is running: the task is cancelled, the item
                        // dropped and the dialog removed rather than kept, so the next showDialog
                        // builds a new one through onCreateDialog.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The scroll offset is saved only while the info dialog shows and its view exists; otherwise
     * restore falls back to 0. The other values are always written, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionType", pendingPermissionType);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled while showingTrackInfo is false or before onCreateDialog has
                // inflated trackInfoView.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null)return;

                // The header falls back to track_has_no_title for a null or empty title. Each
                // section below follows one rule: heading, divider and text are VISIBLE with the
                // text set when the value is non-empty, and GONE otherwise.
                TextView header = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (header != null) {
                    header.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistDetailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistDetailView != null) {
                        artistDetailView.setText(trackInfoArtist);
                        artistDetailView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistDetailView != null) {
                        artistDetailView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumDetailView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumDetailView != null) {
                        albumDetailView.setText(trackInfoAlbum);
                        albumDetailView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumDetailView != null) {
                        albumDetailView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearDetailView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearDetailView != null) {
                        yearDetailView.setText(trackInfoYear);
                        yearDetailView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearDetailView != null) {
                        yearDetailView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastDetailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDetailView != null) {
                        shoutcastDetailView.setText(trackInfoShoutcast);
                        shoutcastDetailView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastDetailView != null) {
                        shoutcastDetailView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionDetailView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDetailView != null) {
                        descriptionDetailView.setText(trackInfoDescription);
                        descriptionDetailView.setVisibility(View.VISIBLE);

                        // Posting the scroll defers it until after the pending layout pass, when
                        // the content has a height to scroll within; it only happens when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionDetailView != null) {
                        descriptionDetailView.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog is what starts the fetch, using pendingItem; without
            // it the dialog is removed on a posted runnable, after the current show finishes, and
            // a diagnostic is logged.
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem fItem = pendingItem;
                if (fItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                // Live streams fetch status through StreamInfoTask unless the URL is null or
                // equals lastBadTrackInfoUrl; then the info is shown at once with empty metadata,
                // which hides the status section.
                if (fItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(fItem.url)) {
                        pendingItem = fItem; // Keep track of this until we're done getting its info.
                        Radio194485_StreamInfoListener callback = new Radio194485_StreamInfoListener(this, fItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        currentInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {fItem.url});
                    }
                    else {
                        showTrackInfo(fItem, StreamMetadata.empty());
                    }
                }
                else {
                    // Files get a metadata listener: bundled assets are read through
                    // MetadataLoader from an asset descriptor, everything else by RemoteInfoTask
                    // with the URL.
                    pendingItem = fItem; // Keep track of this until we're done getting its info.
                    Radio194485_MetadataTrackInfoListener callback = new Radio194485_MetadataTrackInfoListener(this, fItem);
                    if (fItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        currentInfoTask = metadataLoader;
                        try {
                            String url = fItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // The asset path is relative to the playlist folder: url "track.mp3"
                            // with folder "Radio194485/radio_playlist_151528_130378_194485" opens
                            // "Radio194485/radio_playlist_151528_130378_194485/track.mp3"; with no
                            // folder the URL is used as is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                url = audioFolder + "/" + url;
                            }

                            // openFd throws when the asset is missing or stored compressed; the
                            // catch then shows the dialog with only the item's own fields.
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            metadataLoader.execute(new AssetFileDescriptor[] {descriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        // null metadata makes setTrackInfo use the title alone and
                                        // an empty status section.
                                        setTrackInfo(fItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        currentInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {fItem.url});
                    }
                }
                break;
        }
    }

    /**
     * Called through the static helper by the info listeners. Task and pending item are cleared at
     * once; the dialog swap is posted to the main thread: progress dialog removed, fields filled,
     * scroll reset, info dialog shown and a diagnostic logged. isNewTrackInfoUrl runs inside the
     * post, so it sees any bad URL recorded before then.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    boolean validTrackInfo = isNewTrackInfoUrl(item.url);
                    final String event = validTrackInfo ?
                            "Valid 7.html" :
                            "Invalid 7.html";

                    Analytics.trackDiagnostic("Radio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * With metadata other than the StreamMetadata.empty() instance, the title gains the song title
     * after two line separators and the status section gets five lines: online or offline (status
     * != 0 means online), current and unique listeners, peak, maximum and bitrate. Otherwise the
     * title is the item's and the section is empty. Artist, album and year are always emptied, so
     * their sections are hidden; the description is the item's.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String msg;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station A" and song title "Song B" give "Station A", a blank
            // line, then "Song B"; an empty song title leaves "Station A".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            msg = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or one equal to lastBadTrackInfoUrl, which skips the stream query and
     * picks the "Invalid 7.html" label.
     */
    private boolean isNewTrackInfoUrl(String info7HtmlUrl) {
        return info7HtmlUrl != null && !info7HtmlUrl.equals(lastBadTrackInfoUrl);
    }

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog; showDialog and
     * removeDialog must use the same values.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Returning from the system write-settings screen: when access is now granted and a request is
     * pending, the chain continues with the storage-permission step; otherwise the request is
     * dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type and pendingPermissionType holds the row index. A grant
     * sets the sound for that row, a refusal does nothing, and the pending state is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        Context context = this;
        new android.support.v7.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * The values 1 to 3 match the context-menu groups of the sound actions and serve both as
     * permission request codes and as the type switch in requestRingtonePermission; 50 is the
     * activity request code for the write-settings screen.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Step one of the ringtone chain where settings writes need a grant: stores the request, then
     * a confirm dialog either opens the system write-settings screen for this package, whose
     * result returns to onActivityResult, or drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionType = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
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
     * Row to play from the launch intent's "AutoPlayTrack" extra, -1 for none; setupAdapter or
     * onServiceConnected consumes it, whichever first finds both a playlist and a service, and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each menu item's id is the row position and its group id selects the action; groups 1 to 4
     * and 6 are added by onItemContextMenu. An id of -1 or an unknown group goes to the
     * superclass, and a known group that does not return early still reports the event as
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set ringtone.
                    if (ringtoneEnabled) {
                        // Write-settings access is requested first when missing, and the
                        // storage-permission step runs after onActivityResult confirms it.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    // Set alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_REQUEST_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // An item with neither title nor URL yields an empty description,
                                // which falls back to "listening to" plus the theme color's name.
                                String description = describeItem(item);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem
                                item = playlist.getItem(position);
                        if (item != null) {
                            if (item.type.isLiveStream()) {
                                // pendingItem must be set before showDialog, because
                                // onPrepareDialog of the progress dialog reads it to start the
                                // fetch.
                                pendingItem = item; // Keep track of this until we're done getting its info.
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                            else {
                                pendingItem = item; // Keep track of this until we're done getting its info.
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    }
                    break;

                // Download with auto-play: a PLAY intent for the row, carrying player type,
                // playlist id, manager prefix and title, plus a PendingIntent that loads the saved
                // playlist JSON, is wrapped in a PendingIntent handed to the cache service with
                // the download request.
                case 11: // Download, then play when ready.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from RequestCodes.next;
                            // PendingIntents whose intents differ only in extras are otherwise
                            // treated as the same, and with flags 0 an existing one would be
                            // reused with its old extras.
                            int requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String name = item.title;

                            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                String playlistId = playlist.id;
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio194485_PlaylistManager.getPrefix());
                            if (name != null && !name.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", name);
                            }

                            Intent loadIntent = Radio194485_PlaylistManager.createLoadIntent(this, "Radio194485_playlist.json");
                            int pendingRequestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", autoPlayIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio194485");
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row at once.
                case 14:
                case 15:
                    // Play.
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio194485");
                    return true;

                // Same eligibility as group 11, downloadable and not a live stream, but the file
                // is only cached; the fallback intent sets AUTOPLAY to false.
                case 12: // Download (Cache for later)
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here, so
                // without it the event is still reported as consumed.
                case 13: // Cancel pending download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                    break;

                // Deleting works bound or not, falling back to a DELETE intent with the URL.
                case 19: // Delete cached file.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Pause and stop act only on the row that is the current track of the service's
                // playlist, and turn auto-play off before sending the action.
                case 16: // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                // Resets progress for a row: the current track of the service's list also gets its
                // playback position reset, and any row has its cached progress set to 0 when the
                // cache service is bound. The list is redrawn to show the reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService!= null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)". The
     * URL follows after a space when showsUrl is true. Without a title the URL alone is used, and
     * a non-empty result is wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean isAlbumPresent = album != null && album.length() > 0;
            boolean isArtistPresent = artist != null && artist.length() > 0;
            boolean isYearPresent = year != null && year.length() > 0;
            if (isAlbumPresent || isArtistPresent || isYearPresent) {
                description = item.title;
                description += " (";
                if (isAlbumPresent) {
                    description += album;
                    if (isArtistPresent) {
                        description += ", " + artist;
                    }
                    if (isYearPresent) {
                        description += ", " + year;
                    }
                }
                else if (isArtistPresent) {
                    // Without an album the artist leads: artist "Band" and year "1999" give "Song
                    // (Band, 1999)"; a year alone gives "Song (1999)".
                    description += artist;
                    if (isYearPresent) {
                        description += ", " + year;
                    }
                }
                else if (isYearPresent) {
                    description += year;
                }
                description += ")";
            }
            else {
                description = item.title;
            }
            if (item.showsUrl()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.url;
            }
        }
        else if (item != null) {
            if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        // An item with no title and no URL, or a null item, returns "" without the listening_to
        // wrapper, which callers use to pick their own fallback.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * If the menu exists, the refresh item's action view is expanded as a progress indicator;
     * before the menu is built the request is remembered in progressWhenReady and honored by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private MenuItem
            refreshMenuItem;
    /**
     * progressWhenReady is saved with the instance state, so a refresh running across recreation
     * shows progress again.
     */
    private boolean
            progressWhenReady;

    /**
     * The share item is pinned to the action bar with its icon, or removed when shareMenuEnabled
     * is false. The refresh item is kept only when needRefreshAction holds, and its progress is
     * shown if a refresh started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
                showRefreshItem();
            }
        }
        else {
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
     * handled decides whether the superclass also sees the item: the shuffle items change the mode
     * here and still pass on, and the repeat items pass on only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expanding, since the new list rebinds the
            // adapter and setupAdapter scrolls back to the saved row.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio194485");

                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                String description = "";
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, plus the URL for items that show it; otherwise the list's current
                // item through describeItem; otherwise the theme color name.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, track);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.showsUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += item.url;
                        }
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        description = describeItem(item);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * The manager answers by broadcast: PLAYLIST_LOADED with the list in its shared slot, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.LOAD",
                null, this, Radio194485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194485_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The list goes to the manager through its static shared slot, set before the SAVE request is
     * started; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.SAVE",
                null, this, Radio194485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194485_playlist.json");
        Radio194485_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * A list built with the same settings as onCreate's, but without withResources, goes into the
     * shared slot, while the intent carries the resource array ids and asks for a save after
     * expanding. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio194485_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio194485/radio_playlist_151528_130378_194485";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio194485_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194485_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194485_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194485_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194485_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194485_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * On connect the UI is refreshed and the blink started if this list is paused. The playlists
     * are then reconciled: a non-empty service list that isSameAs ours replaces our instance, so
     * both share one object with its current index; an empty or missing service list is replaced
     * by ours; a different non-empty list is left alone. Pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressRunnerHelper != null) {
                        progressRunnerHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio194485.this.playlist.isSameAs(playlist)) {
                        Radio194485.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Radio194485.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike setupAdapter, this path plays the requested track without checking
                // whether the service is stopped or paused.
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
            // Only the flag is cleared; audioService keeps its reference and serviceBindRequested
            // stays set, so onStart does not bind again until onStop resets both.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the "audio_cache.dat" cache first, then calls loadAndMerge with
            // "Radio194485_cache.dat"; on disconnect the flag and infoTask are cleared.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio194485_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            infoTask = null;
        }
    };

    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED names a
     * PlaybackState, and valueOf throws for a missing or unknown name. Stopped resets seek bar and
     * time, shows play and stops the blink; Paused shows play and starts the blink; Preparing
     * shows the service title and pause and resets progress; Playing refreshes, which restarts the
     * progress ticks. The rows are redrawn afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressRunnerHelper != null && currentTimeView != null) {
                            progressRunnerHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already holds the no_track placeholder,
                        // which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressRunnerHelper != null) {
                            progressRunnerHelper.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        if (progressRunnerHelper != null) {
                            if (currentTimeView != null) {
                                progressRunnerHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressRunnerHelper != null) {
                            if (currentTimeView != null) {
                                progressRunnerHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is moved only when it has been looked up; the time text is updated
                // either way.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    final String text = TimeFormatter.format(pos);
                    setTimeText(text);
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    final String text = TimeFormatter.format(pos);
                    setTimeText(text);
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the current title is not no_track; example: after a stop with title
                // "Song B", text "Song C" yields "", while with no_track shown "Song C" is
                // displayed.
                String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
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
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the new list from the manager's shared slot, give it the
     * stored repeat mode and the current shuffle mode, map the service's current track onto it and
     * rebind the adapter; only LOADED saves it back and refreshes the playback UI, and only
     * EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding, and an ERROR status
     * of ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so the comparison uses the old list: true
                // when the service has no playlist or the same one.
                final boolean isPlaylistSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // getPlaylistMode still sees the old list here, so shuffle carries over from the
                // list being replaced.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list comes through the manager's static shared slot, not through the
                // broadcast intent. Repeat comes from the stored REPEAT_MODE and shuffle from
                // getPlaylistMode.
                Playlist newPlaylist = Radio194485_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAutoPlayFromPlaylist(playlist);

                    setupAdapter();
                    // The loaded list is saved back right away through savePlaylist, which puts it
                    // in the shared slot again.
                    savePlaylist();

                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressRunnerHelper != null) {
                                progressRunnerHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlaylistSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(Radio194485.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio194485_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    Radio194485.this.playlist = newPlaylist;
                    Radio194485.this.playlist.repeatMode = repeatMode;
                    Radio194485.this.playlist.shuffleMode = shuffleMode;

                    setAutoPlayFromPlaylist(Radio194485.this.playlist);

                    setupAdapter();

                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.Radio194485.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for an
                // unknown name; a missing extra is skipped.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

    // Hands the new playlist to the audio service, keeping its current track and playback state.
    private void setAutoPlayFromPlaylist(Playlist playlist) {
        // Does nothing without a service or list. Callers pass this.playlist, so the equals check
        // compares the service's list with the new one; when they differ and are not isSameAs, it
        // returns without touching the service. Otherwise the service list's current index is kept
        // if it points at the service's current item, else that item is searched in the new list,
        // by item then by URL. Example: old index 3 holding the playing item sets 3; a mismatch
        // with the item found at 5 sets 5.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.equals(this.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it had a playlist, then the
                // list is handed over.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty argument and an existing file at the path
     * the service maps it to; PlaylistCacheTask passes a cache item's file name here.
     */
    private boolean isCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachePath(url)).exists();
    }

    /**
     * Marks the row current in the local list, reads the item through the adapter and needs both
     * item and service. The service gets this playlist and a PLAY intent with the index; titleView
     * is dropped so the title is rewritten. If the service is not bound, the same intent is used
     * to bind and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem
                audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            int trackIndex = index;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            // audioService can be set while unbound, since onStop and onServiceDisconnected keep
            // the reference; this branch binds again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when no title view exists.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected RecyclerView
            recyclerView;
    protected LinearLayoutManager
            layoutManager;

    /**
     * Each tick flips the time view's visibility, so the elapsed time blinks while paused; Paused
     * starts it, while Stopped, Preparing, Playing and onStop stop it.
     */
    private PeriodicRunner
            progressRunnerHelper = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing, writing the seek bar when
     * present and the time text; -1 shows "0:00". The chain reschedules itself only while playing,
     * on the seek bar or the time view, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Play sends the list's current index, or 0 without a list. Previous and next go to the
     * service when it plays this list; otherwise they only move the local list's index and redraw
     * the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio194485");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {

                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();

                            // Update the views.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {

                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            // Update the views.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the
                        // new state.
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or
                    // mode counts as OFF, so the first tap repeats one track.
                    Playlist.RepeatMode
                            repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Looked up lazily and cached; onStop drops titleView and seekBar so they are found again.
     */
    private ImageButton
            playButton, pauseButton, stopButton;
    private SeekBar
            seekBar;
    /**
     * currentTimeView also carries the progress and blink callbacks.
     */
    private TextView
            currentTimeView, titleView;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask
            playlistCacheTask;

    /**
     * Reconciles each cache entry of the playlist with the files on disk and the playback state,
     * off the main thread, and reports whether anything changed. Entries flagged cached lose the
     * flag when the file is missing; DOWNLOADED entries gain the flag or drop to NONE; QUEUED
     * entries start downloading when allowed; PLAYING or STREAMING entries not current become
     * STOPPED; the current track gets STREAMING, PLAYING or PAUSED. Without an audio service only
     * the file checks run. Cancellation is checked before each item.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio194485
                activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean isWifiConnected = NetworkState.isCacheAvailable();
                boolean isOnline = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean
                            isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty()
                    // and every PLAYING or STREAMING entry counts as not playing.
                    AudioItem
                            currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.url;
                            boolean isTrackCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // The file only counts when NetworkState.isCacheAvailable is
                                    // true; example: a cached entry checked while it is false
                                    // loses its flag even if the file exists.
                                    boolean fileExists = isWifiConnected && activity.isCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifiConnected && activity.isCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean notPlaying = !isSamePlaylist || !isTrackCurrent;
                                    if (notPlaying) {
                                        // Reset status to Stopped.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isSamePlaylist) {
                                if (isTrackCurrent) {
                                    // Set status to Playing or Paused.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.url;
                            if (activity.audioCacheService.hasCacheEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean fileExists = isWifiConnected && activity.isCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifiConnected && activity.isCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                //noinspection UnusedDeclaration
                AudioCacheService
                        audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {}

        /**
         * Runs on the main thread; the rows are redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio194485");
    }

    /**
     * Builds the row menu; each entry uses the row position as its item id and a group id that
     * onContextItemSelected maps to an action. An invalid row adds nothing, a null item gets a
     * generic header and no info entry, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        final Playlist
                playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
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
    }

    /**
     * Lets package-level collaborators such as the info listeners reach the private showTrackInfo.
     */
    static void showTrackInfo(Radio194485 radio, AudioItem item, StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /**
     * Clears only currentInfoTask.
     */
    static void clearTrackInfoState(Radio194485 radio) {
        radio.currentInfoTask = null;
    }

    /**
     * Only resets the info dialog's scroll offset to 0.
     */
    static void updateTrackInfoViews(Radio194485 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Only clears pendingItem.
     */
    static void prepareTrackInfoDialog(Radio194485 radio) {
        radio.pendingItem = null;
    }
}
