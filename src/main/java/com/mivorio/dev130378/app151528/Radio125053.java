/*
 * Drives a radio playlist screen: it lists tracks, sends transport commands to AudioService as
 * intents and mirrors its broadcasts on the buttons, title, seek bar and a time that blinks while
 * paused. An expandable playlist comes from Radio125053_PlaylistManager, which loads, expands or
 * saves a JSON file and answers with local broadcasts that swap in the new list and resync the
 * service; other playlists are built at once from resource arrays. Binding and receivers live
 * between onStart and onStop. Track info runs through progress dialog 3 into info dialog 2, and
 * ringtone actions pass two permission steps first.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio125053 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean defaultEnabled;
    /**
     * Shared theme helper, created once in the static initializer; isParentReachable asks it
     * whether this activity uses the "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker;
    /**
     * -1 means unset: the constructor stores -1 and onCreate replaces it with
     * ColorNames.getDefault. The share fallbacks turn this colour into a name with
     * ColorNames.getName.
     */
    int themeColor;
    /**
     * Set by onToolbarSwatchReady and painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is saved under "StatusText" and restored in onCreate,
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string.
     */
    private String statusText;

    /**
     * This is the timer that controls the blinking of the time indicator
     */
    private PeriodicRunner blinkTimer;

    /**
     * The list of tracks in the selected playlist
     */
    protected RecyclerView recyclerView;
    /**
     * Linear manager set in onCreate. savePlaylistState reads its first fully visible row, and
     * refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. It stays null until the
     * bind completes, which is why most control paths test it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Where it is null, the cache menu actions start AudioCacheService
     * with intents instead.
     */
    private AudioCacheService cacheService;

    /**
     * Obtained in onCreate. onStart registers the receivers on it and onStop unregisters them, so
     * broadcasts only arrive while the activity is started.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist the adapter shows. When the service holds the same playlist, this field may be
     * replaced by the service's own instance, so later changes to index or modes reach the service
     * too.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion. It decides
     * whether the playlist comes from the playlist manager and whether onStop saves it, and it
     * survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection plays track 0 if the player
     * allows it. onCreate sets it false, and both consumers reset it after use.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu. It is set only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * Records that refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    // Current-play user interface controls
    private SeekBar seekBar;
    /**
     * setTitleText looks this up when null. refreshPlaybackUi only rewrites the title while it is
     * null, which is why playTrack and onStop clear it.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The ringtone request code (1 to 3) and track index waiting for a permission answer; -1 in
     * either means none. Both are saved across recreation and cleared once the flow ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Serve both as permission request codes and as pendingRingtoneType values. They map to the
     * setRingtoneForTrack types 1, 2 and 4.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFY_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * This flag is set to true if the track info dialog is already showing
     */
    boolean showingTrackInfo;
    /**
     * Content values for the track info dialog
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Track whose info dialog 3 is fetching. It is saved as a parcelable so a recreated activity
     * can resume the fetch, and it is cleared when results or an error arrive.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Cancelling dialog 3 or destroying the activity cancels it.
     */
    Cancelable trackInfoTask;
    /**
     * URL that isNewTrackHtml rejects, so no live-stream info is fetched for it. It is kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * Colour that applyTheme gives the control icons and texts. It keeps the constructor's value
     * until a theme or swatch colour replaces it.
     */
    private int textColor;
    private int tintColor;

    /**
     * serviceBound is true only while connected. bindRequested is true from bindService until
     * onStop, so onStart never binds twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Flags that gate the context menu entries. The constructor enables only sharing.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * Blink phase, toggled on each blinkTimer tick. With false, the next tick hides the time.
     */
    private boolean titleBlinkState;

    /**
     * Created in the constructor on the thread that builds the activity. Track-info results and
     * the removal of dialog 3 are posted through it.
     */
    private final Handler handler;

    /**
     * Runs the storage-permission step of a ringtone action once write-settings access is known.
     * The pair is stored first, because a later answer in onRequestPermissionsResult reads
     * pendingTrackIndex. Without the permission, a rationale dialog appears if the platform asks
     * for one; otherwise the request goes out directly, with the type as request code. With the
     * permission, the track is set at once. Example: NOTIFY_REQUEST (2) with permission granted
     * calls setRingtoneForTrack(index, 2) and clears the pair.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only which == -1 asks for the permission. -2, any other value and a
                        // cancel drop the pending pair, so nothing is left waiting.
                        switch (which) {
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The field is used as the request code because this listener runs
                                // later, after the pair was stored.
                                ActivityCompat.requestPermissions(Radio125053.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            // Request codes map to the types ringtoneTypeLabel knows: 1 to 1, 2 to 2 and 3 to 4.
            // Any other code sets nothing.
            switch (ringtoneType) {
                case RINGTONE_REQUEST: {
                    setRingtoneForTrack(trackIndex, 1);
                    break;
                }
                case NOTIFY_REQUEST: {
                    setRingtoneForTrack(trackIndex, 2);
                    break;
                }
                case ALARM_REQUEST: {
                    setRingtoneForTrack(trackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared here because no permission answer will arrive on this path.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, unless it is older than maxAge.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intentLoad = new Intent("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.action.LOAD",
                null, this, Radio125053_PlaylistManager.class);
        // savePlaylist, startPlaylistExpand and the autoplay load intent use the same file name,
        // so all of them work on one saved playlist.
        intentLoad.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio125053_playlist.json");
        // maxAge is in milliseconds. onCreate passes 0 while track info is showing or pending and
        // 86400000 otherwise; onRestart passes 86400000.
        intentLoad.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intentLoad);
    }

    /**
     * Built in the constructor. It reposts itself every 1000 ms while the service plays, and
     * onStop and refreshPlaybackUi remove its pending runs.
     */
    private Runnable progressUpdater;

    /**
     * Builds the share and now-playing line. An untitled item falls back to its bare URL, and
     * shouldShowUrl is not consulted then. With a title, the non-empty album, artist and year
     * follow in parentheses, separated by commas, and the URL is appended after a space when
     * shouldShowUrl allows. Example: title "Song", album "Live", year "1999" gives "Song (Live,
     * 1999)" before it is formatted into listening_to. A null item, or one with neither title nor
     * URL, gives an empty string, which is returned unformatted.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            } else {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            }
        }
        // Only non-empty text is formatted, so callers can test length() == 0 to choose their own
        // fallback.
        return nowPlaying.length() > 0 ? Radio125053.this.getString(R.string.listening_to, new Object[]{nowPlaying}) : "";
    }

    /**
     * Last step of the track-info flow. It clears the task and pending item, so neither a cancel
     * of dialog 3 nor onSaveInstanceState acts on a finished fetch. On the handler's thread it
     * then swaps progress dialog 3 for info dialog 2. Metadata other than null or
     * StreamMetadata.empty() adds the song title two line separators below the track title, plus a
     * status block. Artist, album and year are always blanked, so dialog 2 hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio125053.this.removeDialog(3);
                    String shouldcastText = "";
                    if (info == null || info == StreamMetadata.empty()) {
                        Radio125053.this.trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        Radio125053.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A non-zero status counts as online. The block lists state, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String statusText = info.status != 0 ? Radio125053.this.getString(R.string.metadata_status_online) : Radio125053.this.getString(R.string.metadata_status_offline);
                        String currentListenerText = Radio125053.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners});
                        String peakListenerText = Radio125053.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners});
                        String maxListenerText = Radio125053.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners});
                        shouldcastText = statusText + newLine + currentListenerText + newLine + peakListenerText + newLine + maxListenerText + newLine + Radio125053.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    Radio125053.this.trackInfoShoutcast = shouldcastText;
                    Radio125053.this.trackInfoArtist = "";
                    Radio125053.this.trackInfoAlbum = "";
                    Radio125053.this.trackInfoYear = "";
                    Radio125053.this.trackInfoDescription = item.description;
                    Radio125053.this.trackInfoScrollY = 0;
                    Radio125053.this.showingTrackInfo = true;
                    Radio125053.this.showDialog(2);
                    // The diagnostic label records whether the item's URL differs from
                    // lastBadHtml.
                    Analytics.trackDiagnostic("Radio",
                            "Show Track Info", Radio125053.this.isNewTrackHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat settings. It is separate from the
     * activity-private preferences that savePlaylistState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    /**
     * Resolves the shuffle mode in priority order: a stored PLAYLIST_MODE name, then the local
     * playlist, then the service, then SEQUENTIAL. Because the stored value wins, a mode saved by
     * setPlaybackMode overrides whatever a newly loaded playlist carries. A stored name that is
     * not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentPlaybackMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Unlike shuffle, the playlist's own repeat mode wins here. The stored REPEAT_MODE name is
     * used only when there is no playlist, and defaults to OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Saves the list position to the activity-private preferences with a synchronous commit, plus
     * the player state and current index when there is a playlist. Called from onPause and before
     * a refresh; refreshPlaylistView reads listIndex back. Nothing is saved before onCreate has
     * created the layout manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, for example with an empty list, so
            // position 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. Any other index plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio125053");
        }
    }

    /**
     * Builds the per-track menu. Each entry uses the track index as item id and the action as
     * group id, which onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Nothing is added for an index the playlist rejects. The ringtone entry also
     * needs telephony, matching the check that setRingtoneForTrack repeats.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125053_activity_title);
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
     * Asks the shared static helper whether this activity has the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen that requestWriteSettingsPermission
     * opens. If the permission is now held and a pair is still pending, the flow continues with
     * the storage-permission step; if not, the pair is cleared. Every result also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                    requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls by view id. Play hands the local playlist to the
     * service and starts at its current index, or 0 with no playlist. Pause and stop only send
     * service actions. Previous and next go to the service only when it holds this playlist;
     * otherwise they move the local cursor and redraw the list without playing. Shuffle flips
     * SEQUENTIAL and SHUFFLE, and repeat cycles through three modes, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is set before the intent is built, so the TRACK_INDEX extra
                    // below refers to this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio125053");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist has already checked audioService for null, so this
                    // dereference is covered.
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: from ONE_TRACK a tap moves to ALL_TRACKS and shows repeating_all_songs;
                // from ALL_TRACKS it returns to OFF.
                switch (currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * Dispatches on the item's group id, with the item id carrying the track index; id -1 goes
     * straight to the superclass. Groups 1 to 3 need write-settings access first: without it, the
     * write-settings dialog runs, and its result resumes the flow in onActivityResult. Every
     * handled group returns true even when a guard skips the work, so the event never falls
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows progress dialog 3. onPrepareDialog(3) starts the actual
            // fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        // The value passed is the request code 1 to 3, not the final ringtone
                        // type.
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An item with neither title nor URL falls back to the name of the
                            // theme colour.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, new Object[]{ColorNames.getName(this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
                return true;
            // Downloads a non-live, downloadable track into the cache and asks for playback when
            // done. The play intent names the track index, playlist id, playlist manager prefix
            // and title, and carries a PendingIntent that reloads the saved playlist file. Each
            // PendingIntent gets its own RequestCodes.next() code, so the two stay distinct.
            case 11:
                if (this.playlist != null) {
                    AudioItem autoPlayItem = this.playlist.getItem(itemId);
                    if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
                        Intent autoPlayIntent;
                        int requestCode = RequestCodes.next();
                        Playlist p = this.playlist;
                        String track = autoPlayItem.title;
                        Intent intent2 = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent2.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", p.id);
                        }
                        intent2.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio125053_PlaylistManager.getActionPrefix());
                        if (track != null && !track.isEmpty()) {
                            intent2.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", track);
                        }
                        autoPlayIntent = intent2;
                        Intent loadPlaylistIntent = Radio125053_PlaylistManager.createLoadIntent(this, "Radio125053_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY set to true.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(autoPlayItem.url, false, true, autoPlayPendingIntent);
                        } else {
                            autoPlayIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", autoPlayItem.url);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(autoPlayIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio125053");
                    }
                }
                return true;
            // Caches a non-live, downloadable track without playing it, either directly or through
            // a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (this.playlist != null) {
                    AudioItem cacheableItem = this.playlist.getItem(itemId);
                    if (cacheableItem != null && cacheableItem.isDownloadable() && !cacheableItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(cacheableItem.url);
                        } else {
                            Intent cacheOnlyIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheOnlyIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", cacheableItem.url);
                            cacheOnlyIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(cacheOnlyIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; with none, nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem urlItem = this.playlist.getItem(itemId);
                    if (urlItem != null) {
                        this.cacheService.cancelDownload(urlItem.url);
                    }
                }
                return true;
            // Both groups simply play the chosen track from the list.
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio125053");
                return true;
            // Pause here, and stop in group 17, act only when the service holds this playlist and
            // the chosen track is its current one, so they never touch playback of another list.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Rewinds a track. For the current track of this playlist, the service position is
            // reset and the cached progress is set to 0. For any other track, only the cached
            // progress is set to 0, and only if the cache service is bound. The list is redrawn
            // only when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the track's cached file, either directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(deleteItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, sets up the list, restores saved state and then picks the playlist
     * source. An expandable playlist is left to the playlist manager: a load or expansion is
     * either already running or started here. Any other playlist is built at once from the
     * resource arrays and shown. The autoplay track is read from the launch intent only on a fresh
     * start, so recreation does not replay it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a pending track-info fetch is restored. It then counts like a showing
        // info dialog when the load age is chosen.
        boolean showingPermissionRequest = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio125053_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet known, and gets this activity as its click
        // listener; onClick tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the unset marker stored by the constructor.
        if (this.themeColor == -1) {
            this.themeColor = ColorNames.getDefault(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingPermissionRequest = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title appears at once, before the service reports anything.
                setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Let a permission flow that recreation interrupted resume; onActivityResult and
            // onRequestPermissionsResult read them.
            this.pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // While the manager is busy, only the expandability flags are set, and only on a fresh
        // start. The refresh progress appears if an expansion is running. The running job's
        // broadcast later delivers the playlist.
        if (Radio125053_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio125053_track_types, R.array.Radio125053_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio125053_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio125053_track_types, R.array.Radio125053_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // reload the playlist when it is older than a day, unless track info is showing or pending
                long updateTime = this.showingTrackInfo || showingPermissionRequest ? 0 : 86400000;
                startPlaylistLoad(updateTime);
            } else {
                // Not expandable: the playlist is built synchronously from four resource arrays,
                // with the stored shuffle mode, repeat OFF and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125053/radio_playlist_151528_130378_125053";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio125053_track_files,
                        R.array.Radio125053_track_titles,
                        R.array.Radio125053_track_descriptions,
                        R.array.Radio125053_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = currentPlaybackMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                this.playlist = withResources.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyTheme read the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info alert built around trackInfoView; both OK and cancel clear
     * showingTrackInfo, so saved state no longer marks it as open. Dialog 3 is an indeterminate
     * progress dialog. When a fetch is running, cancelling it cancels the fetch and removes the
     * dialog, so the next showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio125053.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio125053.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio125053.this.trackInfoTask != null) {
                            Radio125053.this.trackInfoTask.cancel(true);
                            Radio125053.this.trackInfoTask = null;
                            Radio125053.this.pendingItem = null;
                            Radio125053.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu and prunes it. Share stays as an action with a share icon only while
     * showShareAction is set; refresh stays only while refreshNeeded is set. refreshItem is kept
     * so updateRefreshAction and stopProgressAction can expand and collapse its action view later.
     * A progress request that arrived before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater gmi = getMenuInflater();
        gmi.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(gmi, menu, true);
    }

    /**
     * Reloads the ad into the same container onCreate used, after the superclass has handled the
     * event.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference. The
     * binding itself is released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true and is cleared for items left to the superclass. The repeat items need a
     * playlist; without one they pass on. Refresh saves the list position, starts a re-expansion
     * and shows progress. The shuffle items set the mode but keep handled false, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio125053");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;
            case R.id.share:
                // The share text comes from the service when it has a track, otherwise from the
                // local current item, and finally falls back to the theme colour's name. Example:
                // the service reports "Song" and its item shows URLs, so the text is
                // listening_to("Song"), a space and the URL.
                String nowPlaying = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title2 = this.audioService.getNowPlayingText();
                    // The service's no_track placeholder is never shared as a title.
                    if (!(title2 == null || title2.length() <= 0 || title2.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{title2});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item2.url;
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{ColorNames.getName(this, this.themeColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The list position and player state are saved on every pause, so a recreated list can scroll
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.configRetained = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, each section (artist, album,
     * year, stream status, description) shows its heading, divider and text only when its value is
     * non-empty; an empty title falls back to track_has_no_title. For dialog 3, it starts the
     * fetch that suits the pending item and keeps it in trackInfoTask so that a cancel can stop
     * it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A recreated dialog is filled only while showingTrackInfo says it is open.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View header;
                View line;
                TextView tv;
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                header = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current pass, once the new
                        // description text is in place.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio125053.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem currentItem = this.pendingItem;
            if (currentItem != null) {
                this.pendingItem = currentItem;
                // A live stream gets its status from its URL, unless that URL is the one recorded
                // in lastBadHtml; then the info dialog opens with empty metadata.
                if (currentItem.type.isLiveStream()) {
                    if (isNewTrackHtml(currentItem.url)) {
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio125053_StreamInfoListener(this, currentItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.url});
                        return;
                    }
                    showTrackInfo(currentItem, StreamMetadata.empty());
                    return;
                }
                // Non-live tracks have their tags read; the listener shows them in dialog 2.
                MetadataListener metadataListener = new Radio125053_MetadataTrackInfoListener(this, currentItem);
                if (currentItem.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(metadataListener);
                    this.trackInfoTask = loader;
                    try {
                        String trackUri = currentItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "a" and url
                        // "b.mp3" open "a/b.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio125053_AssetErrorTrackInfoRunnable(this, currentItem));
                        }
                        return;
                    }
                }
                // Any other non-live track has its tags fetched from its URL.
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{currentItem.url});
                return;
            }
            // With no pending item, the empty progress dialog is removed through the handler and a
            // diagnostic is logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio125053.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request sent with request codes 1 to 3. A grant (first result 0,
     * PERMISSION_GRANTED) sets the pending track with type 1, 2 or 4; an empty result array counts
     * as no grant. The pending pair is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingTrackIndex, 1);
                }
                break;
            case NOTIFY_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingTrackIndex, 2);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED starts a new expansion, SAVED starts a load that accepts a
     * file up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio125053_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; the next onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only while a fetch is
     * running. The dialog's scroll offset is captured only while it is showing; otherwise no
     * offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressPending);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
        state.putInt("PendingRingtoneType", this.pendingRingtoneType);
        state.putInt("PendingTrackIndex", this.pendingTrackIndex);
    }

    /**
     * Reads the player type, binds to AudioService once per start, and registers the three
     * receivers unless they already are. The bind intent carries the START action and player type
     * 3, the same player type this activity sets on every service call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent prepareIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            prepareIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(prepareIntent, this.audioConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter rr = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            rr.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            rr.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, rr);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter pr = new IntentFilter("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pr.addAction("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pr.addAction("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pr.addAction("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pr.addAction("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.ERROR");
            pr.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, pr);
            }
        }
        // Does nothing while audioService is still null; onServiceConnected calls it again once
        // the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, releases the binding and the three receivers, and stops blinking and
     * progress updates. bindRequested is checked too, because a bind that has not connected yet
     * must still be undone.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio125053_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blinker and the progress updater stop here; the next bind starts them again.
        blinkStop();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Cleared so the views are looked up again after a restart, letting refreshPlaybackUi
        // rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        stopProgressAction();
    }

    /**
     * A background of -1 keeps the current control colour. The text colour goes to applyTheme,
     * where -1 likewise means reading it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the field defaults and builds the two service connections, the blink timer and the
     * progress updater as inner objects of this instance. -1 in themeColor, lastRotation and
     * autoPlayTrack means no value yet.
     */
    public Radio125053() {
        this.themeColor = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareAction = true;
        this.titleBlinkState = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            // Takes the service from the binder, refreshes the UI and resumes blinking if this
            // playlist is paused. It then reconciles playlists: a service with an empty or null
            // playlist gets the local one; one that holds the same playlist (isSameAs) replaces
            // the local instance and the adapter's; any other is left as it is. Finally it plays
            // the pending autoplay track, or track 0 for a pending refresh. refreshPlaylistView
            // consumes the same fields, so whichever runs first plays and resets them.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio125053.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio125053.this.serviceBound = true;
                Radio125053.this.refreshPlaybackUi();
                if (Radio125053.this.audioService != null && Radio125053.this.isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = Radio125053.this.audioService.getState();
                    if (state == AudioService.PlaybackState.Paused && Radio125053.this.blinkTimer != null) {
                        Radio125053.this.blinkTimer.start();
                    }
                }
                if (Radio125053.this.playlist != null && Radio125053.this.audioService != null) {
                    Playlist servicePlaylist = Radio125053.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio125053.this.audioService.setPlaylist(Radio125053.this.playlist);
                        Radio125053.this.audioService.playerType = 3;
                        Radio125053.this.audioService.setAutoPlay(false);
                    } else {
                        if (Radio125053.this.playlist.isSameAs(servicePlaylist)) {
                            Radio125053.this.playlist = servicePlaylist;
                            Radio125053.this.audioService.playerType = 3;
                            Radio125053.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio125053.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (Radio125053.this.autoPlayTrack >= 0) {
                        Radio125053.this.playTrack(Radio125053.this.autoPlayTrack);
                        Radio125053.this.autoPlayTrack = -1;
                        Radio125053.this.refreshPending = false;
                    } else if (Radio125053.this.refreshPending) {
                        Radio125053.this.playTrack(0);
                        Radio125053.this.refreshPending = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its last reference.
            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                Radio125053.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Once the cache service is bound, it selects the shared audio_cache.dat and merges
            // this screen's Radio125053_cache.dat into it.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio125053.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio125053.this.cacheBound = true;
                Radio125053.this.cacheService.selectCache("audio_cache.dat");
                Radio125053.this.cacheService.loadAndMerge("Radio125053_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                Radio125053.this.cacheBound = false;
                Radio125053.this.pendingLoader = null;
            }
        };
        // Each tick flips the time's visibility, so one hidden tick followed by one visible tick
        // makes a single blink.
        this.blinkTimer = new PeriodicRunner(new Runnable() {
            @Override
            public void run() {
                if (Radio125053.this.currentTimeView != null) {
                    // INVISIBLE keeps the time's space, so the
                    // layout does not shift while blinking.
                    Radio125053.this.currentTimeView.setVisibility(Radio125053.this.titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                    Radio125053.this.titleBlinkState = !Radio125053.this.titleBlinkState;
                }
            }
        });
        // Shows the service position on the seek bar and in the time text, "0:00" when the service
        // reports -1. It reposts itself after 1000 ms only while the service plays, so the chain
        // ends by itself on pause or stop. Without a seek bar, it schedules on the time view
        // instead.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Radio125053.this.audioService != null) {
                    if (Radio125053.this.seekBar != null) {
                        int duration = Radio125053.this.audioService.getPosition();
                        if (duration != -1) {
                            Radio125053.this.seekBar.setProgress(duration);
                            Radio125053.this.setTimeText(Radio125053.formatTimeOf(duration));
                        } else {
                            Radio125053.this.seekBar.setProgress(duration);
                            Radio125053.this.setTimeText("0:00");
                        }
                        if (Radio125053.this.audioService.isPlaying()) {
                            Radio125053.this.seekBar.postDelayed(Radio125053.this.progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    int duration = Radio125053.this.audioService.getPosition();
                    if (duration != -1) {
                        Radio125053.this.setTimeText(Radio125053.formatTimeOf(duration));
                    } else {
                        Radio125053.this.setTimeText("0:00");
                    }
                    if (Radio125053.this.audioService.isPlaying()) {
                        Radio125053.this.currentTimeView.postDelayed(Radio125053.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    private static String formatTimeOf(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Counts as telephony unless a TelephonyManager exists and reports phone type 0; a missing
     * manager is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; a back
     * press goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Chooses the control colour. -1 reads the text colour of the toolbar theme and keeps the
     * current textColor when no theme is set; any other value is used as given. The play, pause
     * and stop icons get it through an SRC_IN colour filter, which recolours their shapes; the
     * title and time texts get it directly.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        int tintResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintResId != 0) {
            this.tintColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, tintResId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.textColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the local cursor to index. When the adapter has an item there and the service is
     * known, it hands over the playlist and starts playback at that index. titleView is cleared so
     * that refreshPlaybackUi rewrites the title from the service. If the binding was lost, the
     * play intent is also used to bind again, and the UI refresh then waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem) a.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is playing, play
     * otherwise, including while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean isNowPlaying) {
        boolean isPlaying = isNowPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist is the one shown, whether or not it is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Used on Stopped to zero the seek bar and the time text.
     */
    private void resetSeekAndTime() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service holds this playlist. With a track, it sets the title only
     * while titleView is unset, shows the position and restarts the progress chain. Callbacks are
     * removed first, so repeated calls keep a single chain running. The buttons then follow the
     * service's playing state.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? formatTimeOf(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Before API 23, changing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair and asks the user first. OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult continues from there. Any other
     * choice, or a cancel, clears the pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. With no menu item yet,
     * it sets progressPending so that onCreateOptionsMenu does it later; z holds that pending
     * value.
     */
    private void updateRefreshAction() {
        boolean z = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            z = false;
        }
        this.progressPending = z;
    }

    /**
     * Collapses the progress view if the item exists, and always drops any pending progress
     * request.
     */
    private void stopProgressAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, since the intent itself only names the file.
     */
    private void savePlaylist() {
        Intent intentSave = new Intent("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.action.SAVE",
                null, this, Radio125053_PlaylistManager.class);
        intentSave.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio125053_playlist.json");
        Radio125053_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intentSave);
    }

    /**
     * Moves the service onto servicePlaylist, the newly loaded local list, while keeping the track
     * it is on. If the service's list equals it, only the player state is copied. If the service
     * holds some other playlist, nothing happens. For the same playlist in an older instance, the
     * old current index is reused, or found again by item and then by URL when it no longer
     * matches the playing item. Example: old index 4, but the playing item sits at 2 in the new
     * list, gives 2.
     */
    private void syncPlaylistFrom(Playlist servicePlaylist) {
        if (this.audioService != null && servicePlaylist != null) {
            Playlist remote = this.audioService.getPlaylist();
            if (remote != null) {
                if (!remote.equals(this.playlist)) {
                    if (!remote.isSameAs(servicePlaylist)) {
                        return;
                    }
                    int remoteCurrent = remote.getCurrentIndex();
                    if (remoteCurrent == -1 || !AudioItem.areSame(remote.getItem(remoteCurrent), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            remoteCurrent = servicePlaylist.indexOf(currentItem);
                            if (remoteCurrent == -1) {
                                remoteCurrent = servicePlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            remoteCurrent = -1;
                        }
                    }
                    if (servicePlaylist.isValidIndex(remoteCurrent)) {
                        servicePlaylist.setCurrentIndex(remoteCurrent);
                    }
                }
                // The service's state is copied so the new list reports the same playback state as
                // the player.
                servicePlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives this one.
            this.audioService.setPlaylist(servicePlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track to play once both playlist and service are ready; -1 means none. It is filled from the
     * AutoPlayTrack launch extra on a fresh start and reset by whichever consumer plays it.
     */
    private int autoPlayTrack;

    /**
     * audioConnection is bound in onStart and playTrack and released in onStop.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListeners.Listener pendingLoader;
    private boolean cacheBound;

    /**
     * Reuses one Toast and replaces its text, so quick repeated taps update a single toast; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object. Its name is stored under PLAYLIST_MODE, where currentPlaybackMode looks
     * first.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode, the local playlist field is set and REPEAT_MODE
     * is stored. A null toast text, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Looks up the time view on first use; the blink timer and progress updater rely on the same
     * field.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * False for a null URL and for the one in lastBadHtml; while lastBadHtml is null, every
     * non-null URL passes.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Last step of the ringtone flow, after both permissions. It needs mounted external storage
     * and a valid index, refuses live streams, and refuses type 1 on a device without telephony.
     * Otherwise it hands the item, the playlist folder and the type to SetRingtoneService. Each
     * failure shows a toast, some naming the kind of sound.
     */
    private void setRingtoneForTrack(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid, matching the types setRingtoneForTrack receives; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * "Radio" lowercased plus the suffix gives "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager. A template
     * playlist with folder, modes and id goes through setCurrentPlaylist first, and the array
     * resource ids ride in the intent; SAVE_AFTER_EXPANDING asks for the result to be stored in
     * the usual file. Progress shows until an EXPANDED broadcast or an ERROR_EXPANDING status
     * stops it.
     */
    private void startPlaylistExpand() {
        Intent intentExpand = new Intent("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio125053_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125053/radio_playlist_151528_130378_125053";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio125053_PlaylistManager.setCurrentPlaylist(expander.build());
        intentExpand.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125053_track_files);
        intentExpand.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125053_track_titles);
        intentExpand.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125053_track_descriptions);
        intentExpand.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125053_track_types);
        intentExpand.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio125053_playlist.json");
        intentExpand.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intentExpand);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use; otherwise it points the adapter at the current playlist.
     * It then scrolls to the saved listIndex. With the service known, it consumes a pending
     * autoplay track, or else a pending refresh that plays track 0. Either plays when the service
     * is stopped, or when it is paused on a different playlist; playerPlaylistChanged is true when
     * the service holds this same playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_radio125053));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean playerPlaylistChanged;
                if (this.autoPlayTrack >= 0) {
                    playerPlaylistChanged = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playerPlaylistChanged)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.refreshPending) {
                    playerPlaylistChanged = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playerPlaylistChanged)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so refreshPending is left as it is.
                    return;
                }
                this.refreshPending = false;
            }
        }
    }

    private void blinkStart() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, since the timer may stop during a hidden phase. This
     * needs the time view; before it is found, the timer is not stopped.
     */
    private void blinkStop() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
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
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist,
     * when it is non-null, with the modes in force before the swap; they then sync the service
     * onto it and redraw. LOADED also saves the list. NOT_LOADED falls back to expanding from
     * resources. Among the errors, only ERROR_EXPANDING has an effect, stopping the refresh
     * progress; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncPrevious = false;
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist still shown: true when the service exists and holds
                // no playlist or the same one. Only then is the new list forced onto the service
                // after syncing.
                if (!(Radio125053.this.audioService == null || (Radio125053.this.audioService.getPlaylist() != null && !Radio125053.this.audioService.getPlaylist().isSameAs(Radio125053.this.playlist)))) {
                    syncPrevious = true;
                }
                // Read before the swap because currentRepeatMode prefers this.playlist; afterwards
                // it would return the new list's own mode.
                Playlist.RepeatMode repeatMode = Radio125053.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio125053.this.currentPlaybackMode();
                Playlist newPlaylist = Radio125053_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio125053.this.playlist = newPlaylist;
                    Radio125053.this.playlist.repeatMode = repeatMode;
                    Radio125053.this.playlist.shuffleMode = shuffleMode;
                    Radio125053.this.syncPlaylistFrom(Radio125053.this.playlist);
                    Radio125053.this.refreshPlaylistView();
                    Radio125053.this.savePlaylist();
                    if (syncPrevious) {
                        Radio125053.this.audioService.setPlaylist(Radio125053.this.playlist);
                        Radio125053.this.audioService.playerType = 3;
                    }
                    Radio125053.this.refreshPlaybackUi();
                    if (Radio125053.this.audioService != null && Radio125053.this.isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = Radio125053.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && Radio125053.this.blinkTimer != null) {
                            Radio125053.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio125053.this.startPlaylistExpand();
            } else if ("com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (!(Radio125053.this.audioService == null || (Radio125053.this.audioService.getPlaylist() != null && !Radio125053.this.audioService.getPlaylist().isSameAs(Radio125053.this.playlist)))) {
                    syncPrevious = true;
                }
                Playlist.RepeatMode repeatMode = Radio125053.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio125053.this.currentPlaybackMode();
                Playlist newPlaylist = Radio125053_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio125053.this.playlist = newPlaylist;
                    Radio125053.this.playlist.repeatMode = repeatMode;
                    Radio125053.this.playlist.shuffleMode = shuffleMode;
                    Radio125053.this.syncPlaylistFrom(Radio125053.this.playlist);
                    Radio125053.this.refreshPlaylistView();
                    if (syncPrevious) {
                        Radio125053.this.audioService.setPlaylist(Radio125053.this.playlist);
                        Radio125053.this.audioService.playerType = 3;
                    }
                }
                Radio125053.this.stopProgressAction();
            } else if (!"com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf rejects anything
                    // else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            Radio125053.this.stopProgressAction();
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
     * Maps service broadcasts onto the controls, but only while the service holds this playlist;
     * broadcasts about another playlist are dropped. TRACK_CHANGED passes the filter but changes
     * nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio125053.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                    // else.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (Radio125053.this.audioService != null) {
                                Radio125053.this.setTitleText(Radio125053.this.audioService.getNowPlayingText());
                            }
                            Radio125053.this.updatePlayPauseButtons(true);
                            Radio125053.this.blinkStop();
                            if (Radio125053.this.seekBar != null) {
                                Radio125053.this.seekBar.setProgress(0);
                            }
                            Radio125053.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio125053.this.resetSeekAndTime();
                            Radio125053.this.updatePlayPauseButtons(false);
                            Radio125053.this.blinkStop();
                            // A real title is cleared on stop, while a null status or the no_track
                            // text is left as it is.
                            if (!(Radio125053.this.statusText == null || Radio125053.this.statusText.equals(Radio125053.this.getString(R.string.no_track)))) {
                                Radio125053.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            Radio125053.this.refreshPlaybackUi();
                            Radio125053.this.updatePlayPauseButtons(true);
                            Radio125053.this.blinkStop();
                            break;
                        case Paused:
                            Radio125053.this.updatePlayPauseButtons(false);
                            Radio125053.this.blinkStart();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the rows reflect the new state.
                    RecyclerView.Adapter a = Radio125053.this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a seek bar, only the time text is updated.
                    if (Radio125053.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION",
                                0);
                        Radio125053.this.seekBar.setProgress(position);
                        Radio125053.this.setTimeText(Radio125053.formatTimeOf(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                        Radio125053.this.setTimeText(Radio125053.formatTimeOf(position));
                    }
                } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                    // An empty text always shows no_track. Example: the service is Stopped,
                    // statusText is "Song", and the new text "Song 2" arrives; the title becomes
                    // "", so a stopped player shows no title.
                    if (text == null || text.length() == 0) {
                        text = Radio125053.this.getString(R.string.no_track);
                    } else if (!(Radio125053.this.audioService == null || Radio125053.this.audioService.getState() != AudioService.PlaybackState.Stopped || Radio125053.this.statusText == null || Radio125053.this.statusText.equals(Radio125053.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Radio125053.this.setTitleText(text);
                } else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error message replaces the title.
                    if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                        String msg = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                        if (msg != null) {
                            Radio125053.this.setTitleText(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with playback.
     * activity must be set before execute, since every step reads it. The result says whether any
     * entry changed, and onPostExecute redraws the list only for true and only when not cancelled.
     * The loops check isCancelled between items, so the cancel in onStop ends the pass early.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio125053 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // isWiFi holds NetworkState.isCacheAvailable(). When it is false, every file check
                // below fails, so flagged entries lose their flag and DOWNLOADED entries fall back
                // to NONE.
                boolean isWiFi = NetworkState.isCacheAvailable();
                boolean hasNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead,
                    // and every later use of isTheCurrentItem is also gated by
                    // isPlayingThisPlaylist.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isTheCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                // A flagged entry whose file is gone is unflagged. A DOWNLOADED
                                // entry is flagged if its file exists and reset to NONE otherwise.
                                if (item.cached) {
                                    boolean fileAvailable = isWiFi && activity.cacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(item.fileName)).exists();
                                    if (!fileAvailable) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = isWiFi && activity.cacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(item.fileName)).exists();
                                    if (fileAvailable) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads start when NetworkState.isDownloadAllowed() is
                                // true and the track is downloadable and not live. A PLAYING or
                                // STREAMING mark on any track other than this playlist's current
                                // one becomes STOPPED.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isTheCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves its entry alone.
                            if (isPlayingThisPlaylist && isTheCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run, and playback marks are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                boolean fileAvailable = isWiFi && activity.cacheService != null && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(item.fileName)).exists();
                                if (item.cached) {
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileAvailable) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object updateUi) {
            Boolean up = (Boolean) updateUi;
            if (!isCancelled() && up.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    static {
        // defaultEnabled starts true, and parentChecker is created once and shared by all
        // instances.
        defaultEnabled = true;
        parentChecker = new MivorioActivity.ThemeHelper();
    }
}
