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
 * Receives clicks from the control buttons, plus row clicks and context menu requests from
 * PlaylistAdapter, which is constructed with this activity as both listeners.
 */
public class Radio164218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * These three actions are sent to Radio164218_PlaylistManager by savePlaylist, loadPlaylist
     * and expandPlaylist; the manager replies through the broadcasts handled in
     * PlaylistManagerReceiver.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.action.EXPAND";
    /**
     * The same file name goes into the save, load and expand intents and into the reload intent
     * built for context group 11, so a list saved after expanding is the one later loaded.
     */
    private static final String PLAYLIST_FILENAME = "Radio164218_playlist.json";
    /**
     * Merged into the cache service's data in cacheConnection, after the service has been pointed
     * at "audio_cache.dat".
     */
    private static final String CACHE_FILENAME = "Radio164218_cache.dat";

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate then replaces it with ColorNames.getDefault, and the share
     * fallbacks turn it into a name with ColorNames.getName.
     */
    int accentColor = -1;

    /**
     * Holds the context menu group (1 ringtone, 2 notification sound, 3 alarm) while permissions
     * are requested, and doubles as the permission request code; -1 means no request is pending.
     * It and pendingTrackIndex go into the saved state, so the flow can finish after the activity
     * is recreated.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTitleText; it is saved in the instance state and compared with the
     * no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Ids for the deprecated showDialog, onCreateDialog and onPrepareDialog calls; each id picks
     * one branch in both callbacks.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    private static boolean enabled = true;
    
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is in use.
     */
    private static MivorioActivity.ThemeHelper navigationHelper = new MivorioActivity.ThemeHelper();

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * A single Toast is kept and its text replaced, so a new message shown by showToast replaces
     * the previous one on screen.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int activeColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is on its
     * way, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each flag gates both the matching entry added in onItemContextMenu and its handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is kept in the action bar or removed.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Both references come from the binders in the two ServiceConnection objects; audioService
     * stays null until the first connection and is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity, so posted work runs on the looper of the thread that built the
     * activity; showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop; CacheSyncTask.onPostExecute checks isCancelled before
     * touching the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so each one is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched; non-null at save time means a fetch was running,
     * which onCreate treats as a pending info dialog.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for track info; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo.
     */
    Cancelable trackInfoTask;
    /**
     * Compared against an item's URL by isNewHtml; when they are equal the stream info fetch is
     * skipped. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is used once, by
     * onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Decides whether the list comes through the playlist manager; it also controls the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the list and the service are available; onCreate
     * clears it and nothing in this class sets it back to true.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept so its action view can be expanded and collapsed; null while the
     * menu does not exist or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a start of the refresh animation requested before the menu existed, so
     * onCreateOptionsMenu can replay it; it is also saved in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for lists that
     * can be expanded.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    /**
     * Control views are looked up lazily and cached; titleView and seekBar are cleared in onStop
     * so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * Tracks whether the cache service is currently connected; set and cleared by cacheConnection.
     */
    private boolean cacheBound;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title and type are read by the base class; the same title string is used
        // for the toolbar in onCreate.
        return getString(R.string.Radio164218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, so navigation targets can change
        // without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reported reachable only when the shared theme helper finds the "material"
        // theme for this activity.
        return navigationHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle receivedState) {

        super.onCreate(receivedState);

        // Fetched first because the receivers registered in onStart use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164218_activity_title);

        // The radio controls are inflated into the stub; if inflation yields no view the stub is
        // hidden so no empty bar remains.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout root already has instead of giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and gets this activity as click
        // listener; onClick tells them apart by view id.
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

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills in the default accent color only while the field still has its -1 marker.
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        // true when the track info dialog was showing or being fetched before the restart
        boolean trackInfoPending;
        // Restores the track info dialog, title, refresh and permission state saved by
        // onSaveInstanceState; every key here must match the one used there.
        if (receivedState != null) {
            trackInfoPending = receivedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // May be null when nothing was saved under this key; isNewHtml then treats every
            // non-null URL as new.
            lastBadHtml = receivedState.getString("LastBad7Html");
            // A restored fetch item also counts as a pending info dialog, so the playlist load
            // below uses a zero age limit.
            pendingItem = receivedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = receivedState.getString("TrackInfoTitle");
            trackInfoAlbum = receivedState.getString("TrackInfoAlbum");
            trackInfoArtist = receivedState.getString("TrackInfoArtist");
            trackInfoYear = receivedState.getString("TrackInfoYear");
            trackInfoShoutcast = receivedState.getString("TrackInfoShoutcast");
            trackInfoDescription = receivedState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the scroll view, when no position was saved.
            trackInfoScrollY = receivedState.getInt("TrackInfoScrollY", 0);
            statusText = receivedState.getString("StatusText");
            // Pushes the restored title straight to the view so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = receivedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = receivedState.getBoolean("NeedRefreshAction");
            playlistExpandable = receivedState.getBoolean("PlaylistIsExpandable");
            // Restored so a ringtone save waiting on a permission result can finish in
            // onRequestPermissionsResult or onActivityResult after recreation.
            pendingPermissionRequest = receivedState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = receivedState.getInt("PendingTrackIndex", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation autoPlayTrack stays -1 so the
        // same track is not started again.
        if (intent != null && receivedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so a restart never triggers playback of track 0.
        autoPlayPending = false;
        // When the manager is idle the list is obtained now; when it is still loading or
        // expanding, its result arrives later as a broadcast and only the flags are set here.
        if (!Radio164218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164218_track_types, R.array.Radio164218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms, 24 hours, when no info dialog was showing or being
                // fetched, and 0 otherwise.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays,
                // with the stored shuffle mode and repeat off, and shown at once without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio164218/radio_playlist_151528_130378_164218";
                expander = expander.withResources(this, R.array.Radio164218_track_files, R.array.Radio164218_track_titles, R.array.Radio164218_track_descriptions, R.array.Radio164218_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id; the same id is set in expandPlaylist and sent
                // with the download-and-play intent.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed from resources; after recreation the
            // restored values are kept.
            if (receivedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio164218_track_types, R.array.Radio164218_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Starts the refresh indicator, or defers it until the menu exists, while an expand is
            // still running.
            if (Radio164218_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The display rotation is recorded when the display is available.
        Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView() {

        // The base class calls this to set the layout, which must contain the views looked up in
        // onCreate.
        setContentView(R.layout.audio_main);

    }

    /**
     * Refreshes title, time and buttons from the service, and only when the service is bound and
     * playing this activity's playlist.
     */
    private void syncPlayerUi() {

        if (audioService != null && isPlayingPlaylist()) {

            // Without a current track only the time is reset to 0:00, but the buttons are still
            // updated below.
            if (audioService.hasTrack()) {

                // The title is written only while titleView is not yet cached; playTrack and
                // onStop clear titleView so the next call writes it again.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 from the service is shown as 0:00 rather than formatted.
                int pos = audioService.getPosition();
                String pos_str = "0:00";
                if (pos != -1) {
                    pos_str = TimeFormatter.format(pos);
                }
                setTimeText(pos_str);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing any earlier posting first keeps a single update chain running
                        // instead of stacking one per call.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setTimeText("0:00");
            }

            // Pause shows while the service is playing, play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());

        }

    }

    /**
     * Updates the position once and re-posts itself after 1000 ms while the service is playing, so
     * the chain stops on its own after pausing or stopping; onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the text then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The chain runs on the seek bar when there is one, otherwise on the time
                    // view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the title text shown in the controls.
     */
    private void setTitleText(String title) {
        // Stored before the view lookup, so the text is kept for the saved state even when the
        // view does not exist.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the time view once and caches it; nothing happens if the layout has no such view.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor to index, then asks the service to play that row, binding first if
     * needed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing is played until refreshPlaylistView has set
        // one; the cursor above still moves.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        // With no item or no bound service the request ends here without playing.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The track index travels as an extra on the service's own play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next syncPlayerUi write the new track's title.
            titleView = null;
            // While unbound the sync happens in onServiceConnected after binding; when bound it
            // happens now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks arrive only from the buttons wired in onCreate, each matched below by id; unknown
        // ids are ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist; nothing happens while the service is unbound.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // For example, after a row click on row 5, the current index is 5 and playback
                // resumes there.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio164218");
            }

            return;

        }

        // Pause and stop only send the service's own action; without a bound service they do
        // nothing.
        if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

            return;

        }

        if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;

        }

        // When the service is playing this playlist it steps back itself; isPlayingPlaylist being
        // true also guarantees audioService is non-null here.
        if (id == R.id.prev) {

            // The service moves to the previous track and reports back through its broadcasts.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            // Otherwise only the playlist cursor moves and the rows are redrawn, without starting
            // playback.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;

        }

        // Mirrors the previous button: the service skips when it plays this list, otherwise only
        // the cursor advances.
        if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                // The MANUAL reason marks a user-driven skip for the playlist's advance logic.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;

        }

        // SEQUENTIAL switches to SHUFFLE and any other mode switches back to SEQUENTIAL, each with
        // a confirming toast.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        if (id == R.id.indicator_repeat) {

            // A missing playlist or repeat mode counts as OFF, so the first press selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            return;

        }

    }

    /**
     * Asks the playlist manager to write the current list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio164218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through the manager's static shared slot before the service
        // starts; the intent itself carries only the file name.
        Radio164218_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved list, passing the age limit; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio164218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The value is in milliseconds, for example 86400000 for 24 hours.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager; it is registered in onStart and unregistered in
     * onStop, so results sent while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A loaded list replaces the current one, keeps the stored modes, is given to the
            // service, redrawn and saved back.
            if ("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the field is replaced, so it compares against the old list: true
                // when the service has no list or holds one that isSameAs the old one.
                boolean playingShared = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    playingShared = playlist == null || playlist.isSameAs(Radio164218.this.playlist);
                }
                final boolean playing = playingShared;

                // The stored repeat mode and shuffle are re-applied, overriding whatever modes were
                // stored with the loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static slot; a null slot leaves the
                // current list untouched.
                Playlist playlist = Radio164218_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio164218.this.playlist = playlist;

                    Radio164218.this.playlist.repeatMode = repeatMode;
                    Radio164218.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the new list with its track index and player state carried
                    // over before the rows are redrawn.
                    syncServicePlaylist(Radio164218.this.playlist);
                    refreshPlaylistView();
                    // Writes the list back with the re-applied modes.
                    savePlaylist();
                    // playing can only be true when audioService was non-null, so this call has a
                    // bound service.
                    if (playing) {
                        audioService.setPlaylist(Radio164218.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // If playback is paused on this list, the time display blinks again.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                return;

            }

            // No saved list could be read, so the list is built from resources instead.
            if ("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // An expanded list is applied like a loaded one, but is not saved here because the
            // expand intent already asks the manager to save.
            if ("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingShared = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    playingShared = playlist == null || playlist.isSameAs(Radio164218.this.playlist);
                }
                final boolean playing = playingShared;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist result = Radio164218_PlaylistManager.getSharedPlaylist();

                if (result != null) {
                    Radio164218.this.playlist = result;

                    Radio164218.this.playlist.repeatMode = repeatMode;
                    Radio164218.this.playlist.shuffleMode = shuffleMode;

                    // The same service hand-off as for a loaded list.
                    syncServicePlaylist(Radio164218.this.playlist);
                    refreshPlaylistView();
                    if (playing) {
                        audioService.setPlaylist(Radio164218.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator stops even when no list was available.
                stopRefreshAction();
                return;
            }

            // Saving needs no further action here.
            if ("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Only an expand failure affects the screen, by stopping the refresh indicator; load
            // and save failures are ignored.
            if ("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // manager must send one of its names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }

        }

    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or list nothing happens; when the service has no list the given one is
        // handed over unchanged.
        if (audioService != null && playlist != null) {
            // A service list that equals the current list needs no index recovery; only its player
            // state is copied.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The index is recovered only when the service holds a different list object.
                if (!serviceList.equals(this.playlist)) {
                    // If the service plays an unrelated list, it is left alone and the new list is
                    // not handed over.
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing.
                    int currentIndex = serviceList.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URL; with no playing item the index becomes -1.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // For example, if the service plays item X at index 4 and the new list
                            // has X at index 2, the new list's cursor is set to 2.
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the cursor where it was.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the service switches
                // to it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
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
     * Each tick flips the time text between visible and invisible; it is started when playback
     * pauses and stopped, with the text made visible again, on other states and in onStop.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flip happens only while the time view exists, so the first tick after a stop
                // may hide or show it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Exactly one of play and pause is visible: pause only while playback is active on this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // For example, if the service plays another list, isPlaying is true but play stays visible
        // because that list is not this one.
        boolean playEnabled = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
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
     * Row position and track state are written to preferences on every pause, so
     * refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Cleared here, so it is true only between a retain call and the next pause.
        retaining = false;
    }

    /**
     * For expandable lists, re-reads the manager's last status after the activity returns from
     * being stopped.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            // Resets the ad helper before the list work below.
            AdHelper.reset();
            // EXPANDED expands again and SAVED reloads with a 24-hour age limit; any other status
            // leaves the current list.
            PlaylistStatus status = Radio164218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }

    }

    /**
     * Saves the state read back by onCreate; each key here must match the one used there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the row as a sound of the given type once storage permission is held, asking for it
     * first when it is not.
     */
    private void startSaveWithPermission(int dialogType, int index) {
        pendingPermissionRequest = dialogType;
        pendingTrackIndex = index;
        // Without permission, either a rationale dialog or the system prompt appears, and the save
        // finishes in onRequestPermissionsResult, which reads the stored pending values.
        if (ContextCompat.checkSelfPermission(Radio164218.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio164218.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group id, 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio164218.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown at once, using the same code.
                ActivityCompat.requestPermissions(Radio164218.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, dialogType);
            }
            return;
        }
        // With permission already held, the group id picks the type: 1 ringtone, 2 notification, 3
        // alarm; any other id saves nothing.
        switch (dialogType) {
            case 1:
                saveRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                saveRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                saveRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending values are cleared only after an immediate save; the asking paths keep them
        // for the result callback.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 come from startSaveWithPermission and match its group ids; any other
     * code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Saves only when the first result is granted; an empty result array, from an
                // interrupted request, saves nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes this activity did not issue are passed on unchanged.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, so a later result cannot reuse an old row
        // index.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when the user returns from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // If the permission is now allowed, the flow continues with the storage permission
                // step for the stored row.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    startSaveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including this one, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty text shows nothing; the same toast is reused so a new text replaces the old
     * one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text; setText fills it in just before showing.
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
     * -1 means take the text color from the toolbar theme; any other value is used as given. Icons
     * and texts of the controls are then tinted with it.
     */
    private void applyThemeColors(int defaultThemeColor) {
        // If the theme has no toolbar_theme attribute, themeColor keeps its previous value.
        if (defaultThemeColor == -1) {
            int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
            }
        } else {
            themeColor = defaultThemeColor;
        }
        // activeColor starts from the text color and is replaced when the toolbar theme supplies
        // one.
        activeColor = themeColor;
        int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            activeColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, resourceId), themeColor);
        }
        // SRC_IN keeps the shape of each icon and replaces its color, so play, pause and stop all
        // take themeColor.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports whether the app may change system settings, which a ringtone save needs.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 (M) the permission is granted at install, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Binds the playback service and, once connected, aligns its playlist with this one and runs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's reference; syncPlayerUi and later checks
            // allow for a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Once bound, the controls show the service's current state immediately.
            syncPlayerUi();

            // Resumes blinking when playback of this list is paused.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Without a list of its own the activity leaves the service's list alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given this activity's list.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Radio164218.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's instance and points the adapter at it, so both share one
                        // object.
                        if (Radio164218.this.playlist.isSameAs(playlist)) {
                            Radio164218.this.playlist = playlist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // A track from the launching intent wins over auto-play of track 0; each is
                    // used once and then cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };

    /**
     * Binds the cache service; once connected it selects the cache and merges this playlist's
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache must be selected before the merge so the file's entries go into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Dropping pendingTask on disconnect keeps no listener for a gone service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListeners pendingTask;

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the service's
     * playback state, on a background thread, then redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads it without a null check.
         */
        Radio164218 activity;
        @Override
        protected Boolean doInBackground(Void... args) {
            // Set whenever a cache record is changed, so onPostExecute knows whether to redraw.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache availability decides whether file checks can succeed; download permission
                // decides whether queued items start downloading.
                boolean onWifi = NetworkState.isCacheAvailable();
                boolean online = NetworkState.isDownloadAllowed();
                // With a service, records are also matched against what it is playing; without one
                // only the file flags are checked, in the branch below.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is used only when it plays this list; otherwise
                    // an empty placeholder item is the comparison target.
                    AudioItem info = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Checks isCancelled at the start of each item so onStop's cancel ends the
                    // loop early.
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isPlayed = item.isSameAs(info);
                            // Items without a cache record are skipped by the file checks but may
                            // still get a playing state below.
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item marked cached whose file is missing loses its cached
                                // flag; while the cache is unavailable the check fails and the
                                // flag is cleared too.
                                if (cacheItem.cached) {
                                    File file = null;
                                    // The file is looked up only for a non-empty file name, and
                                    // only while the cache is available.
                                    boolean exists = onWifi && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName))) != null
                                        && file.exists();
                                    // For example, a cached entry whose file was deleted is
                                    // flagged not cached and the row is redrawn.
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // A record in the DOWNLOADED state that is not flagged cached
                                    // gets its flag set when the file exists, or is reset to NONE
                                    // when it does not.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        File file = null;
                                        boolean exists = onWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName))) != null
                                            && file.exists();
                                        // Either outcome changes the record, so updated is set in
                                        // both cases.
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The state is read from the record fetched at the start of this
                                // item.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item downloads only while downloads are allowed, and
                                // only if it is downloadable and not a live stream.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Any other item still marked as playing or streaming is set
                                    // to STOPPED, unless it is the service's current item on this
                                    // list.
                                    if (!isPlaying || !isPlayed) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The item currently played on this list gets STREAMING or PLAYING
                            // while playing, or PAUSED while paused.
                            if (isPlaying && isPlayed) {
                                if (activity.audioService.isPlaying()) {
                                    // STREAMING marks playback that the service reports as
                                    // streaming; any other playback is PLAYING.
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag checks run; queued downloads and
                    // playing states are left unchanged.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    File file = null;
                                    boolean exists = onWifi && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName))) != null
                                        && file.exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        File file = null;
                                        boolean exists = onWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName))) != null
                                            && file.exists();
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // False when nothing changed or when the list or the cache service was missing.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only for a finished, uncancelled run that changed something.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            // Running on the main thread, so touching the adapter here is allowed.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Applies playback broadcasts from the service to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast, errors included, is ignored while the service is unbound or plays a
            // different list.
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change updates the controls and then redraws every row.
            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets progress and time, shows play, stops the blinker, and clears
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A null title is left as is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    // Preparing shows the now-playing text and pause, and resets progress to the
                    // start.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing syncs the controls, which also restarts the progress chain, and
                    // stops any blinking.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so all are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra defaults to 0 when absent; the seek bar moves only if it was
            // looked up.
            if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
                return;
            }

            // An empty text shows no_track.
            if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While stopped, new text is blanked unless the title already reads no_track;
                    // for example a stored title "Song A" plus a new text "Song B" gives an empty
                    // title.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String trackString = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(trackString)) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlaying);
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The service's error message replaces the title; a missing message leaves the title
            // unchanged.
            if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
                return;
            }

        }

    }

    /**
     * Binds the service and registers the three receivers every time the activity becomes visible.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The player type is re-read each time, so a preference change takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so repeated starts do not bind twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the binding intent.
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is local to the app through LocalBroadcastManager and listens only to its
        // own actions.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio164218.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Has an effect only when the service is already bound; otherwise onServiceConnected does
        // the same later.
        syncPlayerUi();

    }

    /**
     * Undoes onStart: saves, stops background work, unbinds and unregisters, in that order.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would cover it.
        if (playlistExpandable) {
            if (!Radio164218_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache check with interruption allowed and drops it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is still pending, since serviceStarting was set when
        // bindService was called.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unregisters each receiver and nulls it, so onStart registers fresh ones.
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

        // onServiceConnected starts the blinker again and syncPlayerUi the progress.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared so the next start looks these views up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and clears the pending spin, so a restart does not replay it.
        stopRefreshAction();

    }

    /**
     * Builds the options menu from radio_list_options_menu, then keeps or removes the share and
     * refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown in the action bar with the share icon when visible, and
        // removed otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem (R.id.share);
        }

        // Refresh stays only for lists that can be expanded; a spin requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final true is passed to the base class's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /**
     * Stores the first fully visible row and the playlist's player state and current track in
     * activity-private preferences.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, when no row is fully visible, is stored as 0, the top of the list.
        int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = 0;
        }

        // getPreferences is private to this activity, separate from the shared file used by
        // getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentPosition);
                // Track state is stored only when a list exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    /**
     * Tells whether the device can have a phone ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a device reporting
        // PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for error messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            // Only the three types used by this class are accepted; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks in order external storage, playlist, item, live stream and, for ringtones only, phone
     * service; the first failure shows a toast, and only when all pass is SetRingtoneService
     * started.
     */
    private void saveRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Out-of-range indexes give no item, which shows the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Live streams cannot become sounds; the toast names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without phone
                        // service; only the ringtone type is refused there.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist's folder and the type; its
                            // outcome comes back as the SetRingtoneService broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id encodes the action and the item id the row index; onContextItemSelected decodes
     * both.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 asks for track info; it is added only when the row has an item.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Group numbers 1 to 3 match the codes startSaveWithPermission and
                // onRequestPermissionsResult use for ringtone, notification and alarm.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes group id as action and item id as row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row and is passed to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }
        // Groups 1 to 3 are processed only when their feature flag is on.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // With write-settings allowed, the storage permission step runs at once;
                    // otherwise the user is first sent to the settings screen.
                    if (canWriteSettings()) {
                        startSaveWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the row's description as plain text through the system chooser.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);
                            // An item with neither title nor URL falls back to the listening_to
                            // text with the accent color's name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                break;
            // Downloads the row and plays it when the download finishes, through a PendingIntent
            // built here; live streams and items that cannot be downloaded are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, since intents differing
                        // only in extras would otherwise map to the same PendingIntent.
                        int requestCode = RequestCodes.next();

                        final Playlist playlist_ = playlist;
                        final String pendingTitle = audioItem.title;

                        Intent playAction = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                        playAction.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (playlist_ != null) {
                            playAction.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist_.id);
                        }
                        playAction.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio164218_PlaylistManager.getActionPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            playAction.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", pendingTitle);
                        }
                        // A second PendingIntent that reloads the saved playlist is nested in the
                        // play intent.
                        Intent loadIntent = Radio164218_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The reload intent also gets its own request code, separate from the play
                        // one.
                        playAction.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playAction, 0);
                        // Without a PendingIntent the download is not started and the user is
                        // told.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download directly; otherwise the
                        // service is started with the same data as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, playIntent);
                        } else {
                            Intent action = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            action.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                            action.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", playIntent);
                            startService(action);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio164218");
                    }
                }
                break;
            }
            // Download only, without playback afterwards.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent action = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            action.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(action);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both groups play the row the same way a row click does.
            case 14:
            case 15:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio164218");
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewinds the row: the current track also has the service position reset, and any row
            // has its stored progress set to 0 when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cancelled = false;
                    // For the current track, cancelled is set even without a cache service,
                    // because the service position was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        cancelled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            cancelled = true;
                        }
                    }
                    // Rows are redrawn only when something was reset.
                    if (cancelled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE action.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent action = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            startService(action);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the base class, whose answer is returned.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text as title plus a bracketed list of album, artist and year, each present
     * part joined by ", ". For example, title "Song", album "Best", artist "Band" gives "Song
     * (Best, Band)", and artist only gives "Song (Band)". The URL is appended after a space when
     * showUrl() is true. With no title the URL alone is used, and a non-empty result is wrapped in
     * listening_to; otherwise an empty string is returned.
     */
    private String formatNowPlaying(AudioItem item) {
        String message = "";
        String line = "";
        boolean extras = false;
        if (item != null && item.title != null && item.title.length() > 0) {
            extras = (item.album != null && item.album.length() > 0);
            String b = item.artist != null ? item.artist : "";
            boolean artist = b.length() > 0;
            String c = item.year != null ? item.year : "";
            boolean year = c.length() > 0;
            String d = extras ? item.album : "";
            if (extras || artist || year) {
                line = line + item.title;
                line = line + " (";
                if (extras) {
                    line = line + d;
                    if (artist) {
                        line = line + ", " + b;
                    }
                    if (year) {
                        line = line + ", " + c;
                    }
                } else if (artist) {
                    line = line + b;
                    if (year) {
                        line = line + ", " + c;
                    }
                } else if (year) {
                    line = line + c;
                }
                line = line + ")";
            } else {
                line = line + item.title;
            }
            if (item.showsUrl()) {
                if (line.length() > 0) {
                    line = line + " ";
                }
                line = line + item.url;
            }
            message = line;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            message = item.url;
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handles the toolbar actions; items not handled here fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio164218.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shares the service's now-playing text while it has a track, otherwise the
            // description of the playlist's current item, and otherwise the accent color fallback.
            case R.id.share: {
                message = "";
                // The now-playing text is used unless it is empty or equals no_track; the URL is
                // appended after a space when the item shows its URL.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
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
                } else {
                    // Without a service track, the current playlist item is formatted the same way
                    // as a row share.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                // For example, with no service and no current index the message is listening_to
                // with the accent color's name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items set the mode without a toast and still return unhandled, so the base
            // class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Each repeat item is handled only with a playlist; without one it falls through to
            // the base class.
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
            // Refresh saves the scroll position first, then rebuilds the list through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio164218");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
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
        // Handled items return true; the others return the base class's answer.
        return handled ? true : super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Shows the current list, restores the saved scroll position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as both listeners; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, Radio164218.this,
                playlist, R.layout.audio_list_row_radio164218);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row stored by savePlaybackState, or to the top when none was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play needs both a list and a service; without them the pending values stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // The launch track plays only when the service is stopped, or paused on another list;
            // it is cleared either way, so it is tried once.
            if (autoPlayTrack >= 0) {
                boolean playingShared = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingShared)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started.
                autoPlayTrack = -1;
            } else {
                // Without a launch track, track 0 plays under the same condition, but only when
                // auto-play is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingShared = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingShared)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when the service is bound, a list exists, and the service's list isSameAs this
     * one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Applies the mode to this list and to the service's list, and stores its name for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's list gets the mode too, even when it is a different list.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // committed synchronously, so getShuffleMode sees the new value at once.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode through the service and to this list, and stores it for
     * PlaylistManagerReceiver to re-apply.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored under REPEAT_MODE, the key read when a loaded or expanded list arrives.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Rebuilds the list from resources through the manager, which saves it and then broadcasts
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The application context is used for this intent.
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
            Radio164218_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio164218/radio_playlist_151528_130378_164218";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The shared slot is seeded with a list carrying folder, modes and id but no resources;
        // the resource ids go in the intent for the manager to fill it.
        Radio164218_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164218_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164218_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164218_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164218_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the expanded broadcast handler
        // does not save.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator stops when PLAYLIST_EXPANDED or an expand error arrives, or in onStop.
        startRefreshAction();

    }

    /**
     * A named preferences file holding shuffle and repeat modes, separate from the
     * activity-private file used for scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, falling back to this list's, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = null;
        // valueOf throws if the stored name is not a ShuffleMode constant.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }

        // For example, with nothing stored, no list and no service, the result is SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;

    }

    /**
     * With the menu ready the action view is expanded now; otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears the deferred request.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Loads the ad into the same layout as onCreate once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any track info fetch and drops the pending item and service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {

        // Cancelled with interruption allowed, so its result no longer reaches showTrackInfo
        // through this field.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The service reference is dropped here, not in onServiceDisconnected.
        pendingItem = null;
        audioService = null;

        super.onDestroy();

    }

    /**
     * Plays the tapped row.
     */
    @Override
    public final void onItemClick(int index) {

        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio164218");

    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener, so the listener must check which button was pressed; back
     * or outside taps go to the cancel listener.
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
     * Stores the pending save and, on OK, opens the write-settings screen for this app; the answer
     * arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Fills the track info fields from the item and optional metadata, then swaps the progress
     * dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // Cleared at once so a later cancel of the progress dialog does not cancel a finished
        // fetch.
        trackInfoTask = null;
        pendingItem = null;

        // The dialog work is posted to the handler rather than run in the caller.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates it again.
                    removeDialog(PROGRESS_DIALOG_ID);

                    String shoutcast;

                    // Null or the empty metadata object means no stream details: the title alone
                    // is used and the status section stays hidden.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        // With metadata, the title becomes the item title, a blank line, then the
                        // song title, for example "Title" + separator + separator + "Song". The
                        // status lines are joined by the separator, and the last one has no
                        // trailing separator.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // A status of 0 gives the offline string; any other value gives the online
                        // string.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Without metadata only the item title and description are shown.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The diagnostic label records whether the URL differed from lastBadHtml.
                    String log7 = isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackDiagnostic("Radio", "Show Track Info", log7);

                }
            });
        }

    }

    /**
     * Colors the controls bar with the toolbar swatch; -1 means no swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {

        // The controls bar keeps its background when no swatch color is available.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llMenubar = (LinearLayout)findViewById(R.id.music_controls);
            if (llMenubar != null) {
                llMenubar.setBackgroundColor(toolbarColor);
            }
        }

        // A title color of -1 makes applyThemeColors fall back to the toolbar theme's text color.
        applyThemeColors(swatchTitleColor);

    }

    /**
     * Builds the two dialogs; onPrepareDialog fills them each time they are shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG_ID: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear the flag, so a closed dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

                return dialog;

            }
            case PROGRESS_DIALOG_ID: {

                String progressText = getString(R.string.getting_track_info);

                // Indeterminate, because the fetch reports no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(progressText);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch, forgets the item and removes the
                        // dialog so it is built fresh next time; without a running fetch nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return dialog;

            }
            default: {
            }
        }

        // Unknown ids go to the base class.
        return super.onCreateDialog(id);

    }

    /**
     * Runs on every showDialog, so the info dialog always shows the current fields and the
     * progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                // Filled only while the info is meant to be showing and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;

                    boolean hasText = false;

                    titleText= (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section is shown with its heading and divider only when its text is
                    // non-empty; otherwise all three views are hidden.
                    hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasText) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasText) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasText = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasText) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasText) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasText) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has been laid out with
                                // its new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case PROGRESS_DIALOG_ID: {

                // Starting the fetch here ties it to the progress dialog being shown.
                final AudioItem item = pendingItem;
                // With no item the dialog is removed through the handler and a diagnostic is
                // recorded.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                } else {
                    // Live streams get stream metadata; other items get file metadata.
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml skips the fetch and shows the item without
                        // metadata.
                        if (!isNewHtml(item.url)) {
                            showTrackInfo(item, StreamMetadata.empty());
                        } else {

                            // The item stays pending and the task is kept so a cancel of the
                            // progress dialog can stop it.
                            pendingItem = item;

                            Radio164218_StreamInfoListener streamListener = new Radio164218_StreamInfoListener(this, item);

                            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);

                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(item.url);
                        }
                    } else {

                        pendingItem = item;

                        final Radio164218_MetadataTrackInfoListener listener = new Radio164218_MetadataTrackInfoListener(this, item);

                        // Assets are read from the app package; other items go through
                        // RemoteInfoTask with their URL.
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;

                            try {
                                String assetUrl = item.url;
                                // The path is the playlist folder plus "/" plus the item URL, for
                                // example folder "a" and URL "b.mp3" give "a/b.mp3"; a missing or
                                // empty folder uses the URL alone.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String fullUrl = assetFolder == null || "".equals(assetFolder)
                                    ? assetUrl
                                    : assetFolder + "/" + assetUrl;
                                task.execute(getAssets().openFd(fullUrl));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // The task is stored so the progress dialog's cancel can stop it.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
