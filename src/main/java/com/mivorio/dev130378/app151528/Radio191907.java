/*
 * An activity that lists a set of radio tracks built from string-array resources and drives a
 * bound AudioService through play, pause, stop, previous, next, shuffle and repeat controls.
 * onStart binds to the service and registers three local broadcast receivers, and onStop undoes
 * both. When the service connects, the activity either adopts the service's playlist when isSameAs
 * matches or hands its own over. Loading, expanding and saving the playlist go through
 * Radio191907_PlaylistManager by intent, and the results come back as broadcasts that replace the
 * playlist and resync the service. The track context menu leads to track-info dialogs, a
 * permission chain for setting sounds, sharing and cache downloads, and UI state is kept in the
 * saved-instance Bundle.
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
 * One instance serves as the button click listener, the row click listener and the row
 * context-menu listener, which is why refreshPlaylistView passes `this` three times to the
 * PlaylistAdapter constructor.
 */
public class Radio191907 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the sound-type request code (1, 2 or 3) waiting on a permission step, or -1 when
     * nothing is pending, while pendingPermissionId holds the track index. Both go into the saved
     * Bundle, so a request made before the system settings screen opens survives if the activity
     * is recreated. onActivityResult continues only when neither is -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionId = -1;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO is the step that starts the metadata fetch, and DIALOG_TRACK_INFO
     * shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes, one per sound type.
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * These values serve both as the `type` argument of the sound methods and as the request code
     * of ActivityCompat.requestPermissions, so onRequestPermissionsResult can map a result
     * straight back to a sound type. They must stay distinct from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult when the system write-settings screen opens.
     * onActivityResult switches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each context menu item carries its action as the group id and the track position as the item
     * id. onItemContextMenu adds the track info, ringtone, notification, alarm and share groups,
     * and onContextItemSelected also handles the remaining groups by the same group-plus-position
     * scheme.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ENQUEUE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PLAY_PAUSE_TOGGLE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this activity
     * hands the service a playlist or sends it a start or play intent.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * progressRunnable reposts itself after this many milliseconds for as long as the service
     * reports that it is playing, so the time label moves once a second.
     */
    private static final long PROGRESS_UPDATE_DELAY_MILLISECS = 1000L;
    /**
     * 86,400,000 ms is 24 hours. It is sent as the max-age extra of the LOAD request on an
     * ordinary creation and on restart, while onCreate sends 0 instead when track info is showing
     * or a fetch was in flight.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean enabled = true;
    /**
     * A single ThemeHelper shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable and is kept across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that came while refreshItem was still null.
     * onCreateOptionsMenu turns it into an expanded action view once the menu exists, and
     * hideRefreshProgress clears it.
     */
    private boolean progressActive;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager instead of being built in memory. It gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The activity's own playlist. It is replaced wholesale by the service's instance when
     * isSameAs matches on connect, and by the manager's current playlist on the LOADED and
     * EXPANDED broadcasts. It can be null until loading finishes, so nearly every use checks it
     * first.
     */
    private Playlist playlist;

    /**
     * Taken from the binder's serviceRef in onServiceConnected. A disconnect does not clear it;
     * only onDestroy does. For that reason serviceBound, not this reference, tells whether the
     * connection is live.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. While it is null, download and delete requests go
     * to AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * cacheTask is cancelled in onStop. pendingTask is cleared when the cache service disconnects.
     */
    private CacheSyncTask cacheTask;
    private Cancelable pendingTask;

    /**
     * The refresh menu item. It is null before the menu is built or when refresh was removed, and
     * updateRefreshIcon and hideRefreshProgress expand or collapse its action view to show or hide
     * progress.
     */
    private MenuItem refreshItem;
    /**
     * Replaced on each onStart with the player type stored by PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * A single Toast kept by showToast, whose text is replaced before each show, so repeated mode
     * changes reuse one instance.
     */
    private Toast toast = null;

    /**
     * Vertical scroll of the track-info description. It is read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog, so the position
     * survives recreation.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet chosen; onCreate fills it from ColorNames.getDefault. Its color name is the
     * fallback share text when no track text can be built.
     */
    int accentColor = -1;

    /**
     * The contents of the track-info dialog sections. showTrackInfo or the asset-error path fills
     * them, onPrepareDialog reads them and hides every section whose string is null or empty, and
     * onSaveInstanceState keeps them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The last text passed to setTrackTitle, even when no title view was found. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Both are overwritten by applyToolbarTheme when an explicit title color arrives or the
     * toolbar theme attribute resolves; otherwise they keep this initial value.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * serviceBindRequested is set before bindService so that a later onStart does not bind a
     * second time while the connection is still pending, and serviceBound turns true only in
     * onServiceConnected. onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both its context menu entry and the matching action in
     * onContextItemSelected, and the ringtone entry also needs hasPhoneService.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog should be showing. It is saved across recreation, and while
     * it is set onCreate asks for the playlist with max age 0 instead of the 24-hour limit.
     */
    boolean showingTrackInfo;
    private boolean retainedInstance;
    /**
     * When set, the first moment both the playlist and the service exist plays track 0. onCreate
     * clears it, and onServiceConnected and refreshPlaylistView clear it after they act.
     */
    private boolean startPlaybackPending;

    /**
     * All three receivers register and unregister through this manager, so they only see
     * broadcasts sent within this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The blink runnable flips this flag each tick to alternate the time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from other
     * callbacks run on the UI thread, where the dialog calls in showTrackInfo and onPrepareDialog
     * must happen.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int initialRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * so that onPrepareDialog knows what to fetch, and it is saved as a Parcelable; a non-null
     * value after recreation means a fetch was in flight.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last stream whose info could not be read, saved under "LastBad7Html".
     * isNewTrackHtml skips the network fetch for a matching URL. volatile makes a write from
     * another thread visible to reads on the UI thread.
     */
    volatile String lastBadTrackHtml;

    // Views.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * A track index taken from the AutoPlayTrack extra on a fresh launch, or -1 for none.
     * onServiceConnected or refreshPlaylistView, whichever runs first with both a playlist and a
     * service, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The last swatch color given to onToolbarSwatchReady, also used as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Formats now playing text.
     *
     * @param item Audio item for which to format now playing text.
     * @return Formatted text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // A null item, or one with neither title nor URL, gives empty text, which is returned
        // unwrapped.
        String text = "";

        // A title is the base text, and artist, album and year are added in parentheses only when
        // at least one of them is non-empty. For example, title "Song", artist "A", no album and
        // year "1999" gives "Song (A, 1999)", while an album "B" alone gives "Song (B)".
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // When the item wants its URL shown, the URL is appended after a single space, for
                // example "Song (A) " followed by the item's url.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            }
            else {
                // Without a title the URL alone becomes the text, and the artist, album, year and
                // showsUrl checks are skipped.
                String fileName = item.url;

                if (fileName != null && fileName.length() > 0) {
                    text = item.url;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string, and empty text is returned
        // bare so callers can detect it with a length check.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The order matters here. The UI is refreshed first, then the blink restarts for a paused
     * service, then the two playlists are reconciled, and only then does a pending autoplay start,
     * so playback always uses the reconciled playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A null service behind the binder leaves audioService null, and the null checks below
            // then skip the playlist and autoplay work.
            Radio191907.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // onStop stops the blink and nothing else restarts it for a service that is already
            // paused, so it is started again here when the paused service plays this playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance so both share the current index and state, and the
                // adapter is pointed at it. A non-empty service playlist that differs is left
                // alone. An empty or missing one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE_RADIO;

                        // Don't stop.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = PLAYER_TYPE_RADIO;

                    // Don't stop.
                    audioService.setAutoPlay(false);
                }

                // The autoplay track takes precedence over the pending start of track 0. Here it
                // plays whatever the service is doing, unlike refreshPlaylistView, and both
                // markers are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its old reference, and serviceBindRequested stays set, so onStop
            // still calls unbindService for this connection.
            Radio191907.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder's serviceRef supplies the instance. A cache file is selected and then a
            // second file is merged into it, which matches the order of the two calls below.
            Radio191907.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio191907_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio191907.this.cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * A receiver with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Callback when playlist item clicked.
     *
     * @param position Track position.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio191907");
    }

    // Blinks the current time while playback is paused.
    private PeriodicRunner blinkRunnable = new PeriodicRunner(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // The flag flips after each tick, so consecutive ticks alternate. Starting
                        // from false, the first tick hides the label and the second shows it.
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191907_activity_title);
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
     * Delegates to the shared ThemeHelper, asking whether this activity has the theme named
     * "material".
     */
    @Override
    protected boolean isParentReachable(){
        return parentChecker.hasTheme(this, "material");
    }

    /**
     * The class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Callback when playlist item context menu shown.
     *
     * @param menu Context menu.
     * @param position Track position.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, since hasPhoneService reports false only
        // when the device's phone type is PHONE_TYPE_NONE.
        if (canSetRingtone && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {

            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {

            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {

            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returning from the write-settings screen, the code checks canWriteSettings() instead of
     * resultCode. If writing is now allowed and a request is pending, the storage-permission step
     * runs; otherwise the pending values are dropped. super still sees every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionId);
                    }
                }
                else {
                    // Reset pending values.
                    pendingPermissionType = -1;
                    pendingPermissionId = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback when main player button clicked.
     *
     * @param view View clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio191907");
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {

            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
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

            if (isPlayingCurrentPlaylist()) {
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

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // that getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist counts as OFF, so the first tap always selects ONE_TRACK.
            Playlist.RepeatMode repeatMode =
                    (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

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
        }
    }

    /**
     * Callback when playlist context menu item clicked.
     *
     * @param item Menu item clicked.
     *
     * @return Context menu event consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items added by onItemContextMenu carry a track position of 0 or more, so an item id of
        // -1 marks a foreign item and is handed to super.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int groupId = item.getGroupId();

        switch (groupId) {

            // Only pendingItem is stored before the progress dialog is shown. The fetch itself
            // starts when onPrepareDialog prepares that dialog.
            case CONTEXT_MENU_TRACK_INFO: {

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            // Each sound type follows the same two steps: when the app may already write system
            // settings it goes straight to the storage-permission step, and otherwise it first
            // asks for write-settings access. The track index travels in the pending fields in
            // both cases.
            case CONTEXT_MENU_RINGTONE: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }

                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    }
                }

                break;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    }
                }

                break;
            }

            // Shares plain text through an ACTION_SEND chooser. The text is the item's now-playing
            // text, or the accent color's name when that text is empty, and a missing playlist or
            // item gives an error toast instead.
            case CONTEXT_MENU_SHARE: {
                if (canShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ColorNames.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME: {
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio191907");

                break;
            }

            // Only downloadable items that are not live streams are fetched. The call goes
            // directly to a bound cache service; otherwise a DOWNLOAD intent with AUTOPLAY false
            // starts AudioCacheService.
            case CONTEXT_MENU_DOWNLOAD: {

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Builds a play intent for AudioService that names the track, player type, playlist
            // id, manager prefix and optional title. A PendingIntent that reloads the saved
            // playlist JSON is attached to it, and the play intent is then wrapped in a
            // PendingIntent that the cache service fires after the download.
            case CONTEXT_MENU_ENQUEUE: {

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Intent intent;
                        String title = audioItem.title;

                        // Create play intent which includes playlist.
                        intent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio191907_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }

                        // Create load intent as parameter of play intent.
                        Intent loadIntent = Radio191907_PlaylistManager.createLoadIntent(this,
                                "Radio191907_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(). The
                        // platform treats PendingIntents with the same request code and equivalent
                        // intents as one, so distinct codes keep them apart.
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, loadRequestCode, loadIntent, 0);
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // Include play intent with cache intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Add download with intent handling.
                        if (audioCacheService != null) {
                            // On the direct path the startDownload flags are false then true; the
                            // intent path sends AUTOPLAY true together with the same pending play
                            // intent.
                            audioCacheService.startDownload(audioItem.url,
                                    false, true, pendingIntent);
                        }
                        else {
                            // Start caching service.
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio191907");
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service. Without one nothing happens, but the item
            // still counts as handled.
            case CONTEXT_MENU_STOP_DOWNLOAD: {

                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            case CONTEXT_MENU_DELETE_DOWNLOAD: {

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_SET_PROGRESS: {

                // If the item is the current track of the service's playlist, the service's
                // position is reset as well as the cache progress; other tracks only get their
                // cache progress set to 0. The list is redrawn only when one of these changes
                // happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    boolean needsUpdate = false;

                    if (isCurrentTrack) {

                        audioService.playerType = PLAYER_TYPE_RADIO;

                        // Don't stop.
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        needsUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);

                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause toggles and stops apply only to the current track of the service's playlist.
            // For any other track, or with no service or playlist, nothing is sent but the item
            // still counts as consumed.
            case CONTEXT_MENU_PLAY_PAUSE_TOGGLE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;

                        // Don't stop.
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        return true;
                    }
                }

                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;

                        // Don't stop.
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        return true;
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Callback when activity is first created.
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. The control layout is inflated before its buttons are looked
        // up, the Bundle is read before the playlist path is chosen, and the intent's autoplay
        // extra is read before loading so refreshPlaylistView can consume it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191907_activity_title);

        // Use radio music player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and reused, and updatePlayPauseButtons looks them up
        // again only while they are still null.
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

        // Set up RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        // Set only when the Bundle held a pendingItem, meaning a track-info fetch was in progress.
        // In that case the playlist load below uses max age 0.
        boolean isOrientationChanging = false;

        // Set view state that could have been lost if only pausing.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                isOrientationChanging = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Reapplies the restored status text to the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionId = savedInstanceState.getInt("PendingPermissionId", -1);
        }

        // See if activity started from notification click.
        Intent intent = getIntent();

        // The launch intent is read only on a fresh creation, so recreating the activity does not
        // replay an autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        int trackTypesResId, trackFilesResId, trackTitlesResId, trackDescriptionsResId;
        trackTypesResId = R.array.Radio191907_track_types;
        trackFilesResId = R.array.Radio191907_track_files;
        trackTitlesResId = R.array.Radio191907_track_titles;
        trackDescriptionsResId = R.array.Radio191907_track_descriptions;

        // When the manager is idle, an expandable playlist is requested from it asynchronously and
        // arrives by broadcast. Otherwise a playlist is built in memory from the four resource
        // arrays and shown at once. In a new instance both playlist and audioService are still
        // null here, so getPlaylistMode yields SEQUENTIAL.
        if (!Radio191907_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);

            if (playlistExpandable) {
                needRefreshAction = true;

                // If showing track info or handling orientation, don't block UI thread by actually
                // loading playlist. Otherwise load promptly.
                loadPlaylist(!showingTrackInfo && !isOrientationChanging ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio191907/radio_playlist_151528_130378_191907";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, trackFilesResId,
                        trackTitlesResId, trackDescriptionsResId, trackTypesResId);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                tracksBuilder.shuffleMode = getPlaylistMode();

                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // For in-memory playlist force restore of some options.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
                needRefreshAction = playlistExpandable;
            }

            if (Radio191907_PlaylistManager.isBusy(this)) {
                updateRefreshIcon();
            }
        }

        // Force use of music stream control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial rotation.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the text color from the toolbar_theme attribute
        // instead of a palette swatch.
        applyToolbarTheme(-1);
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
     * Callback for creating a dialog.
     *
     * @param id Dialog id.
     *
     * @return Dialog or null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACK_INFO inflates its layout once and keeps it in trackInfoView for
        // onPrepareDialog and onSaveInstanceState, and its OK button and cancel both clear
        // showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the
        // dialog, but only while a task is recorded.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    // removeDialog discards the managed instance, so the next
                                    // showDialog builds a new progress dialog and runs
                                    // onPrepareDialog again, which starts a new fetch.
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
     * Shows the track info dialog for a stream.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // The task and pending item are cleared at once on the calling thread, while all dialog
        // and field changes are posted to the handler so they run on the UI thread.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss old dialog before adding new one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A null result or the object returned by StreamMetadata.empty()
                            // (compared by reference) gives just the item's title and no status
                            // section. Otherwise the song title follows the item title after two
                            // line separators, for example "Station", a blank line, then "Song".
                            if (result != null && result != StreamMetadata.empty()) {
                                String eol = System.getProperty("line.separator");

                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }

                                // A non-zero status selects the online string. The current,
                                // unique, peak and maximum listener counts and the bitrate are
                                // then appended, each on its own line.
                                int stringId = (result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                                trackInfoShoutcast = getString(stringId);
                                trackInfoShoutcast += eol +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners);
                                trackInfoShoutcast += eol +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners);
                                trackInfoShoutcast += eol +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners);
                                trackInfoShoutcast += eol +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Stream metadata has no artist, album or year, so those sections are
                            // blanked and onPrepareDialog hides them. The scroll position restarts
                            // at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);

                            // The diagnostic records whether isNewTrackHtml accepted the item's
                            // URL, as "Valid 7.html" or "Invalid 7.html".
                            String status = (isNewTrackHtml(item.url) ?
                                    "Valid 7.html" : "Invalid 7.html");
                            Analytics.trackDiagnostic("Radio",
                                    "Show Track Info", status);
                        }
                    });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, the stored trackInfo strings are copied into the view, and each
        // section's heading, divider line and text are shown or set to GONE together. For the
        // progress dialog, preparing it launches the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String trackTitle;

                        // An empty or null title falls back to the track_has_no_title string, so
                        // the title row is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        }
                        else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        textView.setText(trackTitle);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // text has been laid out. Scrolling straight away could be limited
                                // by the old content height.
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
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;

                // Live streams are fetched with StreamInfoTask unless their URL matches the last
                // failure, in which case empty metadata is shown at once. Other items are read
                // from the packaged asset with MetadataLoader, or remotely with RemoteInfoTask,
                // and each task reports to a listener built with this activity and the item.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask executor = new StreamInfoTask(new Radio191907_StreamInfoListener(this, item));
                            trackInfoTask = executor;
                            executor.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio191907_MetadataTrackInfoListener callback = new Radio191907_MetadataTrackInfoListener(this, item);


                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(callback);
                            trackInfoTask = task;

                            try {
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : null;

                                // Assets live under the playlist's folder, so a folder "f" and a
                                // URL "a.mp3" open the asset "f/a.mp3". A null or empty folder
                                // uses the URL as it is.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Dismiss old dialog before creating new one.
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                    trackInfoTitle = item.title;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    showDialog(DIALOG_TRACK_INFO);

                                                    Analytics.trackDiagnostic("Radio",
                                                            "Show Track Info",
                                                            "Error: " + e.getMessage());
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {

                    // With no pending item, the dialog shows whatever the trackInfo fields already
                    // hold, for example values restored from the Bundle.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss old dialog before creating new one.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                    }

                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                        String permissions[], int[] grantResults) {
        // The request code is the sound type given to requestPermissions. A grant sets the pending
        // track as that sound, and a denial does nothing more.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending values are cleared after every result, granted or not, and also after codes
        // this activity does not own.
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is pinned to the action bar with its own icon when showShareAction is set, and
        // removed otherwise. Refresh is kept only when needRefreshAction is set, and a spinner
        // that was deferred while refreshItem was null is shown now.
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                updateRefreshIcon();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the superclass overload that also takes the inflater and a true
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();

        // Load content ad.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled here. Unbinding from the service happens earlier, in
        // onStop, so this only drops the references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // event marks an item handled here; anything left unhandled goes to super, whose false
        // result is returned. The repeat items count as handled only when a playlist exists.
        boolean event = false;

        switch (item.getItemId()) {

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                event =  true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                event = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position and current track are saved before the expand request
                // replaces the playlist.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio191907");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                event = true;
                break;
            }

            case R.id.share: {
                String nowPlaying = "";

                // The service's now-playing text is preferred unless it is empty or equals
                // no_track, and the item's URL is appended when showsUrl holds. Without a service
                // track, the playlist's current item is formatted instead, and if everything is
                // empty the accent color's name is used.
                if (audioService != null && audioService.hasTrack()) {
                    // Use now playing string.
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.url;
                    }
                }
                else {
                    // Use playlist track info since no service.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                event = true;
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    event = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    event = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    event = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        }

        if (!event) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and the playlist's player state and index to the
        // activity's private preferences.
        super.onPause();

        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. An EXPANDED status from the manager starts
        // a new expansion, and a SAVED one reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio191907_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // See if maximum allowed file age exceeded.
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
    public void onSaveInstanceState(Bundle state) {
        // The keys written here are the ones read back in onCreate. pendingItem is stored only
        // when non-null, so its absence after restore means no fetch was running.
        super.onSaveInstanceState(state);

        // Save view state that could be lost if only pausing.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadTrackHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live description view only while the dialog is
        // showing; otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
        state.putInt("PendingPermissionType", pendingPermissionType);
        state.putInt("PendingPermissionId", pendingPermissionId);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds with BIND_AUTO_CREATE so the service is created if needed, and the START intent
        // tells it the radio player type. Each receiver is registered only while its field is
        // null, so a second onStart without an onStop does not register twice.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to service.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            // Request service start with player type as extra.
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // refreshPlayerUi does nothing until a service reference is held and its playlist matches
        // ours.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved through the manager unless the manager is busy. The
        // activity then unbinds and unregisters every receiver, so no broadcast reaches a stopped
        // activity.
        super.onStop();

        if (playlistExpandable && !Radio191907_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop receiving service events.
        if (serviceBound || serviceBindRequested) {
            // Detach from service.
            unbindService(audioServiceConnection);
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

        // onServiceConnected starts the blinking again and refreshPlayerUi the progress.
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }

        // progressRunnable may be posted on either the time label or the seek bar, so callbacks
        // are removed from both views. The label is made visible again because the blink may have
        // left it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Release views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // -1 means no swatch. The music controls take the swatch as background, and the title
        // color is applied to the controls in either case.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore service if its playlist is not ours.
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // refreshPlayerUi restarts the progress loop, the pause button is shown and the
                // blink stops with the label left visible.
                if (state == AudioService.PlaybackState.Playing) {
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);

                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
                else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);

                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
                else if (state == AudioService.PlaybackState.Stopped) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                else if (state == AudioService.PlaybackState.Preparing) {

                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                }

                // Every state change redraws the whole list so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position updates the time label even when no seek bar has been found
                    // yet.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

                String msg = intent.getStringExtra(
                        "com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty string.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }

                setTrackTitle(msg);
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra(
                        "com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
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
     * Handles results of playlist manager requests. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and the expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // resetPlaylist is computed before playlist is replaced, so it tells whether the
                // service had no playlist or one matching the old local list.
                boolean resetPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Repeat mode comes from the REPEAT_MODE preference written by setRepeatMode.
                // getPlaylistMode still sees the old playlist here, so its shuffle mode carries
                // over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio191907_PlaylistManager.getCurrentPlaylist();

                // Copy new playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore non-saved options.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // The service's current track is remapped into the new playlist, the new
                    // playlist is saved through the manager, and the UI is refreshed. The blink
                    // restarts if the service is paused on this playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (resetPlaylist) {
                        // Use updated playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as LOADED, but without a save, since expandPlaylist asks the
                // manager to save after expanding, and the refresh progress is hidden at the end.
                boolean resetPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio191907_PlaylistManager.getCurrentPlaylist();

                // Copy new playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore non-saved options.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (resetPlaylist) {
                        // Use updated playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // The status extra uses the shared PlaylistManager prefix rather than the
                // activity-specific one, and its value must name a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the UI.
                String errorString = intent.getStringExtra(
                        "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");

                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring each playlist item's cache entry in line with the files on
     * disk and with what the service is playing. It returns whether any entry changed, and
     * onPostExecute redraws the list only in that case and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191907 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audiocacheservice = activity.audioCacheService;
                }
            } else {
                // Checks run on each pass of the loop below; a cached flag with a missing file, an
                // unreadable cache or no file name loses the flag, and a DOWNLOADED entry gains
                // the flag if its file exists or drops to NONE.
                boolean canReadCache = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Items from a different playlist are compared against AudioItem.empty(), so
                    // none of them counts as the current item.
                    AudioItem currentItem =
                            (!isCurrentPlaylist ? AudioItem.empty() :
                                    activity.audioService.getCurrentItem());
                    int count = activity.playlist.size();

                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                boolean fileExits;

                                if (cacheItem.cached) {
                                    if (canReadCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));
                                        fileExits = file.exists();
                                    } else {
                                        fileExits = false;
                                    }

                                    if (!fileExits) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));
                                        fileExits = file.exists();
                                    } else {
                                        fileExits = false;
                                    }

                                    if (fileExits) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries are downloaded only when downloading is allowed
                                // and the item is downloadable and not a live stream. Entries
                                // marked PLAYING or STREAMING that are no longer the service's
                                // current track become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Stop playing item if it is no longer playlist's track.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(
                                                fileName, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, even when it had no cache entry yet.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update status of all items.
                    int count = activity.playlist.size();

                    // Without a service only file checks are made, and changed is set only when an
                    // entry was altered. A cached entry whose file still exists, or an entry in
                    // any other state, leaves it unchanged.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.url;

                            if (activity.audioCacheService.hasCacheEntry(fileName)) {
                                boolean canProceed = true;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                                if (cacheItem.cached) {
                                    boolean fileExists;

                                    if (canReadCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName,
                                                false);
                                    } else {
                                        canProceed = false;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;

                                    if (canReadCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    canProceed = false;
                                }

                                if (canProceed) {
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Indicates track info may be read for given html, i.e. it did not fail last time.
     *
     * @param html Html to check.
     *
     * @return Whether html differs from the last one that failed.
     */
    private boolean isNewTrackHtml(String html) {
        // A null URL is never new, so no stream fetch starts for it. While nothing has failed yet,
        // any non-null URL counts as new.
        boolean isNew = (html != null && !html.equals(lastBadTrackHtml));
        return isNew;
    }

    /**
     * Asks user to allow writing system settings and then set up track as sound.
     *
     * @param type Permission request type.
     *
     * @param id Track id.
     */
    private void requestWriteSettingsPermission(final int type, final int id) {
        // Set pending values to restore request.
        pendingPermissionType = type;
        // The values are stored before the dialog shows, so onActivityResult can resume after the
        // settings screen. Positive opens ACTION_MANAGE_WRITE_SETTINGS for a hard-coded package
        // name, and the negative button, which shares this listener, or a cancel clears them.
        pendingPermissionId = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request write settings.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                // Reset pending values.
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset pending values.
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                });
    }

    /**
     * Sets track as sound. Starts step-by-step process to get permission as needed.
     *
     * @param type Permission request type.
     *
     * @param id Track id.
     */
    private void setRingtoneWithPermission(int type, int id) {

        // Set pending values to restore request.
        pendingPermissionType = type;
        // Example: a ringtone for track 4 stores type 1 and id 4. Without storage permission,
        // requestPermissions uses request code 1, and onRequestPermissionsResult maps it back to
        // setTrackAsSound(4, TYPE_RINGTONE).
        pendingPermissionId = id;


        // Request external storage if needed.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation to the user *asynchronously*. After user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After a rationale, the retry uses pendingPermissionType as its request code, so
                // the stored type must still be set when the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try requesting external storage permission again.
                                        ActivityCompat.requestPermissions(Radio191907.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset pending values.
                                        pendingPermissionType = -1;
                                        pendingPermissionId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending values.
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                            }
                        });
            } else {
                // No explanation needed, so request permission with the chosen type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted, so set audio item as selected sound type now.
            int newResultId;

            // With permission already granted, the type maps directly to a RingtoneManager sound
            // type, and an unknown type does nothing. The pending values are cleared because no
            // callback will follow.
            switch (type) {
                case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    newResultId = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(id, newResultId);
                    break;
                case REQUEST_EXTERNAL_STORAGE_ALARM_SOUND:
                    newResultId = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(id, newResultId);
                    break;
                default:
                    break;
            }

            // Reset pending values.
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * Loads a playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Load the playlist.
        Intent intent = new Intent(
                "com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.action.LOAD", null,
                this, Radio191907_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
        "Radio191907_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Sets new playback order.
     *
     * @param newMode New playback order.
     *
     * @param message Optional text to show user what happened.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        // The local and service playlists are updated separately because they may be different
        // objects. The mode is committed synchronously under PLAYLIST_MODE, and the toast appears
        // only for a non-empty message, so menu selections, which pass null, stay silent.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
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
     * Sets new repeat mode.
     *
     * @param newMode New repeat mode.
     *
     * @param message Optional text to show user what happened.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        // The mode is set on the service and on the local playlist, then saved under REPEAT_MODE.
        // The playlist manager receiver reads it back there because the saved playlist does not
        // keep it.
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
     * A named preferences file separate from the activity-private file that getPreferences uses
     * for list position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app151528.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message Message to display.
     *
     * @param okListener Listener for the dialog buttons.
     *
     * @param cancelListener Listener for cancel event.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the button id it receives. A
        // back-press cancel goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets label next to seek bar.
     *
     * @param text Text to set.
     */
    private void setTimeText(String text) {
        // The time label is looked up lazily, and the reference is kept so later calls skip the
        // lookup.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Show toast with given message.
     *
     * @param message Message to show
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the shared Toast is created once with
        // empty text and then given each message.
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
     * Sets layout to current track's play/pause state.
     *
     * @param isPlaying Indicates whether music is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows. Exactly one of the two is visible whenever both views exist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }

        // The adapter is created once with this activity as all three listeners and the radio row
        // layout; later calls only swap its playlist. The scroll position comes back from
        // "listIndex", which savePlaylistState writes.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio191907));
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore playlist position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager !=null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // music already playing is not interrupted. Both markers are cleared once a playlist and a
        // service exist, whether or not playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlaybackPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Gives the service the new playlist, keeping the service's current track when both
     * playlists have the same contents.
     *
     * @param newPlaylist Playlist just loaded or expanded.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service's playlist equals our current one, its index is left as it is
                // and only the player state is copied. A service playlist that is neither equal to
                // ours nor isSameAs the new one is left untouched, and the method returns without
                // handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched by identity, then by URL. Example: if
                    // the service plays "X" and the new list holds "X" at 5, index 5 becomes
                    // current.
                    int track = servicePlaylist.getCurrentIndex();

                    if (track == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        // Find service's current track in the new playlist.
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Starts playback at specified track.
     *
     * @param index Track index at which to start playback.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index is set first so the adapter and the service agree on the track. No
            // adapter, no item at the index or no service means nothing is sent.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Set playlist.
            audioService.setPlaylist(playlist);

            audioService.playerType = PLAYER_TYPE_RADIO;

            // Don't stop.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi fetch the now-playing text
            // again, since it updates the title only when that view is null.
            trackTitleView = null;

            // Bind to service if couldn't do it earlier because service was not running.
            if (!serviceBound) {
                // If the service was not running when onStart bound, the same play intent is used
                // to bind now; otherwise the UI refreshes at once.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        String analyticTag = "Radio";
        String event = analyticTag.toLowerCase() + "_event";
        return event;
    }

    /**
     * Gets display text of given setting.
     *
     * @param type Ringtone type.
     *
     * @return Display text.
     */
    private String getSoundTypeName(int type) {
        int resId;

        // Only the ringtone, notification and alarm types have names, and any other value throws
        // IllegalArgumentException. setTrackAsSound passes one of the three types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String name = getString(resId);
        return name;
    }

    private void expandPlaylist() {
        // A bare playlist with folder, source, modes and id is set as the manager's current
        // playlist before the EXPAND request. The request carries the four resource array ids, the
        // file name and save-after-expanding, and the result comes back as an EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191907_PlaylistManager.class);
        int trackTypesResId, trackFilesResId, trackTitlesResId, trackDescriptionsResId;

        // Create playlist expander with same extras used by Radio191907_PlaylistManager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio191907/radio_playlist_151528_130378_191907";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();

        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio191907_PlaylistManager.setCurrentPlaylist(builder.build());

        trackTypesResId = R.array.Radio191907_track_types;
        trackFilesResId = R.array.Radio191907_track_files;
        trackTitlesResId = R.array.Radio191907_track_titles;
        trackDescriptionsResId = R.array.Radio191907_track_descriptions;

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                trackFilesResId);

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                trackTitlesResId);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptionsResId);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypesResId);

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio191907_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress is requested now and is hidden by the EXPANDED or ERROR_EXPANDING
        // broadcast.
        updateRefreshIcon();
    }

    /**
     * Gets playlist's playing mode.
     *
     * @return Playlist's playing mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The fallback order is the local playlist's mode, then the service's, then SEQUENTIAL.
        // The saved PLAYLIST_MODE preference is not consulted here.
        Playlist.ShuffleMode playbackOrder = null;

        if (playbackOrder == null) {

            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackOrder;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The player state name and
            // current index are saved only when a playlist exists.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1){
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist reaches the manager through
        // setCurrentPlaylist, which is called before startService.
        Intent intent = new Intent(
                "com.mivorio.dev130378.app151528.Radio191907.PlaylistManager.action.SAVE", null,
                this, Radio191907_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
        "Radio191907_playlist.json");
        Radio191907_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Indicates playlist matches one the audio service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares only the playlists: a paused or stopped service on the same playlist also
        // counts.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists from API 23 (M). Below it, writing system settings
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean hasService = true;
        // Without a TelephonyManager the device counts as having phone service. PHONE_TYPE_NONE,
        // as on a tablet without telephony, gives false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephony != null) {
            hasService = (telephony.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    /**
     * Starts the service that sets the audio item as a sound.
     *
     * @param index Playlist track index.
     *
     * @param sourceType Ringtone type to set.
     */
    private void setTrackAsSound(int index, int sourceType) {

        // Checks run in order: mounted external storage, a valid item, not a live stream, and
        // telephony for ringtones. Each failure shows a toast naming the sound type.
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getSoundTypeName(sourceType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Get item to copy.
        AudioItem item = null;
        if (playlist != null) {
            item = (playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null);

            if (item != null) {
                boolean isStream = item.type.isLiveStream();

                if (isStream) {
                    String typeName = getSoundTypeName(sourceType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && sourceType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Start service to copy item to sound.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", sourceType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates audio player user-interface from audio service values.
     */
    private void refreshPlayerUi() {
        // Update UI from service.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            boolean isActive = audioService.hasTrack();

            if (isActive) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    // Clear time text.
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any pending copy before posting keeps a single progress loop
                    // running even when refreshPlayerUi is called many times.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY_MILLISECS);
                }
            }
            else {
                // Clear time text.
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view and clears any deferred progress request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Sets track title text.
     *
     * @param text Text to set.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so a later restore or stop
        // check still sees the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates seek bar and time text while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // While the service is playing, the runnable reposts itself on the same view it uses,
            // every 1000 ms, and the loop ends as soon as it is not playing. A position of -1 is
            // also passed to the seek bar, and the label shows 0:00.
            if (audioService != null) {

                if (seekBar != null) {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);

                        // Clear time text.
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY_MILLISECS);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        // Clear time text.
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable,
                                PROGRESS_UPDATE_DELAY_MILLISECS);
                    }
                }
            }
        }
    };

    // Shows refresh progress, or remembers to show it once the menu item exists.
    private void updateRefreshIcon() {
        // Shows progress at once if the menu item exists. Otherwise it sets progressActive, which
        // onCreateOptionsMenu checks to show progress once the item is created.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    private void applyToolbarTheme(int titleColor) {
        // With -1 the text color comes from the toolbar_theme attribute, and a theme id of 0 keeps
        // the previous color. The play, pause and stop icons get an SRC_IN filter in that color,
        // which recolors them while keeping their alpha, and the title and time text take the same
        // color.
        if (titleColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                toolbarTextColor = titleColor;
            }
        }
        else {
            toolbarTextColor = titleColor;
        }

        // Tint controls.
        toolbarTintColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Package-level static entry points that take the activity explicitly. They reach
     * showTrackInfo and the track-info fields: clearing the task, zeroing the scroll position and
     * dropping the pending item.
     */
    static void showTrackInfo(Radio191907 radio, AudioItem item, StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    static void resetTrackInfo(Radio191907 radio) {
        radio.trackInfoTask = null;
    }

    static void updateTrackInfoState(Radio191907 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoView(Radio191907 radio) {
        radio.pendingItem = null;
    }
}
