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

import com.mivorio.dev130378.app151528.Playlist.AdvanceReason;
import com.mivorio.dev130378.app151528.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app151528.Playlist.PlaylistSource;
import com.mivorio.dev130378.app151528.Playlist.RepeatMode;
import com.mivorio.dev130378.app151528.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so button taps, row taps and row menus all land in
 * methods of this class.
 */
public class Radio163466 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Player type passed to the audio service for this activity
    private static final int PLAYER_TYPE_STREAM = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onServiceConnected runs; onServiceDisconnected only clears the bound flag, so the
     * reference can outlive the connection until onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Set when the connection callback arrives and cleared on disconnect or in onStop; playTrack
     * uses it to decide whether it must bind again.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop, so a second onStart before the callback arrives
     * does not bind twice; onStop unbinds when either this or the bound flag is set.
     */
    private boolean audioServiceStarting = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on each (re)connection: refreshes the controls, resumes the pause blinker,
        // reconciles the service's playlist with this activity's, then starts any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The service comes out of the binder's serviceRef; the null checks that follow cover
            // a null result from get().
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            audioServiceBound = true;

            // updatePlaybackUi returns at once unless the service is playing this playlist, so
            // this call only repaints the controls when the activity reconnects to its own running
            // playback.
            updatePlaybackUi();
            if (audioService != null) {
                // onStop stopped the blinker, so a reconnection while this playlist is paused has
                // to start it again to keep the time text flashing.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }

            // Without a playlist (it may still be loading) there is nothing to reconcile; the load
            // broadcast performs the hand-over later through syncWithServicePlaylist.
            if ((playlist == null) || (audioService == null)) {
                return;
            }
            
            // Three cases: the service holds a non-empty list for the same playlist, so the
            // activity adopts the service's instance with its index and state; the service holds
            // nothing or an empty list, so it receives this one; or it holds a different non-empty
            // list, which is left playing untouched.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                // Swapping in the service's object means later index moves and mode changes made
                // here act on the very list the service is playing, and the adapter is pointed at
                // it too.
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // Auto-play is switched off so that handing over the list does not itself start
                // playback; only an explicit play intent does.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);
            }

            // A specific track from the launching intent wins over autoPlayFirstTrack; both are
            // reset afterwards so a later reconnection does not play again. Example: AutoPlayTrack
            // 2 calls playTrack(2), then autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack) {
                playTrack(0);
                autoPlayFirstTrack = false;
            }
        }

        // Only the flag is cleared; audioService keeps pointing at the old object, which is why
        // playTrack checks the bound flag rather than the reference before binding again.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };
    /**
     * Set only through audioCacheConnection; every download, delete and progress path checks it
     * for null and falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheListeners cacheSession;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        // Each connection selects the cache file first and only then calls loadAndMerge with this
        // activity's own cache file, so the merge acts on the selected cache.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio163466_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The session is tied to a live connection, so it is dropped together with the bound
            // flag.
            cacheSession = null;
        }
    };
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Blinks the current time while playback is paused
    private PeriodicRunner blinkRunner = new PeriodicRunner(new Runnable() {
        // Each tick flips the time text between visible and invisible; every place that stops the
        // runner also forces the view visible so the time is never left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so starting with false makes the first tick
                // hide the text and the second show it.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * onStop cancels it with interruption and drops the reference, so a task never outlives the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Replaced wholesale: by the resource-built list in onCreate, by the service's own instance in
     * onServiceConnected, or by the manager's current playlist when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * -1 means no track was requested; a value of 0 or more waits here until both the playlist and
     * the service exist.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;
    /**
     * -1 is the not-yet-set marker; onCreate fills it from ColorNames, and its name becomes the
     * share text when no track text can be built.
     */
    int accentColor = -1;
    private int displayRotation = -1;

    /**
     * Shared by all instances because it is static; isParentReachable asks it whether this
     * activity carries the "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    private static boolean defaultEnabled = true;

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private String buildShareText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" with empty parts skipped, optionally followed by
        // the URL, and wraps it in the listening_to string; with no title it falls back to the
        // bare URL, and it returns "" when nothing is available so callers can substitute their
        // own fallback text.
        String text = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                // Append the track title, album, and artist
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                // The item's year is what fills the third slot of the parentheses, under the name
                // audioShoutcast.
                String audioShoutcast = audioItem.year;
                boolean hasAlbum = ((audioAlbum != null) && (audioAlbum.length() > 0));
                boolean hasArtist = ((audioArtist != null) && (audioArtist.length() > 0));
                boolean hasShoutcast = ((audioShoutcast != null) && (audioShoutcast.length() > 0));
                // Parentheses appear only when at least one part is non-empty, and parts are
                // joined with ", " in the order album, artist, year. Example: title "Morning", no
                // album, artist "Host", year "2001" gives "Morning (Host, 2001)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    audioTitle += " (";

                    // Build stuff in parentheses
                    if (hasAlbum) {
                        audioTitle += audioAlbum;
                        if (hasArtist) {
                            audioTitle += ", " + audioArtist;
                        }
                        if (hasShoutcast) {
                            audioTitle += ", " + audioShoutcast;
                        }
                    } else if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasShoutcast) {
                            audioTitle += ", " + audioShoutcast;
                        }
                    } else if (hasShoutcast) {
                        audioTitle += audioShoutcast;
                    }

                    audioTitle += ")";
                }

                // From here the title is non-empty, so the separator check below always adds a
                // space before the URL.
                text = audioTitle;

                // Append the URL
                if (audioItem.showsUrl()) {
                    // Add the URL to the share text
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                // Use the URL
                String audioUrl = audioItem.url;
                // In this branch showsUrl is not consulted: a title-less item is shared by its URL
                // whenever one exists.
                if ((audioUrl != null) && (audioUrl.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }

        // The text goes in as a format argument of listening_to; an empty result is returned as ""
        // rather than a string with an empty argument.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The requested sound kind as a MENU_GROUP code, or -1 for none; it survives permission
     * dialogs and the settings screen and is saved with the instance state.
     */
    private int pendingRingtoneType = -1;
    /**
     * The row whose track is to become the sound, -1 when nothing is pending;
     * onRequestPermissionsResult and onActivityResult read it back.
     */
    private int pendingTrackPosition = -1;
    /**
     * Second step of setting a sound: write-settings permission is already in place, so only
     * storage permission remains. The MENU_GROUP code doubles as the permission request code,
     * which is how onRequestPermissionsResult knows which sound type to set.
     */
    private void setAsSoundWithPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        // Without storage permission the system request is issued, preceded by an explanatory
        // dialog when the platform says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Inside the dialog callback the code comes from the
                                        // field, which still holds the ringtoneType stored on
                                        // entry.
                                        ActivityCompat.requestPermissions(Radio163466.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    // Both the negative button and any other button give up the
                                    // pending request, the same as cancelling the dialog.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the menu group to the RingtoneManager type. Example:
            // MENU_GROUP_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION; any other code sets
            // nothing but still clears the pending fields.
            switch (ringtoneType) {
                case MENU_GROUP_RINGTONE:
                    setTrackAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setTrackAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setTrackAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;

        }
    }

    /**
     * Saves the first fully visible row together with the playlist's player state name and current
     * index in this activity's private preferences; updatePlaylistView scrolls back to listIndex.
     * Runs in onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0 instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, passing the allowed age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * The 86400000 used by callers equals 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.LOAD", null, this, Radio163466_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio163466_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list itself is published through the manager's
     * static setter, and that has to happen before startService so the service finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.SAVE", null, this, Radio163466_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio163466_playlist.json");
        Radio163466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False whenever the service or this playlist is missing; otherwise it is Playlist.isSameAs
     * against whatever list the service currently holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = ((audioService != null) && 
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
        return isPlayingThis;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases the write-settings permission
     * is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone; PHONE_TYPE_NONE means a device without a
     * radio, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }

        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of setting a sound when write-settings access is missing: stores the request and,
     * after the user agrees, opens the system write-settings screen; onActivityResult resumes with
     * request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this application so the settings screen
                                // opens on its own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                // The result code does not tell whether access was granted, so
                                // onActivityResult checks canWriteSettings itself.
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Only request code 50 is handled here; when access is now granted and both pending fields are
     * set, the flow re-enters setAsSoundWithPermission, which may in turn ask for storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings OK
                if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1)) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                // Still needs permission
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        // super runs for every request code, so results meant for the base class still arrive
        // there.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a tap
     * outside goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Both tints start as 0xdfffffff, white with alpha 0xdf, that is 223 of 255 or about 87
     * percent opacity, until applyToolbarTheme replaces them.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    private int toolbarColor;
    /**
     * Chooses the tint for the control icons and text: the toolbar theme's text colour for the -1
     * marker, otherwise the given colour. SRC_IN keeps each icon's alpha and replaces its colour.
     */
    private void applyToolbarTheme(int swatchColor) {
        // -1 as an ARGB int is opaque white, so an extracted colour of exactly opaque white also
        // takes the theme branch.
        if (swatchColor == -1) {
            // Default color; use primary from theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A zero theme id means the attribute did not resolve, and primaryTint keeps its
            // previous value.
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            // Extracted color
            primaryTint = swatchColor;
        }
        // secondaryTint starts equal to primaryTint and is replaced only when the toolbar theme
        // resolves.
        secondaryTint = primaryTint;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called once a colour swatch is ready; a background of -1 leaves the control bar's colour
     * alone, and the text colour goes through applyToolbarTheme, where -1 again means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog, refresh and pending-ringtone state, picks
     * up auto-play from a fresh launch intent, and either builds the playlist now or leaves it to
     * the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up broadcast listener
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio163466_activity_title);

        // Reference dynamic UI elements
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub; an inflated id of -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            // If inflation yields no view the stub is hidden so no empty space is left for the
            // controls.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once here; a missing button is simply left without a listener,
        // and updatePlayPauseButtons repeats the lookup when it needs them.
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

        // Set up the list of items
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so it can skip a full
        // relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true); 
        layoutManager = new LinearLayoutManager(this); 
        recyclerView.setLayoutManager(layoutManager); 

        // Get the accent color
        if (accentColor == -1) {
            // Only the -1 marker is replaced, so a colour already set on this instance is kept.
            accentColor = ColorNames.getDefault(this);
        }

        // Initialize dialog info
        boolean showingDialog = false;
        // The keys mirror onSaveInstanceState. A saved trackInfoItem means a lookup was under way,
        // so it counts as a showing dialog, which below makes loadPlaylist pass a maximum age of 0
        // instead of a day.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingDialog = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text goes straight back into the title view so a rotation does not
            // blank it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackPosition = savedInstanceState.getInt("PendingTrackPosition", -1);
        }

        // Get the track to auto-play
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity after rotation does
        // not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate requests first-track auto-play, so the flag is always false after
        // it.
        autoPlayFirstTrack = false;

        // Load the list and refresh it
        if (!Radio163466_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is idle: an expandable playlist gets the refresh action and a load
            // of the saved file; otherwise the list is built synchronously from resources and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio163466_track_types, R.array.Radio163466_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Try loading a previously saved list
                loadPlaylist((!showingTrackInfo && !showingDialog) // If getting/showing info, don't reload
                        ? 86400000L
                        : 0L);
            } else {
                // Playlist is not expandable; load it now
                PlaylistExpander expander = new PlaylistExpander(this);
                // The folder becomes the asset path prefix; onPrepareDialog joins it to an item
                // URL as folder + "/" + url.
                expander.folder = "Radio163466/radio_playlist_151528_130378_163466";
                PlaylistExpander tracks = expander.withResources(this, R.array.Radio163466_track_files, R.array.Radio163466_track_titles, R.array.Radio163466_track_descriptions, R.array.Radio163466_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, so
                // getShuffleMode falls through to SEQUENTIAL.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.id = getClass().getName();
                // The adapter is created with this list right away, since no manager broadcast
                // will follow on this path.
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // Only a fresh creation recomputes the flags; after recreation the restored values
            // from the bundle stay.
            if (savedInstanceState == null) {
                // The chained assignment sets needRefresh and playlistExpandable to the same
                // result.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio163466_track_types, R.array.Radio163466_track_files);
            }
            // An expansion that is still running shows the refresh animation again; if the menu
            // does not exist yet, it is only marked pending.
            if (Radio163466_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad container
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set initial rotation value
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once at creation and kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Apply default tint
        applyToolbarTheme(-1);
    }
    
    /**
     * Binds the audio service unless bound or binding, registers the three local receivers if they
     * are not registered, then repaints the controls, which does nothing until the service is
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (! audioServiceBound) {
            if (! audioServiceStarting) {
                audioServiceStarting = true;
                // The START action and the player type travel in the bind intent; binding alone
                // does not pass the intent to onStartCommand.
                Intent audioIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                // BIND_AUTO_CREATE creates the service if it is not running, so playback controls
                // work even when no audio is playing yet.
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        if (audioServiceReceiver == null) {
            // All five service actions share one receiver, which ignores them unless the service
            // is playing this playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Registered even though its handler reacts to neither action, so the ringtone service's
        // broadcasts are delivered here while the activity is started.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is delivered too but handled as a no-op; the other four change the
            // playlist or the refresh animation.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Covers a restart where the service is still bound; on a first start audioService is null
        // and nothing happens yet.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels cache work, unbinds, unregisters the
     * receivers, stops blinking and progress updates, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two jobs never
        // write the file together.
        if (playlistExpandable && !Radio163466_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding also while only starting cancels a bind whose callback has not come yet; both
        // flags reset so the next onStart binds afresh.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Each receiver reference is nulled after unregistering because onStart registers only
        // when the field is null.
        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // onServiceConnected starts the blinker again and updatePlaybackUi the progress.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        // progressUpdater reposts itself on seekBar when there is one and otherwise on
        // currentTimeView, so callbacks are removed from both views.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes the next updatePlaybackUi write the now-playing text,
        // since it only sets the title when this field is null; seekBar is looked up again when a
        // Stopped broadcast needs it.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressPending, so a menu built later does not
        // animate.
        stopRefreshAnimation();
    }

    /**
     * onStop has already unbound by now; this only cancels a running track-info lookup and drops
     * the remaining references before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
    
    /**
     * After returning from the background an expandable playlist is refreshed according to the
     * manager's persisted status: EXPANDED triggers a new expansion, SAVED reloads the file if it
     * is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // AdHelper is reset only when the playlist is expandable.
            AdHelper.reset();
            PlaylistStatus status = Radio163466_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * The Up action is offered only when parentChecker reports the "material" theme for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163466_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean playlistExpandable;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class runs first, then the ad is loaded into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The flag is set when the framework asks for retained state across a configuration change,
     * and onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request codes are the MENU_GROUP values passed by setAsSoundWithPermission; a grant sets
     * the stored track as that sound type, a denial or an empty result array only clears the
     * pending state, and any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // An interrupted request delivers an empty grantResults array, which is why the
                // length is checked before reading the first entry.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MENU_GROUP_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Runs for every request code, including the default case, so a stale pending request
        // cannot be replayed later.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;

    }

    /**
     * Dispatches the control-bar taps by view id; each branch returns, so only one action runs per
     * tap.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's list to the service, replacing whatever it
                    // was playing, and starts at the playlist's current index, or 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio163466");
                }
                return;
            }
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }
            // When the service is playing this playlist the service moves; otherwise only the
            // local current index moves and the list is redrawn to show the new selection, without
            // starting playback.
            if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without a playlist there is nothing to step through, so the user gets an
                    // error toast instead.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL, including a
            // null one, switches to SEQUENTIAL.
            if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (viewId == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the cycle is OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step with its own toast.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * Keeps the share item pinned as an action with its icon when shareMenuVisible, removes it
     * otherwise; the refresh item survives only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // The refresh item is kept in refreshMenuItem so the animation helpers can expand it; a
        // start requested before the menu existed is replayed here through progressPending.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload with the inflater finishes building the menu and decides the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Null until a menu with the refresh item exists, and again when refresh is removed;
     * startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshMenuItem;
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, refresh, go-to-current, share and stop; anything not marked handled
     * is passed to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        // Check our handled items
        switch (itemId) {

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // handled stays false for both shuffle items, so they also reach
            // super.onOptionsItemSelected after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The scroll position is saved before the playlist is rebuilt so updatePlaylistView
            // can scroll back to it afterwards.
            case R.id.refresh: {
                savePlaybackPosition();
                refreshPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                // Log for Analytics
                Analytics.trackEvent("Radio", "Refresh", "Radio163466");

                // Do an event log
                Analytics.trackDiagnostic("Radio", "Refresh", null);
            }
            break;

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            // Share text preference: the service's now-playing text plus optional URL when the
            // service has a track, otherwise text built from this playlist's current item,
            // otherwise the accent colour name in listening_to.
            case R.id.share: {
                String trackTitle = "";
                // When the service has a track this branch is taken even if it yields no text, and
                // the playlist branch is not tried; the service need not be playing this playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if ((streamTitle != null) && (streamTitle.length() > 0) && !streamTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.showsUrl()) {
                            // Add the URL to the share text
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += track.url;
                        }
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means nothing is selected, which skips straight to the
                    // fallback below.
                    AudioItem track = playlist.getCurrentItem();
                    trackTitle = buildShareText(track);
                }

                // Reached when neither source gave text, so the share sheet never opens empty.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll and playback position on every pause and clears the configuration-change
     * flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configurationChanging = false;
    }
    
    
    /**
     * Creates the two managed dialogs; the info dialog is filled in onPrepareDialog and the
     * progress dialog starts the lookup there, while other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }
            // Cancelling the spinner stops the lookup and forgets the item so no result dialog
            // appears afterwards.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog
                            // creates a new spinner instead of reusing this one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each showing: the info dialog is filled from the trackTitle through
     * trackDescription fields, and the progress dialog starts the lookup that fits the item's
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {

                // The fields are applied only while showingTrackInfo is set, which showTrackInfo
                // sets and the dialog's OK and cancel handlers clear.
                if (showingTrackInfo && (trackInfoView != null)) {

                    // Set title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // an empty line.
                        textView.setText((trackTitle != null) && (trackTitle.length() > 0)
                                ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Set artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, Shoutcast info and description follow one rule:
                    // heading, divider and text are all shown when the value is non-empty and all
                    // hidden with GONE otherwise.
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast info
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            //NOTE: ScrollX/Y are available only after the text is set
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // post defers the scroll until after layout, restoring the offset
                            // saved in onSaveInstanceState; showTrackInfo resets it to 0 for a new
                            // item.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts exactly one lookup per showing: stream info for live streams, embedded
            // metadata for packaged assets, remote info for anything else; the listener classes
            // later route results back through the static helpers at the end of this class.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastInvalidHtml is not fetched again; the dialog is shown
                        // at once with empty metadata. Example: with lastInvalidHtml "u1", url
                        // "u1" skips the fetch and url "u2" starts it.
                        if (isNewInvalidHtml(item.url)) {
                            // trackInfoItem stays set while the task runs, so onSaveInstanceState
                            // stores it and a recreated activity treats the lookup as still
                            // showing.
                            trackInfoItem = item;
                            Radio163466_StreamInfoListener streamInfoListener = new Radio163466_StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            // Assume same status as before - error
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Assume file
                        trackInfoItem = item;
                        Radio163466_MetadataTrackInfoListener trackInfoListener = new Radio163466_MetadataTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(trackInfoListener);
                            trackInfoTask = task;
                            try {
                                String uri = item.url;
                                // The asset path is the playlist folder joined to the item URL.
                                // Example: folder "f" and url "a.mp3" open "f/a.mp3"; an empty or
                                // missing folder leaves the URL alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // AssetManager.openFd throws an IOException when the asset is
                                // missing or stored compressed, which leads to the catch below.
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The progress dialog is swapped for the item's own info from a
                                // posted runnable, after the current prepare pass has finished.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio163466_AssetErrorTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any non-asset item is treated as a remote file and looked up by its
                            // URL.
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // The spinner is removed from a posted runnable, not from inside its own
                    // prepare call.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads; the info dialog's scroll
     * offset is taken from the live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The pending animation, refresh availability and expandability flags are saved so
        // onCreate can restore the menu without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putInt("PendingTrackPosition", pendingTrackPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configurationChanging;

    // ****************************************************************
    // * region Audio and playlist code
    // ****************************************************************
    
    private Toast toast = null;
    /**
     * Non-null exactly while registered; onStart registers and onStop unregisters and clears it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Managed dialog ids for showDialog; they have to differ from each other and from any id the
     * base class handles in its default branch.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    final static int DIALOG_TRACK_INFO = 2;
    
    /**
     * The info dialog's contents, kept in fields so they survive recreation through the instance
     * state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Non-null while a lookup is pending or running; the context menu sets it before showDialog,
     * and onPrepareDialog reads it to choose the lookup.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * isNewInvalidHtml compares URLs against this value; it is saved and restored under the key
     * LastBad7Html, and volatile makes a write visible to readers on other threads.
     */
    volatile String lastInvalidHtml;
    /**
     * The running lookup, cancelled from the spinner's cancel handler and from onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * Records a refresh animation requested while the menu item did not exist yet;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * Created together with the activity on the main thread, so its posts run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    
    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private void setAsRingtone(int trackPosition) {
        // All three set-as helpers share one shape: with write-settings access they go straight to
        // the storage step, otherwise to the settings screen first, passing their own MENU_GROUP
        // code.
        if (canWriteSettings()) {
            setAsSoundWithPermission(MENU_GROUP_RINGTONE, trackPosition);
        } else {
            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackPosition);
        }
    }

    private void setAsNotificationSound(int trackPosition) {
        if (canWriteSettings()) {
            setAsSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, trackPosition);
        } else {
            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, trackPosition);
        }
    }

    private void setAsAlarmSound(int trackPosition) {
        if (canWriteSettings()) {
            setAsSoundWithPermission(MENU_GROUP_ALARM_SOUND, trackPosition);
        } else {
            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, trackPosition);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the
     * request, and onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no item, so a later menu does not start an
     * animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file, showing the refresh animation until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio163466_PlaylistManager.class);
        // The expander is built without withResources; the manager receives the array ids through
        // extras and fills the published list itself.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio163466/radio_playlist_151528_130378_163466";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist plist = expander.build();
        // The shell list carrying folder, modes and id is published before startService so the
        // manager finds it when the intent arrives.
        Radio163466_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163466_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163466_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163466_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163466_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio163466_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches this playlist to the list view, scrolls back to the saved row, then runs any
     * pending auto-play that the service is free to accept.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Recreate the adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with the row layout; later calls only swap in the
            // new playlist.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio163466);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved position
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // 0 is the default, so a first launch starts at the top of the list.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Check for auto-play
        if (playlist != null && audioService != null) {
            // Playback is started only when the service is stopped, or paused on a different
            // playlist, so a running or paused track of this list is never interrupted; the
            // request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this same playlist with autoPlayTrack 3 starts
                // nothing but still resets autoPlayTrack to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirstTrack) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear; without a service the pending
                // request stays for onServiceConnected.
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Repaints the controls from the service's live state when it is playing this playlist: title,
     * elapsed time and play/pause buttons, and starts the per-second progress updates while
     * playback runs.
     */
    private void updatePlaybackUi() {
        // Both conditions are needed: the service must exist and its list must be this playlist,
        // otherwise the controls would show another playlist's track.
        if (audioService == null || ! isPlayingThisPlaylist()) {
            return;
        }

        // See if we were playing before
        boolean isStreaming = audioService.hasTrack();
        if (isStreaming) {
            // Set track title
            if (trackTitleView == null) {
                // The title is written only when trackTitleView was cleared, that is after onStop
                // or playTrack; otherwise broadcasts keep it current.
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Set the time
            int position = audioService.getPosition();
            // A position of -1 means none is known and shows "0:00".
            setCurrentTimeText((position != -1
                    ? TimeFormatter.format(position)
                    : "0:00"));
            if (audioService.isPlaying() && (currentTimeView != null)) {
                // The pending callback is removed first so repeated calls do not start several
                // one-second update chains.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Ends a lookup and shows its result: the task and item are forgotten at once, then the
     * spinner is swapped for the info dialog on the UI thread, with stream metadata turned into
     * the title and Shoutcast sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // Clearing these before the post means a recreation in between no longer treats the lookup
        // as running.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo;
                    // The comparison is by reference with the value StreamMetadata.empty()
                    // returns; in that case only the item's own title and description are shown.
                    if (metadata != null && (metadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfo = metadata.getSongTitle();
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (trackInfo.length() > 0) {
                            trackTitle = item.title + newline + newline + trackInfo;
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        trackInfo = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        trackInfo += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfo += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfo += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfo += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackInfo = "";
                    }
                    // Stream results never carry artist, album or year, so those sections are
                    // cleared and hidden by onPrepareDialog.
                    trackShoutcast = trackInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label depends on whether the item's URL differs from lastInvalidHtml at
                    // the moment the dialog is shown.
                    Analytics.trackDiagnostic("Radio",
                        "Show Track Info",
                            isNewInvalidHtml(item.url) 
                            ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Reuses one Toast so rapid messages replace its text rather than queueing; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {

        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playback is running and the
     * service is on this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = (isPlaying &&  isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects a row and starts it in the service: the local index is set first, the item is taken
     * from the adapter at the same position, and only with both an item and a service is the list
     * handed over and PLAY sent.
     */
    private void playTrack(int which) {

        if ((playlist != null)) {
            // The local index moves even when nothing is played, so the list still shows the
            // selection.
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter has to hold this playlist for the position to match the index set above.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(which) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", which);
            startService(audioIntent);

            // Clearing the view reference lets updatePlaybackUi write the new track's title.
            trackTitleView = null;

            // The bound flag can be false while audioService is set, after onServiceDisconnected;
            // binding again then brings the controls up to date through onServiceConnected.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True for any non-null URL other than lastInvalidHtml; a null URL gives false.
     */
    private boolean isNewInvalidHtml(String uri) {
        return ((uri != null) && !uri.equals(lastInvalidHtml));
    }

    /**
     * Ticks once a second while playback runs, updating the seek bar when present and the time
     * text, and stops rescheduling itself as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Keep playing the track
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 goes to the seek bar unchanged; ProgressBar clamps
                        // values below its minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar, matching the view onStop removes
                    // callbacks from.
                    if (audioService.isPlaying()) {
                        // We're still playing, so recycle the progress tracker
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Without a seek bar the chain continues on the time view instead.
                    if (audioService.isPlaying()) {
                        // We're still playing, so recycle the progress tracker
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    private String statusText;
    /**
     * statusText is stored even when the view is missing, so it is saved with the instance state
     * and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily, so calls before inflation or after a failed lookup are
     * ignored.
     */
    private void setCurrentTimeText(String timeCode) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }
    }

    /**
     * A named preferences file, separate from the getPreferences file used for the scroll
     * position; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gives the label for one of the three RingtoneManager types used in the toast messages.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws IllegalArgumentException; the callers here pass only the
                // three constants.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Last step of setting a sound: checks external storage, the playlist and the position,
     * refuses live streams and ringtones on devices without phone service, and hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setTrackAsRingtone(int trackPosition, int soundType) {
        // Check storage status
        String state = Environment.getExternalStorageState();
        // Storage has to be mounted; otherwise the message names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                // An invalid position leaves track null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackPosition)) {
                    track = playlist.getItem(trackPosition);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (track != null) {
                // A live stream is refused with a message naming the sound type.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only ringtones need phone service; notification and alarm sounds pass this
                    // check on any device.
                    if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if ((playlist != null)) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * All three sound flags are false, so onItemContextMenu adds none of those entries, and
     * onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Starts false, so the blinker's first tick hides the time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the mode on this playlist and on the service's list, which may be the same object, and
     * stores PLAYLIST_MODE; menu callers pass null text and stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if ((playlist != null)) {
            playlist.shuffleMode = mode;
        }

        // The service's list is updated separately because it can be a different object than
        // this.playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getPlaylistPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Only non-empty text produces a toast, so the menu actions change the mode without
        // feedback.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service, to this playlist and to REPEAT_MODE, which
     * PlaylistManagerReceiver reads back each time a list is loaded or expanded.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if ((playlist != null)) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getPlaylistPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With the service and a new list present, newPlaylist always ends up in the service
        // unless the early return below fires; a null service list skips straight to the
        // hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with newPlaylist itself; when they are equal no index mapping
                // is needed.
                if (!audioServiceList.equals(playlist)) {
                    // A service playing some other playlist is left alone and does not receive the
                    // new list here.
                    if (!audioServiceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused as is when its item is still the
                    // service's current item, on the assumption that the new list keeps the same
                    // order.
                    int idx = audioServiceList.getCurrentIndex(); // Current index in the playlist that's playing
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URL. Example: the service's list says index 3 but its current item
                    // is at 5 in the new list, so indexOf yields 5.
                    if ((idx == -1) || !AudioItem.areSame(audioServiceList.getItem(idx), audioService.getCurrentItem())) {
                        // Identify the current item of the service's list in the new list
                        AudioItem loadedServiceItem = audioService.getCurrentItem();
                        if (loadedServiceItem != null) {
                            idx = newPlaylist.indexOf(loadedServiceItem);
                            if (idx == -1) {
                                // Check using the file name
                                idx = newPlaylist.indexOfUrl(loadedServiceItem.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Copying the state lets savePlaybackPosition store the service's state for the
                // new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Builds a menu in which the group id is the action and the item id is the row position,
        // which onContextItemSelected reads back; an invalid position gives an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The info entry needs an item, so a null track gets only the generic header.
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in
            // setTrackAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {                                         
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 3 double as storage permission request codes, which onRequestPermissionsResult
     * switches on.
     */
    final static int MENU_GROUP_RINGTONE = 1;
    final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    final static int MENU_GROUP_ALARM_SOUND = 3;
    final static int MENU_GROUP_SHARE = 4;
    final static int MENU_GROUP_INFO = 6;
    final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    final static int MENU_GROUP_DOWNLOAD_BACKGROUND = 12;
    final static int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    final static int MENU_GROUP_PLAY = 14;
    final static int MENU_GROUP_PREPARE_PLAY = 15;
    final static int MENU_GROUP_PAUSE = 16;
    final static int MENU_GROUP_STOP = 17;
    final static int MENU_GROUP_RESET_PROGRESS = 18;
    final static int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Reads the row from the item id and the action from the group id; known groups return true,
     * unknown groups and a -1 row go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int operation = item.getGroupId();

        if (position != -1) {
            switch (operation) {
                case MENU_GROUP_RINGTONE: {
                    // The enable flags are checked again, so a stale menu cannot trigger a
                    // disabled action.
                    if (ringtoneEnabled) {
                        setAsRingtone(position);
                    }
                }
                break;
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationSoundEnabled) {
                        setAsNotificationSound(position);
                    }
                }
                break;
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmSoundEnabled) {
                        setAsAlarmSound(position);
                    }
                }
                break;
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String trackTitle = buildShareText(selectedItem);
                                // Falls back to the accent colour text when the item yields no
                                // share text.
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // The item is stored before showDialog because onPrepareDialog reads trackInfoItem
                // to choose and start the lookup.
                case MENU_GROUP_INFO: {
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Downloads the track and plays it afterwards: a PendingIntent to the audio
                // service carries the row, player type, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the saved playlist file, and is given to the
                // cache service or the download intent.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Every PendingIntent gets its own number from RequestCodes.next(), so
                            // PendingIntents for different tracks do not match and replace one
                            // another.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                            if (list != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", list.id);
                            }
                            // The prefix and the nested load intent give the audio service what it
                            // needs to reload this playlist before playing the row.
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio163466_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio163466_PlaylistManager.createLoadIntent(this, "Radio163466_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent the download is not started at all and the
                            // selection still counts as handled.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with the same URL and auto-play data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.url, false, true, autoplayIntent);
                            } else {
                                // Start the download service
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            // Log for Analytics
                            Analytics.trackEvent("Radio", "Play", "Radio163466");
                        }
                    }
                }
                break;
                // Same download without auto-play, limited to downloadable items that are not live
                // streams.
                case MENU_GROUP_DOWNLOAD_BACKGROUND: {
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.url);
                                } else {
                                    // Start the download service
                                    Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                case MENU_GROUP_DOWNLOAD_CANCEL: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                }
                break;
                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent.
                case MENU_GROUP_DELETE_FILE: {
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.url);
                            } else {
                                // Start the delete service
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Resets a track's saved progress; when the row is the current track of the
                // playlist the service is playing, the service position is reset too, and the list
                // is redrawn only when something changed.
                case MENU_GROUP_RESET_PROGRESS: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        // Stop the track if playing
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Auto-play is turned off before the reset so resetting the position
                            // does not start playback.
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // A non-current row with no cache service bound changes nothing, so no
                            // redraw follows.
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Pause and stop apply only to the service's current track of this playlist; on
                // any other row they are ignored.
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

                case MENU_GROUP_STOP: {
                    if (audioService != null && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

                // Play and prepare-play both go through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PREPARE_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();

                    // Log for Analytics
                    Analytics.trackEvent("Radio", "Play", "Radio163466");
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Row taps play the tapped track; a negative index, such as a position of -1 from an
     * unattached row, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();

        // Log for Analytics
        Analytics.trackEvent("Radio", "Play", "Radio163466");
    }

    /**
     * Turns service broadcasts into UI changes, but only while the service is playing this
     * playlist; other playlists' events are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service has to send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Paused shows play and starts the blinker; Playing and Preparing show pause and
                // stop it; Stopped resets the seek bar and time, shows play, stops the blinker and
                // clears the title.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, so that
                        // message stays visible after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Set list item icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so their icons follow the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated; a missing extra counts as
                // position 0.
                if (seekBar != null) {
                    int streamPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                } else {
                    int streamPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // An empty text shows no_track. Example: text "Song A" arriving while the service
                // is Stopped and the title reads "Old" is blanked instead, so a stopped player
                // shows no stale title.
                if ((title == null) || (title.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    trackTitle = title;
                    // Status text will display "no track" or "no playlist" when stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list becomes this.playlist with
     * the stored repeat mode and the current shuffle mode, is synced with the service and shown; a
     * failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; true also when the service has no list.
                boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // Apply shuffle and repeat modes
                RepeatMode repeatMode = RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                // getShuffleMode still sees the old playlist here, so its shuffle mode carries
                // over to the new one.
                ShuffleMode shuffleMode = getShuffleMode();

                // Regardless of whether we've loaded the playlist from a file,
                // get the current one from the manager.
                Playlist tempPlaylist = Radio163466_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist is used even after a file load, because that is
                // where the manager leaves its result.
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithServicePlaylist runs before the adapter swap so the list opens with
                    // the service's current index already copied.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    // Saving after a load writes the list back through the manager, so the file
                    // holds the modes applied above.
                    savePlaylist();
                    // When the flag is true the new list goes to the service here even if
                    // syncWithServicePlaylist returned before its own hand-over.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load from resources
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the manager has already saved after expanding and
                // the controls are not repainted; the refresh animation stops in every case.
                boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Radio163466_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                // Runs even when the manager published no list, so the spinner never stays on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app151528.Radio163466.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI, by stopping the refresh animation.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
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
     * Reconciles the cache service's records with the playlist off the UI thread and reports
     * whether anything changed, so onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        /**
         * With the audio service present it also starts queued downloads, marks stale PLAYING or
         * STREAMING entries STOPPED and records the current track's state; without it only the
         * entry checks run.
         */
        @Override
        protected Object doInBackground(Object... params) {

            // Set by any record change, so the list is redrawn only when needed.
            boolean changes = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean networkAvailable = NetworkState.isCacheAvailable();
                boolean networkEnabled = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // always has an item to compare against.
                    AudioItem nowPlayingTrack = playingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked once per track, so onStop's cancel ends the loop at
                    // the next item.
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.url;
                        // Only the service's current track of this playlist counts as playing.
                        boolean isPlaying = track.isSameAs(nowPlayingTrack);
                        CacheItem cacheItem;

                        // Remove invalid cache items, and start downloading queued ones (if enabled)
                        if (audioCacheService.hasCacheEntry(uri)) {
                           // An entry is invalid when the cache is unavailable, its file name is
                           // empty or its file does not exist on disk.
                           cacheItem = audioCacheService.getCacheItem(uri);
                           CacheItem.CacheState cacheState;
                           // A cached entry that fails the checks loses its cached flag; a valid
                           // one is left alone and does not count as a change.
                           if (cacheItem.cached) {
                               if (!networkAvailable ||
                                       (audioCacheService == null) ||
                                       (cacheItem.fileName == null) ||
                                       (cacheItem.fileName.length() <= 0) ||
                                       !(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                   // Delete invalid cache
                                   audioCacheService.setItemFlag(uri, false);
                                   changes = true;
                               }
                           } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                               // A DOWNLOADED entry is reset to NONE when invalid and flagged
                               // cached when valid; both outcomes count as a change.
                               if (!networkAvailable ||
                                       (audioCacheService == null) ||
                                       (cacheItem.fileName == null) ||
                                       (cacheItem.fileName.length() <= 0) ||
                                       !(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                   // Delete invalid cache
                                   audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                               } else {
                                   audioCacheService.setItemFlag(uri, true);
                               }
                               changes = true;
                           }

                           // Change status if not playing this track
                           cacheState = cacheItem.state;
                           // Queued entries start downloading only while downloads are allowed,
                           // and only for downloadable items that are not live streams.
                           if (networkEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                               // Start downloading
                               if (track.isDownloadable() && !track.type.isLiveStream()) {
                                   audioCacheService.download(track.url);
                               }
                           } else if (
                                   ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playingThisPlaylist || !isPlaying)) {
                               // Stop stale cache item
                               audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                               changes = true;
                           }
                       }

                       // If playing this playlist and this track is playing, set its state
                       if (playingThisPlaylist && isPlaying) {
                           // The current track is marked STREAMING or PLAYING while audio runs and
                           // PAUSED while paused; any other service state leaves it as it is.
                           if (audioService.isPlaying()) {
                               if (audioService.isStreaming()) {
                                   audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                               } else {
                                   audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                               }
                               changes = true;
                           } else if (audioService.isPaused()) {
                               audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                               changes = true;
                           }
                       }
                    }
                } else {
                    // Without the audio service nothing is known about playback, so only the
                    // validity checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.url;
                        CacheItem cacheItem;

                        // Remove invalid cache items
                        if (audioCacheService.hasCacheEntry(uri)) {
                            cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!networkAvailable ||
                                        (audioCacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0) ||
                                        !(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                    // Delete invalid cache
                                    audioCacheService.setItemFlag(uri, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!networkAvailable ||
                                        (audioCacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() <= 0) ||
                                        !(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                    // Delete invalid cache
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemFlag(uri, true);
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }

            // The result is always a Boolean, which onPostExecute relies on when it casts.
            return new Boolean(changes);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or one without changes leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object changes) {
            if (!isCancelled() && ((Boolean)changes).booleanValue() && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }
    
    // ****************************************************************
    // * endregion
    // ****************************************************************

    static void showTrackInfo(Radio163466 radio, AudioItem item, StreamMetadata metadata) {
        // Static entry points that forward to the given instance; showTrackInfo itself is private,
        // so this is how code outside the class can reach it.
        radio.showTrackInfo(item, metadata);
    }

    /**
     * Forgets the running lookup without cancelling it.
     */
    static void clearTrackInfo(Radio163466 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    static void bindTrackInfo(Radio163466 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item, so onSaveInstanceState stops recording a lookup in progress.
     */
    static void showTrackInfoLayout(Radio163466 radio) {
        radio.trackInfoItem = null;
    }
}
