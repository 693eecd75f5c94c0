/*
 * Radio playlist screen that lists stations from resource arrays, binds to AudioService for
 * playback, and mirrors the service's state in transport buttons, a title line and an elapsed-time
 * label. An expandable playlist is loaded, expanded and saved through Radio167301_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver and replace the playlist field; otherwise the
 * playlist is built in memory in onCreate. Playback commands go out as service intents, and state
 * comes back as local broadcasts that AudioServiceReceiver handles only while the service plays
 * this same playlist. Binding and the three receivers are set up in onStart and torn down in
 * onStop. Context-menu rows drive track-info dialogs, sharing, caching and a two-step permission
 * flow for ringtones.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity passes itself to PlaylistAdapter as both the item-click and the context-menu
 * listener, so row taps arrive in onItemClick and long presses in onItemContextMenu. Transport
 * buttons also use it as their click listener, so every button is handled in onClick.
 */
public class Radio167301 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio167301_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * 0xffffffff marks the color as not chosen yet; onCreate replaces it with
     * ColorNames.getDefault, and the share paths use ColorNames.getName on it as their last
     * fallback text.
     */
    int themeColor = 0xffffffff;
    /**
     * Cancelled and cleared in onStop, so a sync started while the screen is visible does not post
     * its result to a stopped activity.
     */
    private Radio167301.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one ThemeHelper; isParentReachable asks it
     * whether this activity has the "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    /**
     * Lowercases the literal and appends a suffix, so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    /**
     * Set from Playlist.isExpandable in onCreate and restored from the bundle; when true, onStop
     * saves the playlist through the manager and onRestart asks the manager to reload or re-expand
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, refreshPlaylistView or onServiceConnected play track
     * 0 and then clear it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers that the refresh spinner was asked for while no refresh menu item existed, so
     * onCreateOptionsMenu can expand it later; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Ringtone type (1 to 3, the context-menu group) waiting for a permission answer, or -1 for
     * none. It survives the permission dialogs, the system settings screen and recreation through
     * the saved state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * True while the track info dialog (id 2) should be on screen; OK and cancel clear it, and it
     * is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Item whose track info is being fetched for the progress dialog (id 3); saved as a parcelable
     * so a recreated activity knows a fetch was underway.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    Cancelable infoTask;
    /**
     * A live-stream URL equal to this value makes isNewTrackInfoHtml false, so no stream lookup is
     * started and empty metadata is shown; volatile makes a write from any thread visible to the
     * UI thread.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The runnable blinks the elapsed-time label, not the title: each run flips its visibility. It
     * is started while playback is paused and stopped on every other state and in onStop.
     */
    private PeriodicRunner titleBlinker;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, kept so the description is shown at the same place
     * after recreation; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by applyTrackInfo, shown by onPrepareDialog for dialog 2 and kept
     * in the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio167301_activity_title);

        // Pick up our music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Details of transport controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub is removed from the hierarchy when inflated, so the lookup returns null if
        // the controls were already inflated and this block is skipped.
        if (stub != null) {
            // Show the layout for radio controls
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                // Could not inflate, turn off
                stub.setVisibility(View.GONE);
            }
        }

        // Find the transport controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each button is found once and cached; a layout without one of these ids leaves the field
        // null and the button is simply not wired.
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

        // PeriodicRunner decides how often the runnable runs; each run toggles the time label and
        // flips blinkVisible, so two runs bring it back to its starting state.
        titleBlinker = new PeriodicRunner(new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, so the RecyclerView can skip a full layout
        // pass when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the unset marker is replaced, so a color already assigned to the field is kept.
        if (themeColor == 0xffffffff) {
            themeColor = ColorNames.getDefault(this);
        }

        // Becomes true when the saved state holds a pending item, meaning a track-info fetch was
        // running when the activity was torn down.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Every key read here must match the key written in onSaveInstanceState; a rename on
            // one side alone loses that value on recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown again at once, before the service is bound and can
            // supply the now-playing text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionArg = savedInstanceState.getInt("PendingPermissionArg", -1);
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity after
        // rotation does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is saving or expanding, no playlist is built here; the playlist
        // arrives later through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Radio167301_PlaylistManager.isSavingOrExpanding(this)) {
            // Create playlist in memory.
            boolean refreshable = Playlist.isExpandable(this, R.array.Radio167301_track_types, R.array.Radio167301_track_files);
            playlistExpandable = refreshable;
            if (refreshable) {
                needRefresh = true;

                // force is false while the track info dialog is open or being fetched; then max
                // age 0 is passed instead of 86400000 ms (24 hours). How each age is applied is up
                // to the manager.
                boolean force = !(showingTrackInfo || gettingTrackInfo);
                loadPlaylist(force ? 86400000L : 0L);
            } else {
                // Non-expandable path: the playlist is built straight from the four resource
                // arrays, with repeat off. The adapter is attached right away, so no manager round
                // trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio167301/radio_playlist_151528_130378_167301";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio167301_track_files,
                        R.array.Radio167301_track_titles, R.array.Radio167301_track_descriptions,
                        R.array.Radio167301_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, so
                // getShuffleMode falls back to the saved PLAYLIST_MODE preference or SEQUENTIAL.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist uses the same id, so the in-memory and manager-built playlists of
                // this screen share one id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they already came from
            // the bundle and are left as restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio167301_track_types, R.array.Radio167301_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion shows the spinner here; a PLAYLIST_EXPANDED or ERROR_EXPANDING
            // broadcast hides it again.
            if (Radio167301_PlaylistManager.isExpanding(this)) {
                // Loading
                showRefreshSpinner();
            }
        }

        // Fill in the ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the accent from the toolbar theme;
        // onToolbarSwatchReady applies the final colors later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means derive the accent from the text color of the theme in R.attr.toolbar_theme; any
     * other value is used as is. As an int, -1 is also opaque white (0xffffffff), so a white text
     * color takes the deriving branch. The accent then tints the play, pause and stop buttons and
     * colors the title and time labels.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            // No accent color, build one
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The chained assignment updates both the field and the parameter; when no toolbar
                // theme is set, the field keeps its previous value, initially 0xdfffffff.
                this.accentColor = accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // toolbarTextColor starts as the accent and is replaced by the theme's active color when a
        // toolbar theme exists.
        toolbarTextColor = this.accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeId), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background color of -1 leaves the controls bar unpainted; any other color is stored and
     * painted on the music_controls layout before the text colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Attaches an adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePlaybackState. If both playlist and service exist, it then handles
     * pending auto-play. Example: autoPlayTrack 2 with the service stopped plays track 2; if the
     * service is playing something, nothing starts, and autoPlayTrack is cleared to -1 either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio167301));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preferences file, the same one savePlaybackState
        // writes listIndex to.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service the auto-play request stays pending and onServiceConnected acts
        // on it instead.
        if (playlist != null && audioService != null) {
            // A track is started only if the service is stopped, or paused on another playlist; a
            // playing service, or a pause on this playlist, is left alone.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request is set, so the reset below is skipped.
                return;
            }
            autoPlayFirst = false;
        }
    }

	/**
	 * Shared file named after AudioActivity that holds PLAYLIST_MODE and REPEAT_MODE;
	 * getShuffleMode and PlaylistManagerReceiver read the same keys.
	 */
	private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be the
     * same object, then persists it. commit writes synchronously, so a load right after sees the
     * new value. A null or empty message shows no toast, which is how the menu path calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist mgrPlaylist = null;
        if (audioService != null) {
            mgrPlaylist = audioService.getPlaylist();
        }
        if (mgrPlaylist != null) {
            mgrPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the local playlist, and the mode is persisted under
     * REPEAT_MODE, which PlaylistManagerReceiver reapplies to every loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast instead of stacking another one.
     */
    private Toast toast = null;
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
     * Accent used until applyToolbarTheme sets one; 0xdf in the alpha byte makes it slightly
     * translucent white.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it still holds the
     * last bound service; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Cancelable mediaTask;
    /**
     * When this is null, cache actions in onContextItemSelected send intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Dialog 3 is the indeterminate progress dialog while track info is fetched; dialog 2 shows
     * the result. Their contents are filled in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and removes the managed dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each section (title, artist, album, year, trackShoutcast text, description) is
     * shown only when its string is non-empty; otherwise its heading, divider and text are hidden.
     * For dialog 3, the background fetch matching the item's kind is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag the dialog keeps whatever it showed last time.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // applyTrackInfo sets artist, album and year to empty strings, so after its run
                // these three sections are hidden.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView has not been laid out yet at
                        // this point, and scrollTo before layout has no effect.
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
        } else if (id == 3) {
            // The item is read from pendingItem, which onContextItemSelected sets before calling
            // showDialog(3), or which onCreate restored from the saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream metadata; other items get file or remote metadata.
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the lookup and shows the item's own info at
                    // once with empty metadata.
                    if (isNewTrackInfoHtml(item.url)) {
                        pendingItem = item;
                        Radio167301_StreamInfoListener listener = new Radio167301_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio167301_MetadataTrackInfoListener listener = new Radio167301_MetadataTrackInfoListener(this, item);
                    // Assets are opened from the APK with the playlist folder as prefix. Example:
                    // folder "Radio167301/radio_playlist_151528_130378_167301" and URL "a.mp3"
                    // open "Radio167301/radio_playlist_151528_130378_167301/a.mp3".
                    if (item.isAsset()) {
                        MetadataLoader metadataTask = new MetadataLoader(listener);
                        infoTask = metadataTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            metadataTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clearing both fields means the saved state will not try to resume
                            // this failed fetch.
                            infoTask = null;
                            pendingItem = null;
                            // The item's own info replaces dialog 3 from a posted runnable, because
                            // this runs while dialog 3 is being prepared.
                            if (handler != null) {
                                handler.post(new Radio167301_AssetErrorTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            } else {
                // The dialog is removed from a posted runnable because this code runs while dialog
                // 3 is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Static helper that writes into the given activity. Null metadata, or the very
     * StreamMetadata.empty() instance (compared by identity), gives the item title alone and an
     * empty status block. Otherwise a non-empty song title is appended after two line separators:
     * title "Station" and song "Tune" give "Station", a blank line, then "Tune".
     */
    static void applyTrackInfo(Radio167301 caller, AudioItem item, StreamMetadata metadata) {
        String shoutcast = "";

        if (metadata == null || metadata == StreamMetadata.empty()) {
            caller.trackTitle = item.title;
        } else {
            String newline = System.getProperty("line.separator");
            caller.trackTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines built from string resources: online when status is non-zero, offline
            // otherwise, then current and unique listeners, peak, maximum and bitrate.
            shoutcast = caller.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + caller.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + caller.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + caller.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + caller.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        caller.trackShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so the info dialog hides those sections.
        caller.trackArtist = "";
        caller.trackAlbum = "";
        caller.trackYear = "";
        caller.trackDescription = item.description;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the
     * service's playlist differs from this screen's and is not the same playlist as newPlaylist,
     * it returns without touching the service. Otherwise the index is taken from the service's
     * playlist when that slot still holds the current item, else the current item is searched in
     * newPlaylist, first as an item and then by URL.
     */
    static void syncPlaylist(Radio167301 caller, Playlist newPlaylist) {
        if (caller.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = caller.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(caller.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: service index 4 whose item matches the current item keeps 4; if the
                    // playlist was rebuilt in another order, the search finds the item's new index
                    // instead.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), caller.audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem currentItem = caller.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the screen shows
                // the right state for it.
                newPlaylist.playerState = caller.audioService.getState();
            }
            caller.audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class sets playerType to 3, the same value onStart sends as
            // the PLAYER_TYPE extra.
            caller.audioService.playerType = 3;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing and
     * playing this playlist, so playback of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect the UI is refreshed and the blinker started if paused on this playlist. Then the
     * playlists are reconciled: a non-empty service playlist that is the same as this one replaces
     * the local object, so both sides share index and state; an empty or absent one receives the
     * local playlist. A different non-empty service playlist is left alone. Finally auto-play
     * requests are served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Blink the title
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mgrPlaylist = audioService.getPlaylist();
                // A service playlist of size 0 is treated like none, so this screen's playlist is
                // handed over.
                if (mgrPlaylist != null && mgrPlaylist.size() != 0) {
                    if (playlist.isSameAs(mgrPlaylist)) {
                        playlist = mgrPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mgrPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The index from the intent wins over autoPlayFirst, and unlike
                // refreshPlaylistView this path plays without first checking the service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On each connection the service selects "audio_cache.dat" and then calls loadAndMerge with
     * this screen's "Radio167301_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio167301_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            mediaTask = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player-type change made elsewhere in the app takes effect when
        // the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

		// The guard stops a second bind while a previous bindService has not been matched by
		// onStop.
		if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Binding starts the audio service if it isn't running.
            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
            // audioConnection.onServiceConnected.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
        // inside this app's process; onStop unregisters and nulls them, so each start registers
        // each one once.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for responses from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService still holds the reference from the last binding after onStop, so on a
        // restart this can refresh the UI before the new connection arrives; on a first start it
        // does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is idle, so a save does not overlap a
        // running load or expansion.
        if (playlistExpandable && !Radio167301_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears serviceStarting, so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker may have left the time label hidden mid-blink, so it is made visible again.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The progress runnable may be queued on either view, depending on whether a seek bar was
        // found, so both are cleared.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Nulling these forces fresh lookups; updatePlaybackUi rewrites the title only while
        // titleView is null.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so a later menu build does not show the spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // onSaveInstanceState has already run before onDestroy, so clearing this does not lose a
        // pending fetch from the saved state.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Scroll position, player state and current index are saved whenever the screen leaves the
     * foreground, not only on stop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The activity is about to be paused.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run reads the service position and updates the seek bar, when one was found, and the
     * time label, with -1 shown as "0:00". It reposts itself after 1000 ms only while the service
     * is playing, on the same view it used, so the ticking stops when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    seekBar.setProgress(ms);
                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * pendingItem is written only when set, so a restore without it yields null and onCreate sees
     * no fetch in progress. The scroll position is read from the live dialog only while it is
     * showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        savedInstanceState.putInt("PendingPermissionArg", pendingPermissionArg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are rechecked: EXPANDED starts a new expansion, SAVED reloads the
     * saved file with a 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ask the manager for the playlist state, maybe re-expand or reload
            AdHelper.reset();
            PlaylistStatus status = Radio167301_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list; 0 is stored
            // instead so refreshPlaylistView scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and index are written only when a playlist exists; the
                        // scroll position is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Apply all changes that were just made above.
                    editor.commit();
                }
            }
        }
    }

    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the ad into the same contentAdLayout container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned to the toolbar with its icon while shareVisible is true, otherwise
     * removed. The refresh item is kept only when needRefresh is set, and a spinner requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshSpinner had no menu item to expand earlier, so the request is replayed
            // now that refreshItem is set.
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Be sure to call the superclass implementation
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays true for items fully handled here. Shuffle items set it to false after
     * changing the mode, so the superclass also sees them; repeat items do so only when there is
     * no playlist. Unhandled items return whatever super.onOptionsItemSelected returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Example: now-playing text "Tune" with a current item that shows its URL gives
                // the listening_to text for "Tune", a space, then the URL. Without a service track
                // the playlist's current item is labelled by buildTrackLabel, and if everything is
                // empty the theme color's name is used.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The scroll position and state are saved first, so the rebuilt list can return to
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio167301");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Set the playlist to repeat the current track only
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Set the playlist to repeat the entire playlist
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Turn repeating off
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // The stop action is sent as an intent to the service class, not called on the bound
            // object.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only while it plays this playlist;
     * otherwise they move the local index and redraw the rows. Shuffle toggles with a toast, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Start playback at the current track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With a null playlist the index is 0, while the service receives a null playlist
                // from the line above.
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio167301");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingPlaylist is true only with a non-null audioService, so the service can be
            // used here without a further check.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Only the highlighted row changes; nothing plays until the user presses play.
                playlist.previous();
                RecyclerView recyclerView = this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView recyclerView = this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Example: a playlist in ONE_TRACK moves to ALL_TRACKS with the "repeating all songs"
            // toast; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    private boolean isPlayingPlaylist() {
        // True if and only if the audio service is playing this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Last text passed to setTitleText, even when no title view exists; it is saved across
     * recreation and compared with the no_track text by the receiver.
     */
    private String statusText;
    private boolean blinkVisible = false;

    /**
     * The title view is looked up once and cached in titleView; the text is stored even when no
     * view is found.
     */
    private void setTitleText(String s) {
        statusText = s;
        TextView typedView = (TextView) (titleView != null ? titleView : findViewById(R.id.track_title));
        TextView textView = typedView;
        if (titleView == null) {
            titleView = typedView;
        }
        if (textView != null) {
            textView.setText(s);
        }
    }

    /**
     * Caches the time label in currentTimeView, which the progress runnable and the blinker then
     * use.
     */
    private void setTimeText(String s) {
        TextView textView = (TextView) (currentTimeView != null ? currentTimeView : findViewById(R.id.time_current));
        if (currentTimeView == null) {
            currentTimeView = textView;
        }
        if (textView != null) {
            textView.setText(s);
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
     * space and the URI if the item allows sharing it. Without a title the URI alone is used.
     * Without either, an empty string is returned.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                message = title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    message = item.url;
                }
            }
        }

        // The label is wrapped in the listening_to resource string; an empty label stays empty so
        // callers can put their own fallback in its place.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Sets the playlist's current index first, so the service, which is handed the same playlist
     * object, sees it. The item is taken through the adapter; without an adapter or item, or
     * without a bound service, nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                startService(playIntent);

                // This will let the callbacks
                // update the track title
                titleView = null;

                // When not yet bound, the play intent also binds the service; otherwise the UI is
                // refreshed at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a row with no position plays nothing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio167301");
    }

    /**
     * Each added item uses the row position as its item id and its group id as the action: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * decodes them. An invalid position adds no items at all.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            int groupId = 6;
            int itemId = position;
            int order = 0;
            int title = R.string.audio_context_menu_track_info;
            MenuItem menuItem = contextMenu.add(groupId, itemId, order, title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; notification and alarm entries depend only on
        // their flags.
        if (ringtoneEnabled && hasTelephony()) {
            int groupId = 1;
            int itemId = position;
            int order = 0;
            int title = R.string.audio_context_menu_ringtone;
            MenuItem menuItem = contextMenu.add(groupId, itemId, order, title);
        }
        if (notificationEnabled) {
            int groupId = 2;
            int itemId = position;
            int order = 0;
            int title = R.string.audio_context_menu_notification_sound;
            MenuItem menuItem = contextMenu.add(groupId, itemId, order, title);
        }
        if (alarmEnabled) {
            int groupId = 3;
            int itemId = position;
            int order = 0;
            int title = R.string.audio_context_menu_alarm_sound;
            MenuItem menuItem = contextMenu.add(groupId, itemId, order, title);
        }
        if (shareEnabled) {
            int groupId = 4;
            int itemId = position;
            int order = 0;
            int title = R.string.audio_context_menu_share;
            MenuItem menuItem = contextMenu.add(groupId, itemId, order, title);
        }
    }

    /**
     * The item id is the playlist position set in onItemContextMenu and the group id selects the
     * action. Handled groups return true from their case, and any group that breaks out of the
     * switch still returns true at the end; unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 first need write access to system settings: if it is already
                // granted, the storage permission step follows; otherwise a dialog leads to the
                // system settings screen. Both paths report the item as handled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            return true;
                        } else {
                            // Ask permission first.
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            return true;
                        } else {
                            // Ask permission first.
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            return true;
                        } else {
                            // Ask permission first.
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                    }
                    break;
                // Without a playlist or item a toast explains the failure; an empty label falls
                // back to the theme color's name, as the share menu item does.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }

                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String m = buildTrackLabel(item);
                            if (m.length() == 0) {
                                m = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", m);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for AudioService carrying index, player type,
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist file is wrapped in a PendingIntent. That is passed to the cache
                // service, directly when it is bound, otherwise through a DOWNLOAD intent with
                // autoplay extras.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Pass intent that will be executed after the download completes
                            int requestCode = RequestCodes.next();
                            Playlist mgrPlaylist = playlist;
                            String title = item.title;
                            Intent activityIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", itemId);
                            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

                            if (mgrPlaylist != null) {
                                activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", mgrPlaylist.id);
                            }
                            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio167301_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                            }
                            Intent managerIntent = Radio167301_PlaylistManager.createLoadIntent(this, "Radio167301_playlist.json");
                            activityIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next().
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, activityIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.startDownload(item.url, false, true, pendingIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio167301");
                            return true;
                        }
                    }
                    break;
                // Plain download with autoplay off, either through the bound cache service or
                // through a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(item.url);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the item is not handled in
                // this case.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio167301");
                    return true;
                // Pause and stop act only on the row that is the current track of this playlist on
                // the service.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Resets the saved position: for the current track on this playlist the service
                // position and the cache progress both go to 0; for any other row only the cache
                // progress does, when the cache service is bound.
                case 18:
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView recyclerView = this.recyclerView;
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // The bound cache service deletes directly; otherwise a DELETE intent carries the
                // URL to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.url);
                                return true;
                            }
                            // Delete the cached file through the service
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        // The menu item was not handled.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException. The callers here
     * map context-menu group 3 to type 4, so they stay within these values.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Counts as telephony unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
     * counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If a rationale is due, a confirm
     * dialog asks before requesting; if not granted otherwise, the permission is requested
     * directly with the type (1 to 3) as request code, and onRequestPermissionsResult finishes. If
     * already granted, the sound is set now and the pending values cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, final int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio167301.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
                return;
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(position, 1);
                    break;
                case 2:
                    setRingtoneOrSound(position, 2);
                    break;
                // Context-menu group 3 becomes ringtone type 4, the alarm value that
                // getRingtoneTypeLabel and SetRingtoneService receive.
                case 3:
                    setRingtoneOrSound(position, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * The same listener serves both buttons, so each listener switches on the button it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that, writing system settings needs
     * no runtime approval, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. The type and position stay pending so onActivityResult can continue with
     * the storage permission step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionArg = position;

        // Explain why
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, RINGTONE_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * The result code from the settings screen is not read; canWriteSettings is checked again
     * instead. When still allowed and both pending values are set, the storage permission step
     * continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Continue request for file system permission
                    if (pendingPermissionRequest != -1  && pendingPermissionArg != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                } else {
                    // Clear permission request
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission. An empty
     * grantResults, as after an interrupted request, does nothing. Example: code 3 granted calls
     * setRingtoneOrSound with type 4. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, 1);
                }
            }
            break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, 2);
                }
            }
            break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for type 1. Then SetRingtoneService receives the item, the playlist folder and the
     * type; its result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index leaves item null, which ends in the "could not get selected item"
        // toast.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
            return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so updates for
     * another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                // The extra must name a PlaybackState constant; valueOf throws for any other
                // string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, stops the blinker with the
                    // label visible, and clears the title unless it shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button before
                    // playback begins, and resets position and time.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing restarts the once-per-second time updates through updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blinker on the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn for every state change, so the playing marker in the list
                // follows the service.
                RecyclerView recyclerView = (RecyclerView) Radio167301.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int ms = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setTimeText(TimeFormatter.format(ms));
                } else {
                    int ms = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0); // Progress in milliseconds
                    setTimeText(TimeFormatter.format(ms));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the no_track string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Keep the status blank while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Example: stopped with a blank status keeps the status blank, because ""
                        // is not null and differs from no_track; a status showing no_track takes
                        // the new text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED replace the playlist, reapply the stored
     * repeat and current shuffle modes, sync with the service and redraw. NOT_LOADED starts an
     * expansion. ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and has no
                // playlist or plays the one being replaced; only then is the new playlist handed
                // over below.
                boolean wasPlaying = !(audioService == null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Read before the replacement, so the shuffle mode comes from the old playlist,
                // else the service, else the saved preference.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from a static on the manager, not from the intent; a
                // null there leaves the current playlist in place.
                Playlist loadedPlaylist = Radio167301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist gets the stored repeat mode and the current shuffle mode,
                    // whatever modes it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio167301.this, playlist);
                    refreshPlaylistView();

                    // Save immediately
                    savePlaylistFile();

                    // The save above writes the list with the reapplied modes back to the playlist
                    // file.
                    if (wasPlaying) {
                        // Synchronize with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Make sure player is up to date
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Blink the title
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources; the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = !(audioService == null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio167301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio167301.this, playlist);
                    refreshPlaylistView();

                    // No save here: expandPlaylist asked the manager to save after expanding.
                    if (wasPlaying) {
                        // Synchronize with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request code for the write-settings system screen, matched in onActivityResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 50;

    /**
     * With these false, onItemContextMenu adds no ringtone, notification or alarm entries, and
     * onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the share entry to row menus; shareVisible pins the share item in the
     * toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Reconciles cache entries with files on disk and with the service's playback, in the
     * background. doInBackground returns whether anything changed, and onPostExecute then redraws
     * the rows. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute; doInBackground uses it without a null check.
         */
        Radio167301 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            Playlist playlist = radio.playlist;
            if (playlist != null && radio.audioCacheService != null) {
                // When syncFiles is false every disk check fails, so each cached flag is cleared
                // and each DOWNLOADED entry reset to NONE.
                boolean syncFiles = NetworkState.isCacheAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    Playlist activePlaylist = radio.audioService.getPlaylist();
                    boolean isPlaylistActive = playlist.isSameAs(activePlaylist);
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and isCurrent is only used together with isPlaylistActive.
                    AudioItem currentItem = isPlaylistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int itemIdx = 0; itemIdx < itemCount && !isCancelled(); ++itemIdx) {
                        AudioItem item = playlist.getItem(itemIdx);
                        if (item != null) {
                            String itemUrl = item.url;

                            boolean isCurrent = item.isSameAs(currentItem);

                            if (radio.audioCacheService.hasCacheEntry(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
                                // A DOWNLOADED entry not yet flagged as cached is flagged when its
                                // file exists, else reset to NONE; an entry flagged as cached
                                // loses the flag when its file is missing.
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = syncFiles && isCachedOnDisk(radio, cacheItem.fileName);
                                        if (fileExists) {
                                            radio.audioCacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                } else {
                                    // The cached file may have been removed
                                    boolean fileExists = syncFiles && isCachedOnDisk(radio, cacheItem.fileName);
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemFlag(itemUrl, false);
                                        dirty = true;
                                    }
                                }

                                // A QUEUED entry is downloaded only when downloads are allowed and
                                // the item is a downloadable non-stream; a PLAYING or STREAMING
                                // entry that is not the service's current item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Make sure this downloads
                                        radio.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistActive || !isCurrent) {
                                        // Not actually playing
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current item is set to STREAMING, PLAYING or PAUSED after the
                            // cache checks, so it overrides a STOPPED written just above.
                            if (isPlaylistActive && isCurrent) {
                                // Reflect the service's playback state on the current item
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A stopped service leaves the current item's status as is and
                                    // does not mark the list dirty.
                                    continue;
                                }

                                dirty = true;
                            }
                        }
                    }
                } else {
                    // No audio service, check only the cached files
                    dirty = false;

                    // Without a service only the file checks run; download and playback states are
                    // left alone.
                    int itemCount = playlist.size();
                    for (int itemIdx = 0; itemIdx < itemCount && !isCancelled(); ++itemIdx) {
                        AudioItem item = playlist.getItem(itemIdx);
                        if (item != null) {
                            String itemUrl = item.url;

                            if (radio.audioCacheService.hasCacheEntry(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = syncFiles && isCachedOnDisk(radio, cacheItem.fileName);
                                        if (fileExists) {
                                            radio.audioCacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                } else {
                                    // The cached file may have been removed
                                    boolean fileExists = syncFiles && isCachedOnDisk(radio, cacheItem.fileName);
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemFlag(itemUrl, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            // The boxed Boolean is cast back in onPostExecute.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object syncResult) {
            Boolean isDirty = (Boolean) syncResult;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && isDirty && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty file name; otherwise whether the
     * file at the cache service's path exists.
     */
    static boolean isCachedOnDisk(Radio167301 caller, String fileName) {
        boolean result = false;

        if (caller.audioCacheService != null && fileName != null && fileName.length() > 0) {
            String path = caller.audioCacheService.getCachePath(fileName);
            if (new File(path).exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Row index to start once a playlist and service are ready, or -1 for none; set from the
     * AutoPlayTrack extra on a fresh start and cleared by whichever path plays it.
     */
    private int autoPlayTrack = -1;

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * track fields, scrolls to the top, and shows dialog 2. Posting matters because the
     * live-stream path calls this from inside onPrepareDialog for dialog 3.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     removeDialog(3);
                     Radio167301.applyTrackInfo(Radio167301.this, item, metadata);
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     Analytics.trackDiagnostic("Radio", "Show Track Info", isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                 }
            });
        }
    }

    /**
     * Null is never new; any other URL is new unless it equals lastBadHtml, so while lastBadHtml
     * is null every non-null URL qualifies.
     */
    private boolean isNewTrackInfoHtml(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBadHtml);
    }
    
    /**
     * Precedence: this screen's playlist, then the service, then the saved PLAYLIST_MODE, then
     * SEQUENTIAL. The saved string must be a ShuffleMode name, which setShuffleMode guarantees by
     * writing mode.name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
       Playlist.ShuffleMode mode = null;
       
       if (mode == null) {
          // If the playlist or the audio service knows, use it
          if (playlist != null) {
             return playlist.shuffleMode;
          }
          if (audioService != null) {
             return audioService.getShuffleMode();
          }
          SharedPreferences prefs = getSettingsPrefs();
          String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
          if (saved != null) {
             return Playlist.ShuffleMode.valueOf(saved);
          }
          mode = Playlist.ShuffleMode.SEQUENTIAL;
       }
       
       return mode;
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxLoadedPlaylistAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.action.LOAD", null, this,
                Radio167301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio167301_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadedPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an unfilled playlist with folder, modes and id to the manager, passes the four
     * resource array ids as extras, and asks it to save after expanding. The spinner shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio167301_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio167301/radio_playlist_151528_130378_167301";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager's current playlist is set before the service starts, because startService
        // delivers the intent later.
        Radio167301_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio167301_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio167301_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio167301_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio167301_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio167301_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Whatever the playlist field holds at call time is published to the manager before the SAVE
     * intent, so the manager saves that object.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio167301.PlaylistManager.action.SAVE", null, this,
                Radio167301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio167301_playlist.json");
        Radio167301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh action view shows the progress indicator. Example: onCreate while the
     * manager is expanding has no menu item yet, so progressPending becomes true and
     * onCreateOptionsMenu calls this again.
     */
    private void showRefreshSpinner() {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }

        progressPending = pending;
    }
    
    /**
     * Clears the pending flag as well, so a later menu build does not show the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is rewritten only when titleView
     * is null, which playTrack and onStop arrange. The time is shown from the service position,
     * and play or pause follows the service.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                if (ms != -1) {
                    setTimeText(TimeFormatter.format(ms));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing any queued copy first keeps a single ticking runnable per
                        // label.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

}
