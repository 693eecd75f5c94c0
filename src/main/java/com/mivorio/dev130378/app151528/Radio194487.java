/*
 * Runs a radio playlist screen. It builds the playlist straight from resource arrays, or asks
 * Radio194487_PlaylistManager to load or expand it. It lists the tracks in a RecyclerView and
 * drives playback by sending action intents to a bound AudioService. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes both; the binding callback matches
 * this screen's playlist with the service's and runs any queued auto-play. Service broadcasts
 * update the title, time label, seek bar and play/pause buttons only while the service plays this
 * playlist. Context-menu and options actions add a track-info dialog fed by background metadata
 * tasks, ringtone setting behind permission prompts, sharing and cache downloads, while shuffle
 * and repeat modes persist in shared preferences.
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

public class Radio194487 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Lowercases "Radio" and appends "_event", so it always returns "radio_event"; each call site
     * shown discards the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One ThemeHelper shared by every instance of this activity; isParentReachable asks it whether
     * the "material" theme applies.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    private static boolean defaultEnabled = true;

    /**
     * Set only by onToolbarSwatchReady when it gets a real color (not -1), and painted onto the
     * music_controls container.
     */
    private int toolbarColor;
    /**
     * -1 means "not chosen yet"; onCreate swaps it for ColorNames.getDefault, and the share
     * fallbacks turn it into a color name for the listening_to text.
     */
    int accentColor = -1;
    private View trackInfoView;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the STREAM default lasts only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The item whose track-info progress dialog (id 3) is open or about to open. It is set before
     * showDialog(3), read by onPrepareDialog, and saved under "GettingTrackInfo" so a recreated
     * activity knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) kept while permission prompts or the
     * write-settings screen are in front. It pairs with pendingTrackIndex, both go back to -1
     * together, and both survive recreation through the saved state.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound; -1
     * when nothing waits.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Made once and then reused by showToast, so quick taps on shuffle or repeat swap the text of
     * one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * ARGB defaults that applyToolbarColors replaces with the toolbar theme's text color or the
     * swatch accent.
     */
    private int textColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrack uses it
     * to choose between refreshing the UI and binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called and the connection has not arrived yet; it stops
     * onStart from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean bindPending = false;
    /**
     * These start false, and onItemContextMenu and onContextItemSelected check them before
     * offering or acting on the ringtone, notification and alarm entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry; showShareAction decides in onCreateOptionsMenu
     * whether the toolbar share item stays.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu and only when refreshNeeded
     * holds. refreshSpinning remembers a spin that was asked for before the item existed, so the
     * menu can start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Flipped on every blinkTimer tick to alternate the time label between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Bound to the thread that builds the activity, the main thread, so runnables posted by the
     * track-info code touch views and dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * by onServiceConnected or setupList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to auto-play when no explicit track is set; onCreate clears it, and the two
     * auto-play paths reset it after use.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between the LOAD/EXPAND path and the direct build, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Bound in onStart and playTrack with BIND_AUTO_CREATE. On connect it adopts or hands over the
     * playlist and then plays any queued auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries the service in serviceRef; get() may hand back null, which is why
            // each later use checks audioService first.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing first makes the title, time and buttons match whatever the service is
            // already doing before any new track starts.
            refreshPlaybackUi();
            // A service that is paused on this playlist when the screen binds gets the blinking
            // time label, just as a Paused broadcast would start it.
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Matches the two playlists. If the service holds a non-empty playlist that isSameAs
            // this one, the activity and adapter switch to the service's object so index changes
            // show on both sides. If the service's playlist is null or empty, this screen's
            // playlist is handed over. A different non-empty playlist is left alone.
            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this screen puts in every PLAYER_TYPE
                        // extra, so the service treats later commands as coming from this player.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits until here because playTrack does nothing without audioService.
                // An explicit track wins over the "start at 0" request, and both are cleared so a
                // later reconnect cannot replay them.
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

        // Only the flag is cleared; audioService keeps its last value until onDestroy sets it to
        // null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and removed in onStop. It maps service broadcasts onto the controls:
     * the state drives the buttons, blink and title, the position drives the seek bar and time
     * label, and the text and error extras go into the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen never shows the state
            // of a playlist it does not own.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The service must send a PlaybackState constant name; valueOf throws on a null or
            // unknown name.
            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: show its text, show the pause control, stop any
                    // blinking with the label visible, and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null
                                && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Besides the buttons, refreshPlaybackUi restarts the once-a-second
                    // progressUpdater, so the time keeps moving after a resume.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null
                                && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play control and starts the blink, which Preparing, Playing
                    // and Stopped each stop again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // seekBar is nulled in onStop, so it is looked up again here before the reset.
                    // The title is blanked unless it already reads no_track, which keeps that
                    // placeholder visible after a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null
                                && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // Rows show per-track playback state, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no handling here
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles manager results: a loaded or expanded playlist replaces the current one and is
     * pushed to the service, a missing saved playlist starts an expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Despite its name, this is true whenever a service exists and has no playlist or one
            // isSameAs the current one, whatever the playback state. It decides whether the new
            // playlist is pushed to the service again below.
            final boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

            // A playlist delivered by the manager gets the saved repeat mode and the current
            // shuffle mode, whatever was stored with it.
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // A loaded playlist gets the saved modes, reaches the service through
            // updateServicePlaylist, refills the list, is written back through savePlaylist and
            // then refreshes the controls. The blink restarts if the service is paused on it.
            if ("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = Radio194487_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist = Radio194487_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist first, so the equals check really
        // compares the service's playlist with the new one. If they differ and are not isSameAs,
        // the method returns and the service keeps its own list. Otherwise the service's current
        // track is found in the new list by equality, then by URL. For example, a track at index 4
        // that now sits at 2 moves the new list's current index to 2, and the service's player
        // state is copied over.
        if (audioService != null
                && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {

                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The old index is trusted only while the item at that index still equals the
                    // service's current item; otherwise the item is searched for, and -1 means no
                    // match.
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1 from a failed search, leaves
                    // newPlaylist's own current index unchanged.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The up/parent navigation is offered only when the "material" theme applies.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194487_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched, and dialog 2 is
     * the info sheet. Both are managed dialogs: this builds them once, and onPrepareDialog fills
     * them before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running metadata task and removes
                // dialog 3, so the next request builds a fresh dialog. With no task running,
                // cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo stops onPrepareDialog from refilling
                                // the sheet and is what onSaveInstanceState stores, so the dialog
                                // does not come back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including when managed dialogs are restored after recreation. For
     * id 3 it starts a background lookup that ends in dialog 2, and for id 2 it copies the
     * trackInfo fields into the sheet.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream server only when isNewBadUrl holds, meaning
                    // the URL is non-null and differs from lastFailedUrl; otherwise the sheet
                    // opens at once with StreamMetadata.empty().
                    if (item.type.isLiveStream()) {
                        final boolean newBadUrl = isNewBadUrl(item.url);
                        if (newBadUrl) {
                            pendingItem = item;

                            ShowTrackInfoResultListener metadataListener = new ShowTrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            pendingTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        return;
                    } else {
                        pendingItem = item;
                        TrackMetadataListener metadataListener = new TrackMetadataListener(this, item);

                        // Bundled assets are read from a file descriptor. A non-empty playlist
                        // folder is joined in front, so folder "F" and url "a.mp3" open "F/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(metadataListener);
                            pendingTask = task;

                            AssetFileDescriptor afd = null;
                            try {
                                String fileToRead = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null
                                        || "".equals(folder)) {
                                } else {
                                    fileToRead = folder + "/" + fileToRead;
                                }
                                afd = getAssets().openFd(fileToRead);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowErrorTrackInfoRunnable(this, item));
                                }
                            }
                            return;
                        }

                        // Every non-asset, non-stream item goes through RemoteInfoTask on its URL.
                        RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                        pendingTask = task;
                        task.execute(item.url);
                        return;
                    }
                }
                // Reached only when pendingItem was null, for example after recreation without a
                // saved item. The posted runnable removes the progress dialog and shows
                // unable_to_get_track_info.
                if (uiHandler != null) {
                    uiHandler.post(new UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        String displayText;

                        // The title row always shows and falls back to track_has_no_title when the
                        // title is empty or null.
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            displayText = null;

                            if (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0) {
                                displayText = trackInfoTitle;
                            } else {
                                displayText = getString(R.string.track_has_no_title);
                            }

                            textView.setText(displayText);
                        }

                        boolean visible;
                        View heading;
                        View line;

                        // Each optional section (artist, album, year, trackInfoShoutcast text,
                        // description) shows its heading, divider and text only when the text is
                        // non-empty. Otherwise all three are GONE, so a reused dialog never keeps
                        // a previous track's sections.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        visible = trackInfoArtist != null
                                && trackInfoArtist.length() > 0;
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        visible = trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0;
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        visible = trackInfoYear != null
                                && trackInfoYear.length() > 0;
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        visible = trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0;
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        visible = trackInfoDescription != null
                                && trackInfoDescription.length() > 0;
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; trackInfoScrollY comes from saved state or is 0
                                // for fresh info.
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns false for a null URL and for a URL equal to lastFailedUrl, true otherwise.
     */
    private boolean isNewBadUrl(String uri) {
        boolean newBadUrl = uri != null
                && !uri.equals(lastFailedUrl);
        return newBadUrl;
    }

    /**
     * May be called from a metadata task's listener, so the clearing of pending state happens at
     * once and the dialog work is posted to the main thread through uiHandler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata mediaResult) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty result is told apart by identity with StreamMetadata.empty(). When it
                    // is empty, the shoutcast section is blanked and only the item title shows.
                    if (mediaResult != null
                            && mediaResult != StreamMetadata.empty()) {
                        // When the stream reports a song, the title gets two line breaks and the
                        // song, e.g. "A" and "B" give "A\n\nB". The status block has five lines:
                        // online or offline (status non-zero means online), current and unique
                        // listeners, peak, max and bitrate.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = mediaResult.getSongTitle().length() > 0 ?
                                item.title + newline + newline + mediaResult.getSongTitle() :
                                item.title;
                        String shoutcast = getString(mediaResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, mediaResult.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, mediaResult.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, mediaResult.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info never fills artist, album or year, so those are blanked here so
                    // they cannot carry over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The diagnostic label is chosen by isNewBadUrl on the item's URL.
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewBadUrl(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The action view can only be expanded once the menu exists; before that, refreshSpinning
     * records the request and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning, so a spin that was asked for but not yet shown is dropped.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * A skeleton playlist with folder, modes and id is stored as the manager's current playlist
     * before the EXPAND intent starts. The intent names four parallel resource arrays and the JSON
     * file and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194487_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio194487/radio_playlist_151528_130378_194487";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here, but the receiver later applies the saved REPEAT_MODE to whatever
        // playlist comes back.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this activity's class name; the download-and-play path sends it as
        // PLAYLIST_ID.
        expander.id = this.getClass().getName();
        final Playlist tmpPlaylist = expander.build();
        Radio194487_PlaylistManager.setCurrentPlaylist(tmpPlaylist);

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194487_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194487_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194487_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194487_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194487_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * False when there is no service or no playlist, so callers can use audioService right after a
     * true result.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * The last text given to the title line, kept even when the view is missing; it is saved as
     * "StatusText" and compared with no_track by the receivers.
     */
    private String statusText;

    /**
     * titleView is nulled by onStop and playTrack, so it is looked up again on demand.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio194487");
    }

    /**
     * Context items use the group id as the action and the item id as the playlist index, as
     * onItemContextMenu adds them. Item id -1 and unknown groups go to super. A case that breaks
     * out falls through to the final return true, so the event counts as handled even when nothing
     * ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // Groups 1-3 map to ringtone, notification and alarm. Without the write-settings grant
            // the user is sent to that screen first; either way the type and track are remembered
            // in the pending fields.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            // Sharing a row uses its now-playing text; when the item has neither title nor URL the
            // text falls back to listening_to with the accent color's name.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorRes = -1;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorRes = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorRes != -1) {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one this group does
            // nothing.
            case 13:
                if (playlist != null
                        && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Only downloadable, non-live items qualify. Group 11 downloads and then plays through
            // a PendingIntent, and group 12 only downloads; both use the bound cache service when
            // present, otherwise an intent to AudioCacheService.
            case 11:
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null
                            && item2.isDownloadable()
                            && !item2.type.isLiveStream()) {
                        if (groupId == 11) {
                            // Each PendingIntent gets a new request code from
                            // RequestCodes.next(). With flag 0, a reused code and equal intent
                            // would hand back an earlier PendingIntent with its old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio194487_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                            }
                            // The nested load PendingIntent takes its own fresh request code, so
                            // the two PendingIntents cannot be taken for one another.
                            Intent loadIntent = Radio194487_PlaylistManager.createLoadIntent(this, "Radio194487_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // The bound service gets the URL and the play PendingIntent directly;
                            // otherwise the same request goes in a DOWNLOAD intent with AUTOPLAY
                            // true.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio194487");
                            return true;
                        } else {
                            if (cacheService != null) {
                                cacheService.download(item2.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio194487");
                return true;
            // Pause (16) and stop (17) act only on the row that is the current track of the
            // playlist the service is playing; other rows fall through to the final return true.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewinding the service's current track also zeroes its cached progress. For any other
            // row only the cache progress is zeroed, and only when a cache service is bound.
            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean didUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        didUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        didUpdate = true;
                    }
                    if (didUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Cache deletion goes to the bound service when there is one, otherwise through a
            // DELETE intent naming the URL.
            case 19:
                if (playlist == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(item2.url);
                        return true;
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Entries are added only for a valid index, with the position as item id so
     * onContextItemSelected can find the track again. The groups added here are 6 (info), 1
     * (ringtone, also needing telephony), 2, 3 and 4, each behind its enable flag.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        boolean hasTitle = false;
        boolean haveTelephony = ringtoneEnabled && hasTelephony();
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                hasTitle = true;
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            if (!hasTitle) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (haveTelephony) {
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
     * Transport buttons act only with a service; if audioService is null, play, pause and stop do
     * nothing. Prev and next move the service when it plays this playlist, otherwise they move
     * only the local cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so it plays here even if it held
                // another list; the index is the playlist's current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio194487");
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        int viewId = view.getId();
        // Shuffle toggles only from SEQUENTIAL to SHUFFLE; any other mode goes back to SEQUENTIAL.
        if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, and a missing playlist or null
            // mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is playing this playlist; in every other case play shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playIcon = isPlaying;
        if (playIcon
                && !isPlayingThisPlaylist()) {
            playIcon = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * backColor -1 means no swatch color, so the container keeps its color. The accent, -1
     * included, still goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int accentColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * With -1, the text color comes from the toolbar theme; if that theme resolves to 0, textColor
     * keeps its previous value. The result tints play, pause and stop and colors the title and
     * time labels.
     */
    private void applyToolbarColors(int newColor) {
        int theme;
        if (newColor == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                textColor = newColor;
            }
        } else {
            textColor = newColor;
        }
        activeColor = textColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), textColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the time (and seek bar when present) from the service and posts itself again one
     * second later while the service is playing. The chain ends on its own when playback stops,
     * and onStop removes it from both views. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the time label each period while paused. Every caller that stops it also sets the
     * label VISIBLE, because it may stop halfway through a blink.
     */
    private PeriodicRunner blinkTimer = new PeriodicRunner(
            new Runnable() {
                @Override
                public void run() {
                    if (timeView != null) {
                        timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkOn = !timeBlinkOn;
                    }
                }
            }
    );

    /**
     * Sets the playlist's current index, then needs both an adapter item at that index and a
     * service; without either, only the index moves. Clearing titleView makes the next
     * refreshPlaybackUi rewrite the title. Without a binding it binds with the play intent, and
     * onServiceConnected then refreshes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);

            startService(intent);
            titleView = null;

            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The adapter is built on the first call and only given the new playlist afterwards. The
     * scroll position comes back from the activity's own preferences under "listIndex", which
     * savePlaybackState writes.
     */
    private void setupList() {
        PlaylistAdapter playlistAdapter;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194487);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Queued auto-play starts only if the service is stopped, or paused on a different
        // playlist, so it never interrupts this list's playback. For example, autoPlayTrack 2
        // while paused on this list plays nothing, yet the request is still cleared.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                int trackIndex = 0;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(trackIndex);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preference file for REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private getPreferences file that holds scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index. commit writes at once, before the activity
     * can go away.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Order of choice: the saved PLAYLIST_MODE, then the playlist's own mode, then the service's,
     * then SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The new mode goes to the service, the playlist and REPEAT_MODE in preferences. A null or
     * empty feedback text, as the options menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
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
        if (feedbackText != null
                && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    private void showToast(String mode) {
        if (mode == null
                || mode.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(mode);
            toast.show();
        }
    }

    /**
     * The mode is written to both this playlist and the service's playlist, which may be the same
     * object, and saved as PLAYLIST_MODE so getShuffleMode finds it first next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedbackText != null
                && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The type (1-3) is also the permission request code, so onRequestPermissionsResult can match
     * it and use pendingTrackIndex. With storage permission already granted, the sound is set at
     * once and the pending fields cleared. Otherwise a rationale dialog or a direct request
     * follows, and declining or cancelling resets both fields.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194487.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state. The order of checks is storage, valid index, live
     * stream, then telephony for the ringtone type; each failure shows a toast and stops before
     * SetRingtoneService starts.
     */
    private void setTrackAsRingtone(final int trackIndex, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem;

            audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted, and those are the only values
     * the callers pass; anything else throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Builds, for example, "Song (Artist, Album, 1999)". With only a year it gives "Song (1999)".
     * When showUri() holds, " " and the URI are appended. Without a title the URI alone is used.
     * A non-empty result is wrapped in listening_to; an empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null
                    && audioTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasYear = year != null
                        && year.length() > 0;
                // Commas go only between parts that are present, so a title with album and year
                // but no artist gives "Song (Album, 1999)".
                if (hasArtist
                        || hasAlbum
                        || hasYear) {
                    audioTitle = audioTitle + " (";
                    if (hasArtist) {
                        audioTitle = audioTitle + artist;
                        if (hasAlbum) {
                            audioTitle = audioTitle + ", " + album;
                        }
                        if (hasYear) {
                            audioTitle = audioTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        audioTitle = audioTitle + album;
                        if (hasYear) {
                            audioTitle = audioTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        audioTitle = audioTitle + year;
                    }
                    audioTitle = audioTitle + ")";
                }
                if (audioItem.showsUrl()) {
                    if (audioTitle.length() > 0) {
                        audioTitle = audioTitle + " ";
                    }
                    audioTitle = audioTitle + audioItem.url;
                }
                nowPlayingText = audioTitle;
            } else {
                audioTitle = audioItem.url;
                if (audioTitle != null
                        && audioTitle.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Text for the info dialog (id 2), filled by showTrackInfo or TrackMetadataListener and saved
     * in the instance state, so a recreated dialog can be refilled by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results arrive.
     */
    Cancelable pendingTask;
    int trackInfoScrollY;
    /**
     * Declared volatile, so a write from any thread is seen by the next isNewBadUrl read; it is
     * restored from "LastBad7Html".
     */
    volatile String lastFailedUrl;
    boolean showingTrackInfo;

    /**
     * Steps: inflate the controls into their stub, wire buttons and the list, restore dialog and
     * permission state, read the auto-play extra, then get a playlist. That means starting a
     * manager LOAD, building directly from resources, or waiting for a load already running,
     * before colors and ads are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194487_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            vs.setInflatedId(-1);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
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

        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoreTrackInfo = pendingItem != null;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With no manager load in progress, an expandable list is loaded from the saved JSON with
        // a one-day limit (24*60*60*1000 = 86,400,000 ms), or 0 while a track-info dialog is shown
        // or being fetched. A plain list is built from the four arrays and shown at once.
        if (!Radio194487_PlaylistManager.isLoading(this)) {
            // The assignment inside the condition both stores playlistExpandable and tests it.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio194487_track_types, R.array.Radio194487_track_files)) {
                refreshNeeded = true;

                boolean maxAgeAny = showingTrackInfo
                        || restoreTrackInfo;
                loadPlaylist(maxAgeAny ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio194487/radio_playlist_151528_130378_194487";

                Playlist.PlaylistExpander expanderWithResources;
                expanderWithResources = playlistExpander.withResources(this, R.array.Radio194487_track_files, R.array.Radio194487_track_titles, R.array.Radio194487_track_descriptions, R.array.Radio194487_track_types);
                playlistExpander = expanderWithResources;
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlistExpander.shuffleMode = shuffleMode;
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                playlist = playlistExpander.build();

                setupList();
            }
        } else {
            // A load is already running, so its result arrives through PlaylistManagerReceiver.
            // Only a fresh start works out the flags, because saved state already restored them;
            // an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194487_track_types, R.array.Radio194487_track_files);
            }
            if (Radio194487_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's text color until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }


    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.LOAD", null, this, Radio194487_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194487_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binding uses a START intent with BIND_AUTO_CREATE, so the service is created if needed, and
     * the flags prevent a second bind. Receivers go on the local broadcast manager, so only
     * broadcasts from this process reach them, and each is registered once until onStop removes
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Acts only while the service plays this playlist. The title is rewritten only when titleView
     * was cleared (after onStop or playTrack), so a title set by broadcasts is not overwritten on
     * each call. Removing before posting keeps a single progress chain on timeView.
     */
    private void refreshPlaybackUi() {
        if (audioService != null
                && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back to the screen refreshes an expandable playlist by the manager's status: EXPANDED
     * expands again, SAVED reloads with the one-day limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio194487_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist travels through
     * setCurrentPlaylist, which must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194487.PlaylistManager.action.SAVE", null, this, Radio194487_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194487_playlist.json");
        Radio194487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist only when the manager is idle. It then cancels the cache task,
     * unbinds, removes receivers and timers, leaves the time label visible and drops cached views
     * so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Radio194487_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The metadata task is cancelled so its listener does not reach a destroyed activity;
     * audioService is cleared before super runs.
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
     * Keys match the reads in onCreate. The dialog's scroll offset is read only while it is
     * showing; otherwise the last trackInfoScrollY is not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * The refresh item is kept only when refreshNeeded holds and is remembered in refreshItem; a
     * spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!refreshNeeded) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle items set the mode without a toast and report unused, so super also sees them.
     * Repeat items need a playlist. Anything unused returns super's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio194487");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                used = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                used = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    used = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // With a service track, the service's now-playing text is wrapped in listening_to
            // unless it is empty or no_track, and the URL is added when the item shows it.
            // Otherwise the playlist's current item is described, and an empty result falls back
            // to the accent color's name.
            case R.id.share:
                String shareText = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null
                            && item2.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                used = false;
        }
        if (!used) {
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

    /**
     * 50 is the request code used when opening the write-settings screen. If the grant now holds
     * and a request is pending, it moves on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On API 23 and up the positive button opens the system write-settings screen for this
     * package, and the answer comes back to onActivityResult with code 50. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent1.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent1, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }

        );
    }

    /**
     * Codes 1-3 are the ringtone types used as request codes, and a grant sets the remembered
     * track with the matching RingtoneManager type. The pending fields are cleared afterwards for
     * every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back-press
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String rationale, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheUpdateTask loadTask;

    /**
     * Selects the shared "audio_cache.dat" first and then merges this screen's own cache file into
     * it, so the order of the two calls matters.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio194487_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            streamInfoTask = null;
        }
    };

    private CacheListeners streamInfoTask;

    /**
     * False without a cache service or with a null or empty path; otherwise it checks the file at
     * the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * The activity field must be set before execute, since doInBackground uses it without a check.
     * It checks each playlist item's cache entry against the files on disk, queues waiting
     * downloads, and marks the service's current track as streaming, playing or paused. It returns
     * whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Radio194487 activity;

        @Override
        protected final Boolean doInBackground(Void... input) {
            boolean refresh = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                boolean wifiConnected = NetworkState.isCacheAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With a different playlist in the service, AudioItem.empty() stands in as the
                    // current item, so isCurrent can only match that empty item.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry stays flagged only if isCacheAvailable() holds
                                // and its file exists. A DOWNLOADED entry without the flag gets it
                                // under the same test, or falls back to NONE.
                                if (cacheItem.cached) {
                                    boolean valid = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (valid) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only when isDownloadAllowed()
                                // holds, and only for downloadable, non-live items. Rows still
                                // marked PLAYING or STREAMING that are not the service's current
                                // track become STOPPED.
                                if (networkAvailable
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    boolean isStopped = !isSamePlaylist
                                            || !isCurrent;
                                    if (isStopped) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            if (isSamePlaylist
                                    && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cache validity pass runs; download queuing and
                    // play states are left alone.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean valid = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (valid) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        /**
         * A cancelled task, for example one stopped by onStop, does not touch the list.
         */
        @Override
        protected final void onPostExecute(Boolean refresh) {
            if (!isCancelled()
                    && refresh
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called by TrackMetadataListener once results arrive; it only drops the task reference and
     * cancels nothing.
     */
    void cancelTrackInfoRequest() {
        pendingTask = null;
    }

    /**
     * Resets the saved scroll offset so fresh info opens at the top.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears pendingItem so a recreated activity does not restart a lookup that already finished.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

/**
 * Receives results from MetadataLoader or RemoteInfoTask for one item. It replaces the progress
 * dialog with the info sheet, filled from the item and the returned metadata. Null metadata blanks
 * artist, album and year, and the stream-status text is always blank for these items.
 */
final class TrackMetadataListener implements MetadataListener {
	final Radio194487 radio;
	final AudioItem item;

	TrackMetadataListener(Radio194487 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		radio.removeDialog(3); // track info progress dialog
		
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}							
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		
		radio.showingTrackInfo = true;
		
		radio.prepareTrackInfoDialog();
		radio.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

/**
 * Posted through uiHandler when no item was available; it removes the progress dialog and shows
 * unable_to_get_track_info.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio194487 radio;

	UnableToGetTrackInfoRunnable(Radio194487 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // track info progress dialog
		
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
}
