/*
 * Shows a fixed radio playlist built from bundled resource arrays, lets the user play, pause, stop
 * and step through it, and offers per-track info, sharing and ringtone actions. The playlist comes
 * either straight from the arrays or from Radio73536_PlaylistManager, which loads, expands or
 * saves it as a JSON file and answers with local broadcasts that PlaylistManagerReceiver turns
 * into the shared playlist field. Playback runs in AudioService, reached through playerConnection,
 * and every UI update is gated by isCurrentPlaylist so another screen's playback never drives
 * these controls. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired. Ringtone actions pass through a
 * write-settings screen and a storage permission request, with permissionRequestCode and
 * pendingItemIndex carrying the pending request across each step and across recreation.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row and
 * context-menu listener, so list taps route into playTrack and long presses into onItemContextMenu
 * and onContextItemSelected.
 */
public class Radio73536 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private  static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable only asks it whether this activity has the
     * "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentResolver = new MivorioActivity.ThemeHelper();

    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1, and then painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorNames.getDefault, and both share
     * paths fall back to the colour's name when they have no track text.
     */
    int defaultColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Together with pendingItemIndex this holds a ringtone request (codes 1 to 3) while a dialog,
     * the write-settings screen or a permission prompt is open; -1 means nothing is pending, and
     * both are saved in onSaveInstanceState.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart never binds twice and onStop still unbinds a binding that
     * has not connected yet.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    private LocalBroadcastManager broadcastManager;
    /**
     * Null until cacheConnection connects; the download, cancel and delete menu actions fall back
     * to starting AudioCacheService with an intent when it is null, except cancel, which then does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop so its loop stops between tracks.
     */
    private CacheSyncTask cacheTask;
    private Cancelable mediaTask;

    /**
     * Inflated once by onCreateDialog(2), filled by onPrepareDialog(2), and read for its scroll
     * offset by onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and onCreate uses it to pick a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean playlistExpandable;

    /**
     * The metadata lookup feeding dialog 3 and the item it is for; showTrackInfo, the progress
     * dialog's cancel, onDestroy and the asset error path all clear them, and pendingItem is saved
     * as a parcelable so a lookup can restart after recreation.
     */
    Cancelable infoTask;
    AudioItem pendingItem;
    /**
     * Text shown by the track info dialog, kept in fields rather than in the view so
     * onSaveInstanceState can store it and a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared with a stream's location by isNewHtml; when they match, the stream lookup is
     * skipped and the item is shown with empty metadata. Being volatile, a write from one thread
     * is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * autoPlayIndex comes from the "AutoPlayTrack" launch extra and is consumed once, by whichever
     * of onServiceConnected and refreshList first has both a playlist and a service; -1 means no
     * request. pendingAutoPlay asks for track 0 instead and is reset to false in onCreate.
     */
    private boolean pendingAutoPlay;
    private int autoPlayIndex = -1;
    /**
     * Set to true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;

    /**
     * Last text given to setTrackTitle, saved as "StatusText"; the state and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both are replaced by applyToolbarColor: accentColor tints the control icons and texts, and
     * accentTint is derived from it through the toolbar theme.
     */
    private int accentColor = -536870913;
    private int accentTint = -536870913;
    /**
     * With these initial values the context menu offers track info and share only, because
     * ringtone, notification and alarm entries are added only when their flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinker on every tick so the current time alternates between visible and
     * invisible while paused.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted to it by showTrackInfo
     * and by the track info error paths runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Adopts the bound AudioService, refreshes the controls and reconciles the service's playlist
     * with this screen's, then starts any requested autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the result of serviceRef.get() is null-checked
            // below before the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track of this playlist starts the time display blinking again after a
            // rebind, matching what the Paused broadcast does.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs this one, the
                // activity adopts the service's instance so both share one current index and
                // player state, and the adapter is rebound to it. A service holding a different
                // non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Sets the same player type value, 3, that the play intents built in this
                        // activity carry, and turns off the service's own autoplay.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this screen's list, so
                    // the first play request has something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track index wins over pendingAutoPlay and clears both, so launching
                // with "AutoPlayTrack" 4 plays index 4 and never also plays track 0.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Adopts the cache service and points it at its cache files; on disconnect both the service
     * flag and mediaTask are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectCache runs before loadAndMerge on every connection, and both receive fixed
            // file names.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio73536_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            mediaTask = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time once and reschedules itself every 1000 ms only while
     * the service reports playing, so a pause or stop ends the chain and updatePlaybackUi must
     * start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as "0:00";
                    // passing -1 to the seek bar is clamped to 0 by ProgressBar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists and on the time view otherwise,
                        // since either may be missing after onStop clears the cached views.
                        seekBar.postDelayed(Radio73536.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the elapsed time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio73536.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. The title is followed by the non-empty album, artist and year in
     * parentheses, comma-separated. For example "Song", "Album", "", "1999" gives "Song (Album,
     * 1999)" and only an artist gives "Song (Artist)". A shareable item adds its location after a
     * space. Without a title only the location is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    // The first present field is written without a leading comma and later ones
                    // with ", ", so an empty album with artist "Artist" and year "1999" gives
                    // "Song (Artist, 1999)".
                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.showsUrl()) {
                    // A title is always non-empty here, so the location is always joined with a
                    // single space.
                    nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item.url;
                }
            }
            else {
                String location = item.url;
                // An empty or null location leaves the text empty, which makes the method return
                // "" rather than a bare listening_to sentence.
                if (location != null && location.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // Stored before any prompt so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can finish the request later, even after the activity is recreated.
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        boolean permissionGranted = PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write-storage permission the ringtone is not set here; it resumes in
        // onRequestPermissionsResult under the same request code once the user grants it.
        if (!permissionGranted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // The rationale dialog shares one listener for OK and Cancel; OK asks for the
                // permission, while Cancel, any other button and back-cancel all clear the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time rather than the method parameter,
                                // because the listener runs after this method has returned.
                                ActivityCompat.requestPermissions(Radio73536.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // When no rationale is due the permission is requested directly, and the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(position, 1);
                    break;
                }
                case 2: {
                    startSetRingtoneService(position, 2);
                    break;
                }
                case 3: {
                    startSetRingtoneService(position, 4);
                    break;
                }
            }

            // Cleared after a granted request whether or not the code matched a case, so a code
            // outside 1 to 3 is dropped silently.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the outcome returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver rebuild the list with refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.action.LOAD", null, this, Radio73536_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio73536_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the progress dialog 3, fills
     * the track info fields and shows dialog 2, so it can be called from whatever thread delivers
     * a lookup result.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");

                    // Only metadata that is not the StreamMetadata.empty() instance adds stream
                    // details; for song title "X" the title becomes the item title, two line
                    // separators, then "X".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined by the platform line separator: online or
                        // offline (status not 0 counts as online), current and unique listeners,
                        // peak, maximum and bitrate.
                        String shoutcastStatusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcastStatusText;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so their rows are hidden
                    // unless saved state restores values, and the description starts scrolled to
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // The diagnostic label depends on whether the item's location still differs
                    // from lastBadHtml at display time.
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    /**
     * Lower-cases "Radio" and appends "_event", so it always returns "radio_event".
     */
    private static String getEventName() {
        String retVal;

        retVal = "Radio".toLowerCase();
        retVal += "_event";

        return retVal;
    }

    /**
     * Both buttons report to the same click listener, told apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when showPause is true and this playlist is the one loaded in the
     * service; otherwise play is shown, so playback from another screen never shows pause here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean viewingCurrentPlaylist = showPause && isCurrentPlaylist();

        // Buttons are looked up lazily and cached, so this works before onCreate has wired them
        // and when a layout lacks either button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (viewingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String currentHtml) {
        // A null location is never new, and a null lastBadHtml makes every non-null location new,
        // because String.equals(null) is false.
        boolean isNewHtml = currentHtml != null && !currentHtml.equals(this.lastBadHtml);
        return isNewHtml;
    }

    /**
     * Used when Settings.System.canWrite is false: it stores the pending request, then opens the
     * system write-settings screen for this package under request code 50, and onActivityResult
     * resumes setRingtoneWithPermission from the stored fields.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the system screen
                                // opens on this app's own write-settings entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the current track position where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the new list is handed over directly; otherwise the
            // service's current track is carried into the new list first.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // At both call sites playlist has already been set to newPlaylist, so this
                // compares the service's list with the new one; a service list that is not
                // isSameAs the new list belongs to another screen and is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept only while the item at that index is
                    // still the service's current item; otherwise the current item is searched in
                    // the new list, first as an item and then by location.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that fails isValidIndex, such as -1 when the track is gone, leaves
                    // the new list's own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's live state onto the new list before it replaces the old one
                // in the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so each new message replaces the text of the one already showing instead
     * of queuing another toast; null or empty messages are ignored.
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
     * Writes the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores the enum name under "PLAYLIST_MODE" where getShuffleMode reads it
     * back first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before the next
                // getShuffleMode call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and this screen's list directly; the name is
     * stored under "REPEAT_MODE", which PlaylistManagerReceiver reads back with OFF as the
     * default.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Looks the time view up lazily because onStop does not keep it cached for the seek bar path,
     * and a layout without it makes this a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title survives in saved
        // state and is reapplied in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position current, and only when the adapter has an item there and a service is
     * known, hands the list to the service and starts playback of that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text, because it only sets the title when the view is null.
            trackTitleView = null;
            // If the binding is gone the connection is re-established and onServiceConnected
            // refreshes the controls, so no UI update happens here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Maps ringtone type 1 to the ringtone label, 2 to the notification label and 4 to the alarm
     * label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Publishes an empty playlist shell (folder, source, shuffle, repeat OFF, id = class name) as
     * the manager's current playlist, then asks the manager to expand it from the four resource
     * arrays and save it as JSON; PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner started
     * here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73536_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio73536/radio_playlist_151528_130378_73536";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio73536_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73536_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73536_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73536_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73536_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio73536_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so scroll state
        // and row views are reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73536));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first fully visible row saved by savePlaylistState in this activity's
        // private preferences, 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay request only starts playback when the service is stopped, or paused on a
            // different list; a service paused on this same list keeps its paused track.
            // autoPlayIndex is cleared either way.
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // With no index and no pendingAutoPlay the method ends here, leaving
                // pendingAutoPlay untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; the file holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    /**
     * Looks in order at the saved "PLAYLIST_MODE", this screen's playlist, the service, and
     * finally SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Stores the first fully visible row (0 when none is fully visible and the manager returns
     * -1), plus the player state and current track when a playlist exists; nothing is saved
     * without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when both the service and a playlist exist and the service's list isSameAs this
     * one; it gates the controls, the blinking and every AudioServiceReceiver action.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Leaves the time view visible after stopping, so a blink that ended on the hidden phase
        // does not leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE makes
        // this false, which hides the ringtone menu entry and blocks ringtone type 1.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a progress indicator when the menu item exists; otherwise
     * it records the request, which onCreateOptionsMenu replays and onSaveInstanceState preserves.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the deferred flag, so a menu created later does not restart the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this playlist is loaded in the service. With a track it shows the
     * position and restarts the 1000 ms updater; removing any queued updater first prevents two
     * chains from running at once.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through Radio73536_PlaylistManager.setCurrentPlaylist, not through the
     * intent, so it must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.action.SAVE", null, this, Radio73536_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio73536_playlist.json");
        Radio73536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the RINGTONE_SET and ERROR actions; both are accepted
            // without changing the screen.
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded and expanded playlists take the same path: read the saved repeat and shuffle
            // modes, install the manager's list, reconcile the service, rebind the list and
            // restart the player if it held this list or nothing.
            if ("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list of this screen.
                boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Called before the assignment below, so when no mode is saved the fallback comes
                // from the previous playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio73536_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // refreshList may start an autoplay; savePlaylist then writes the list with
                    // the modes applied above.
                    refreshList();
                    savePlaylist();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio73536_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save follows here because the EXPAND request asked the manager to save
                    // after expanding; the spinner stops even when no playlist came back.
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, because valueOf throws on any other
                // text; only an expansion error stops the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing another screen's list.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on a null or
                // unknown name.
                String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops blinking, zeroes the progress and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress updater through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row can reflect the new player
                // state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used unchanged as the seek bar progress and as the
                    // TimeFormatter input, so both must share one unit.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(seekPosition));
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a non-empty text arriving while stopped
                // is blanked unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR reaches the body, so TRACK_CHANGED and any other action leave the screen
            // unchanged; a null message keeps the current title.
            if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The parameter shadows the field of the same name; only accentColor and accentTint are
     * assigned here. -1 means take the text colour of the toolbar theme, and a missing theme
     * attribute keeps the previous accentColor.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyleId));
                this.accentColor = toolbarColor;
            }
        }
        else {
            this.accentColor = toolbarColor;
        }

        accentTint = accentColor;

        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            // accentTint is derived from the accent through the toolbar theme, while the icons and
            // texts below use accentColor itself.
            accentTint = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarStyleId), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon's colours with the accent while keeping its alpha shape.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for type 1, that the device has telephony; each
     * failure shows a long toast, and success starts SetRingtoneService with the item, folder and
     * type.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, off
     * the UI thread; activity must be set before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio73536 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean warnListeners = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run and applied to every track.
                boolean okToDownload = NetworkState.isCacheAvailable();
                boolean okToQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceListContainsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not playing this list the current track is
                    // AudioItem.empty(), and the service status block below is skipped because
                    // serviceListContainsPlaylist is false.
                    AudioItem currentTrack = serviceListContainsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The isCancelled check lets onStop's cancel end the loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String location = track.url;
                            boolean playing = track.isSameAs(currentTrack);
                            CacheItem cacheItem;

                            if (activity.audioCacheService.hasCacheEntry(location)) {
                                cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when downloading is not
                                    // possible or its file name is empty or the file no longer
                                    // exists.
                                    if (!okToDownload || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(location, false);
                                        warnListeners = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (okToDownload && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    warnListeners = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only when queuing is allowed
                                // and the track is downloadable and not a live stream.
                                if (okToQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!serviceListContainsPlaylist || !playing) {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                        warnListeners = true;
                                    }
                                }
                            }

                            // The current track's status is set from the service whether or not it
                            // had a cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (serviceListContainsPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }

                                    warnListeners = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    warnListeners = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and file checks run; continue skips an entry
                    // that is already consistent.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String location = track.url;

                            if (activity.audioCacheService.hasCacheEntry(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    if (okToDownload && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        continue;
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(location, false);
                                        warnListeners = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (okToDownload && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    warnListeners = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(warnListeners);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;
            // The list is redrawn only when a status changed and the task was not cancelled.
            if (!isCancelled() && result) {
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
     * Each tick of the PeriodicRunner flips the time view between visible and invisible;
     * startBlinking and stopBlinking start and stop it.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's -1 for a detached row, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio73536");
    }

    /**
     * The group id of each entry is the action code read by onContextItemSelected and the item id
     * carries the row position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Ringtone
     * also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73536_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Depends only on whether this activity has the "material" theme.
        return parentResolver.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet; if
        // the grant is there and a request is still pending it continues with the storage
        // permission step, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Hands the list to the service and plays its current index, or 0 without a
                // playlist; nothing happens before the service has been bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio73536");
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
                // When the service plays this list it moves tracks itself; otherwise only this
                // screen's current index moves and the rows are redrawn.
                if (isCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on
                // SHUFFLE or SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF.
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onItemContextMenu; -1 is passed on to super.
        int position = item.getItemId();

        if (position != -1) {
            int groupId =  item.getGroupId();

            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // With write-settings access the request goes straight to the storage
                        // permission step; without it the system settings screen comes first and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }

                    break;
                }

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // Uses the same text as the share builder; an item with neither
                                // title nor location falls back to a listening_to line built from
                                // the default colour's name.
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();

                            // Only records the item and shows the progress dialog;
                            // onPrepareDialog(3) then starts the lookup that ends in
                            // showTrackInfo.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play and load PendingIntents get separate request codes from
                            // RequestCodes.next, so the system does not treat them as the same
                            // PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix, optional title and a PendingIntent that reloads the
                            // saved playlist, and is handed to the cache download as a
                            // PendingIntent.
                            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio73536_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio73536_PlaylistManager.createLoadIntent(this, "Radio73536_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String screenName = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio73536");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Downloads without autoplay, starting the cache service by intent
                                // when it is not bound.
                                audioCacheService.download(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                case 15: {
                    playTrack(position);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio73536");
                    break;
                }

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when this row is the current track of
                        // the list the service is playing.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needProgressUpdate = false;

                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The restart action resets the service position for the current track
                            // and the cache progress of the row's location to 0, then redraws the
                            // rows.
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            needProgressUpdate = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                needProgressUpdate = true;
                            }
                        }

                        if (needProgressUpdate) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled even when its checks did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73536_activity_title);

        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            // Inflates the radio controls into the stub; -1 is View.NO_ID, so the inflated layout
            // keeps its own id.
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(-1);

            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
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

        // The RecyclerView must exist in audio_main; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorNames.getDefault(this);
        }

        // True when a track info lookup was in progress at save time, which also forces a zero max
        // age for the reload below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            boolean savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from its saved file, accepted if
        // younger than 24 hours (86,400,000 ms) or with max age 0 when track info was showing;
        // otherwise the list is built directly from the resource arrays and shown.
        if (!Radio73536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73536_track_types, R.array.Radio73536_track_files);
            if (playlistExpandable) {
                long maxAgeMillis;
                needRefreshAction = true;
                if (!showingTrackInfo && !restoredTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio73536/radio_playlist_151528_130378_73536";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio73536_track_files, R.array.Radio73536_track_titles, R.array.Radio73536_track_descriptions, R.array.Radio73536_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                Playlist audioList = builder.build();
                playlist = audioList;

                refreshList();
            }
        }
        else {
            // While the manager is busy its broadcast will deliver the list; a fresh start
            // recomputes whether a refresh action is needed, and a running expansion shows the
            // progress indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio73536_track_types, R.array.Radio73536_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio73536_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id and reused, while onPrepareDialog runs on every
        // showDialog; that is why the progress dialog is removed when done, so its next showing
        // runs the lookup again.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so a late result finds infoTask already cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
                break;
            }

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon, or removed entirely when
        // sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup so it cannot show a dialog after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                handled = true;

                // Saves the scroll position first, since refreshList restores it when the expanded
                // list arrives.
                savePlaylistState();
                refreshPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio73536");
                Analytics.trackDiagnostic("Radio", "Refresh", null);

                break;
            }

            case R.id.repeat_mode_all: {
                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.share: {
                String msg = "";

                // Prefers the service's now-playing text unless it equals no_track, then appends
                // the location if the item shows it; without a service track it formats this
                // list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && (songTitle.length() > 0) && !songTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        msg += (msg.length() > 0 ? " " : "") + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries change the mode but report unhandled, so super still sees the
            // item.
            case R.id.shuffle_mode_off: {
                handled = false;

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                handled = false;

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.stop: {
                handled = true;
                Intent intent;

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default:
                handled = false;
                break;
        }

        // Unhandled items go to super, which decides the final result.
        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and player state even when the activity is later
        // killed without onStop.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section shows its heading, divider line and text only when its text is
                // non-empty; an empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling earlier would have no height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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

            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    // A live stream whose location equals lastBadHtml is shown at once with empty
                    // metadata; any other stream starts a StreamInfoTask on its location.
                    if (isStream) {
                        final String location = item.url;
                        if (isNewHtml(location)) {
                            pendingItem = item;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio73536_StreamInfoListener(this, item));
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{location});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        MetadataListener listener = new Radio73536_MetadataTrackInfoListener(this, item);

                        if (item.isAsset()) {
                            MetadataLoader metadataTask = new MetadataLoader(listener);
                            infoTask = metadataTask;

                            String location = item.url;
                            // Asset paths are prefixed with the playlist folder, or the fixed
                            // folder when there is no playlist, so item "a.mp3" opens
                            // "<folder>/a.mp3"; an empty folder leaves the path as is.
                            String folder = playlist != null ? playlist.folder : "Radio73536/radio_playlist_151528_130378_73536";
                            if (folder != null && !"".equals(folder)) {
                                location = folder + "/" + location;
                            }

                            try {
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch then clears the lookup state and shows the
                                // item's own title and description.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(location);
                                metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException ioException) {
                                ioException.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio73536_AssetErrorTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset items are looked up from their location by RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            String location = item.url;
                            remoteInfoTask.execute(new String[]{location});
                        }
                    }
                }
                else {
                    // Without a pending item, such as after recreation lost the lookup, an error
                    // runnable is posted and a diagnostic is recorded.
                    if (handler != null) {
                        handler.post(new Radio73536_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 set ringtone types 1, 2 and 4 for the stored row once the first
        // permission is granted; a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every code, including those passed to super.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status re-expands from resources, a
        // SAVED one reloads the file with the 24-hour limit, and any other status leaves the list
        // alone.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio73536_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key written here is read back by onCreate under the same name, so renaming one
        // side loses the value on recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindRequested stays set until onStop
        // unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the LocalBroadcastManager, so only broadcasts sent
        // through it in this process reach them, and onStop unregisters each one.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio73536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // audioService keeps its reference across onStop, so after a restart this can refresh the
        // controls before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio73536_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        stopBlinking();

        // Unbinds whenever a bind was requested, even before the connection arrived, and resets
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups, which also lets updatePlaybackUi rewrite
        // the title after a restart.
        trackTitleView = null;
        seekBar = null;

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int paletteTextColor) {
        // A -1 toolbar colour leaves the controls' background unchanged; the palette text colour
        // is applied either way, and -1 there means the theme's colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(paletteTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity; onCreate expects it to contain the controls
        // stub and the recycler view.
        setContentView(R.layout.audio_main);
    }
}
