/*
 * Runs a radio playlist screen: a RecyclerView of tracks above play, pause and stop controls,
 * which drive a bound AudioService by sending it action intents. The playlist is either built in
 * onCreate from resource arrays or loaded and expanded by the Radio67975_PlaylistManager service,
 * and results come back as local broadcasts that replace the shown list and hand it to the audio
 * service. Broadcasts from the audio service update the title, time text, seek bar and play/pause
 * buttons, and progressUpdater polls the position once a second while playing. Long-press menus
 * set ringtones after a settings and storage permission flow, share text, manage cached downloads,
 * or fetch track info in the background into two managed dialogs. onStart binds the service and
 * registers the receivers and onStop undoes both, while the service connection callback reconciles
 * this screen's playlist with the one the service holds.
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
 * The activity is its own listener for the control buttons and for row clicks and row context
 * menus coming from PlaylistAdapter, so onClick, onItemClick and onItemContextMenu below all
 * receive calls from views created here or in the adapter.
 */
public class Radio67975 extends MivorioActivity implements
        android.view.View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Last swatch color passed to onToolbarSwatchReady other than -1; it becomes the background of
     * the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Text last given to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText in onSaveInstanceState, restored in onCreate, and compared with the no_track
     * string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold a reference
     * after onStop unbinds. Because binding is asynchronous, nearly every use checks it for null
     * first.
     */
    private AudioService audioService;

    // Receives playback broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the service is not yet connected or is playing another list, every broadcast is
            // dropped here, so this screen repaints only for its own playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and a missing STATE extra makes it fail too, so the sender must always
                // include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state)
                {
                    // Preparing already shows the pause button, takes the title from the service,
                    // stops any pause blinking and forces the time visible, and resets the seek
                    // bar and time text to zero so the new track starts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop and is looked up again only in this
                        // branch, so a stop after a restart is where it is found again; if the
                        // layout has no seekbar view it stays null and only the text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it holds real text; a null status or the
                        // no_track placeholder is kept, so the placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing hands the title and time to updateNowPlaying, which also
                        // restarts the one-second progress updater, then shows the pause button
                        // and makes sure the time text is visible after any blinking.
                        alphaIconHack();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts titleBlinker, which toggles the time text's visibility on each
                    // tick until a later Preparing, Playing or Stopped state stops it and sets the
                    // text visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change repaints all rows because the adapter draws per-row playback
                // state; trackList is assigned in onCreate, so it is used here without a null
                // check.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. It goes to the seek bar only when
                // one was found; the formatted time text is set in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A real text is replaced by an
                // empty one only while the service is stopped and the title holds something other
                // than no_track.
                if (text != null && text.length() != 0) {
                    // While stopped with a status text, clear the text instead of showing the new one.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                // Silently ignore this.
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Created and registered in onStart and unregistered and set to null in onStop; the null check
     * in onStart keeps it from being registered twice across repeated starts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }
    /**
     * Cache service reference set by cacheConnection. CacheSyncTask and the download, reset and
     * delete context actions use it when set, and the download and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache sync task; onStop cancels it and clears the field so no stale task outlives
     * the visible screen.
     */
    private CacheSyncTask cacheTask;

    private static boolean defaultFlag = true;

    /**
     * Connection used by both onStart and playTrack with BIND_AUTO_CREATE and released in onStop.
     * On connect it refreshes the display, restarts the pause blinker if needed, reconciles this
     * screen's playlist with the service's, and consumes any pending auto-play request exactly
     * once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its referenced service read out; the code
            // below checks audioService for null before touching it.
            ServiceBinder mediaBinder = (ServiceBinder) binder;
            audioService = (AudioService) mediaBinder.serviceRef.get();
            serviceBound = true;

            // Our services may have started before we got here, so we
            // must get the proper time and update the UI, or start
            // our progress updater if we are playing.
            isTimeDisplayEnabled();
            updateNowPlaying();

            if (audioService != null) {
                // When the service is already paused on this list at connect time no new Paused
                // broadcast is sent, so the blinker is started here to match what that broadcast
                // would have done.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist mediaPlaylist = audioService.getPlaylist();
                    if (mediaPlaylist != null && mediaPlaylist.size() != 0) {
                        // If the service holds a non-empty list that isSameAs ours, the service's
                        // instance replaces ours and is pushed into the adapter, so both sides
                        // share one object and one current index. A different non-empty service
                        // list is left alone.
                        if (playlist.isSameAs(mediaPlaylist)) {
                            playlist = mediaPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(isCacheSyncEnabled());
                            isCacheSyncEnabled();

                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(mediaPlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                    }
                    isCacheSyncEnabled();

                    // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
                    // -1 when none was given. It is consumed here and wins over
                    // playFirstOnConnect, which is cleared as well before returning.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;

                        return;
                    }

                    if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy, so later null checks do not detect a lost service.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls selectCache and then loadAndMerge with two fixed file names, in that
     * order, and records the bound flag; on disconnect the flag and metadataTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder mediaBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) mediaBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio67975_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
            isCacheSyncEnabled();
        }
    };

    // Blinks the time display while playback is paused.
    private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick flips titleBlinkOn, so the time text alternates between visible and
            // invisible; code that stops the blinker also sets the text visible, so a stop in
            // mid-cycle does not leave it hidden.
            if (timeView != null) {
                if (titleBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Builds share text for one item and wraps it in the listening_to string, or returns an empty
     * string when there is nothing to show, so callers can test the length and pick a fallback.
     */
    private String buildNowPlayingText(AudioItem playing) {
        String nowPlayingText = "";
        if (playing != null) {
            String title = playing.title;
            if (title != null && title.length() > 0) {
                String album = playing.album;
                String artist = playing.artist;
                String year = playing.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Non-empty album, artist and year are added in that order, joined by comma and
                // space inside parentheses. Example: title Song, no album, artist Band, year 1999
                // gives Song (Band, 1999); title Song with all three empty stays Song. When
                // showsUrl() is true the url is appended after a space.
                if (hasAlbum || hasArtist || hasYear) {
                    // Add album/artist/year info to title.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlayingText = title;
                if (playing.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += playing.url;
                }
            }
            else {
                String uri = playing.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = playing.url;
                }
            }
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Stores type and row as the pending request, then applies the ringtone at once if external
     * storage write access is already granted. Otherwise it shows an explanation dialog or asks
     * directly, and onRequestPermissionsResult finishes the work. The type doubles as the
     * permission request code, so the values 1, 2 and 3 must stay in step with the cases there.
     */
    private void requestRingtonePermission(int type, int selectedItemIndex) {
        pendingRequestType = type;
        pendingItemIndex = selectedItemIndex;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Positive asks the system for the permission using pendingRequestType as request
                // code; negative or any other button drops the pending request so a later result
                // cannot act on it.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio67975.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the explanation dialog without a button also drops the pending
                // request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogClickListener, onCancelListener);
                // Both request paths return with the pending fields still set, because
                // onRequestPermissionsResult reads pendingItemIndex once the user answers.
                return;
            }
            else {
                // No explanation needed, we can request the permission.
                // The request code is the ringtone request type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }

        // Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm
        // sounds, any other value does nothing, and the pending request is cleared in every case.
        switch (type) {
            case 1:
                setRingtoneFromItem(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE that isNotPhoneDevice() is true; each
     * failure shows a toast and returns. On success the item, the playlist folder and the type go
     * to SetRingtoneService as extras, and its outcome arrives as RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isNotPhoneDevice() is true when a phone type other than NONE is reported or
                    // no telephony service exists, so this check rejects ringtones only on devices
                    // that report PHONE_TYPE_NONE.
                    if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", track);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException, so callers may pass only the alarm, ringtone and notification
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument, while
     * cancelling the dialog goes to cancelListener; the two permission flows rely on this to clear
     * their pending request on every non-positive outcome.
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
     * -1 in either field means no request is pending. Both are saved and restored across
     * recreation, set when a permission flow starts, and cleared after every permission result or
     * refusal.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource track list must be expanded by the playlist manager; then the list
     * arrives through PlaylistManagerReceiver instead of being built in onCreate, onStop saves it,
     * and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the list are ready;
     * onServiceConnected and updateTrackList clear it after use, and onCreate starts it as false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * bindRequested stops a second bindService call while the first connection is still pending;
     * onStop unbinds when either flag is set and clears both so onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the time-text blink; flipped on every blinker tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Starts a LOAD of the saved JSON playlist in the playlist manager service with a maximum age
     * in milliseconds; onCreate passes 0 while track info is being restored. The result arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
     * resources instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.action.LOAD", null, this,
                Radio67975_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio67975_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a track-info lookup: clears the task and context item, then posts to the UI-thread
     * handler to close progress dialog 3, fill the track-info fields, reset the scroll, mark the
     * dialog as showing and open dialog 2, so it can be called from any thread.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata result) {
        trackInfoTask = null;
        contextItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio67975.this.showDialog(2);

                    // The comparison only selects which diagnostic label is recorded; the dialog
                    // is shown either way.
                    boolean isNewResult = isDifferentFromLastBad(track.url);
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewResult ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Must be accessed only from UI thread.
    private boolean isDifferentFromLastBad(String file) {
        // A null url is never different; a null lastBadHtml makes any non-null url count as
        // different.
        return (file != null && !file.equals(lastBadHtml));
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise checks that
     * a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private static boolean alphaIconHack() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Text shown by track-info dialog 2 in onPrepareDialog and saved in onSaveInstanceState; a
     * null or empty field hides its whole section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Fills the dialog fields from the item and, when given stream metadata other than the empty
     * instance, from the stream status. Artist, album and year are always set empty here, so those
     * dialog sections stay hidden, and the description is taken from the item.
     */
    private void applyTrackInfo(AudioItem track, StreamMetadata result) {
        if (result != null && result != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? track.title + separator + separator + result.getSongTitle() : track.title;
            // A status of 0 is shown as offline and any other value as online, followed by current
            // and unique listeners, peak, maximum and bitrate, one per line. The song title, when
            // non-empty, is added to the item title after a blank line.
            trackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Scroll offset of dialog 2, read from the live scroll view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a fresh result.
     */
    int trackInfoScrollY;

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute dereference it with no
         * null check.
         */
        Radio67975 activity;

        /**
         * Runs off the UI thread and reads the activity's fields directly. For each item with a
         * cache entry, a cached flag is cleared when the cache is not writable or the file is
         * missing, and a DOWNLOADED entry is flagged cached if its file exists or reset to NONE
         * otherwise. The loop stops early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheWritable = NetworkState.isCacheAvailable();
                boolean downloadingEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item is the service's only when the service plays this list;
                    // otherwise AudioItem.empty() is used so no row matches as selected.
                    boolean isSelectedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selectedItem = isSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int x = 0; x < trackCount && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item == null) {
                            continue;
                        }

                        String path = item.url;
                        boolean isSelectedItem = item.isSameAs(selectedItem);
                        if (activity.cacheService.hasCacheEntry(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                boolean remove = true;
                                if (cacheWritable && activity.cachedFileExists(cacheItem.fileName)) {
                                    remove = false;
                                }
                                if (remove) {
                                    activity.cacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheWritable && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(path, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the cache item fetched before the updates
                            // above, so a DOWNLOADED entry just reset to NONE still counts as
                            // DOWNLOADED here and takes neither branch below.
                            CacheItem.CacheState oldCacheState = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream; otherwise they stay
                            // queued.
                            if (downloadingEnabled && oldCacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                            }
                            else if (oldCacheState == CacheItem.CacheState.PLAYING
                                    || oldCacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A row still marked playing or streaming that is not the
                                // service's current item of this list is set to STOPPED, clearing
                                // marks left by earlier tracks.
                                if (!isSelectedPlaylist || !isSelectedItem) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item mirrors the player: STREAMING or PLAYING while playing,
                        // PAUSED while paused. In any other player state the continue skips the
                        // update and leaves the row's state as it was.
                        if (isSelectedPlaylist && isSelectedItem) {
                            CacheItem.CacheState newCacheState;
                            AudioCacheService aService;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    aService = activity.cacheService;
                                    newCacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newCacheState = CacheItem.CacheState.PLAYING;
                                    aService = activity.cacheService;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                newCacheState = CacheItem.CacheState.PAUSED;
                                aService = activity.cacheService;
                            }
                            else {
                                continue;
                            }
                            aService.setItemStatus(path, newCacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound audio service only the cached-file checks run; play-related
                    // states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int x = 0; x < trackCount && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item == null) {
                            continue;
                        }

                        String path = item.url;
                        if (activity.cacheService.hasCacheEntry(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                boolean remove = true;
                                if (cacheWritable && activity.cachedFileExists(cacheItem.fileName)) {
                                    remove = false;
                                }
                                if (remove) {
                                    activity.cacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheWritable && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(path, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The changed flag is boxed so onPostExecute can decide whether the list needs
            // repainting.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread; a cancelled task, no change or a missing list view skips the
            // repaint.
            if (!isCancelled() && changed.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lookup that feeds dialog 2: stored when onPrepareDialog starts it, cancelled by the progress
     * dialog's cancel listener and in onDestroy, and cleared when the result is shown.
     */
    private Cancelable trackInfoTask;
    /**
     * Item whose info is being fetched; saved as GettingTrackInfo so a recreated activity treats a
     * lookup as pending and onPrepareDialog can restart it.
     */
    AudioItem contextItem;

    /**
     * True from showTrackInfo until dialog 2's OK button or cancel; saved across recreation so the
     * dialog's contents and scroll can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Compared with an item url by isDifferentFromLastBad and restored from LastBad7Html in
     * onCreate.
     */
    volatile String lastBadHtml;

    /**
     * Moves the playlist's current index, looks the row up through the adapter, and when both the
     * item and the service exist hands the playlist to the service, turns auto-play off and starts
     * the service's play action with TRACK_INDEX. The index move stays even when nothing is
     * started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is cast to PlaylistAdapter, the type updateTrackList installs; before that
        // runs it is null and no track is found.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent1.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                startService(intent1);

                // titleView is set to null so that updateNowPlaying, which sets the title only
                // while titleView is null, takes the new track's title from the service;
                // setTrackTitle then finds the view again.
                titleView = null;
                // Not yet bound: binds with the same play intent and lets onServiceConnected
                // refresh the display. Already bound: refreshes it immediately.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent1, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu is built or when refresh
     * is removed, in which case animation requests are deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the menu existed; onCreateOptionsMenu
     * replays it and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable lists.
     */
    private boolean refreshNeeded;

    private CacheListeners metadataTask;

    /**
     * List this screen shows. It can be replaced by the service's matching instance on connect, or
     * by a freshly loaded or expanded list from the playlist manager.
     */
    private Playlist playlist;

    /**
     * View references looked up lazily. onStop clears seekBar and titleView so they are found
     * again after the screen restarts.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll position from it.
     */
    View trackInfoView;

    /**
     * Cached control buttons; updatePlayPauseButtons looks up play and pause again while these are
     * still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    /**
     * Parent navigation is reported reachable only when the shared theme check for material
     * passes.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio67975_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    int themeColor = -1;

    /**
     * 0xdfffffff is white with alpha 0xdf, that is 223 of 255 or about 87% opacity;
     * applyToolbarColors replaces both values.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;

    /**
     * One toast reused by showToast, so rapid mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Looks up time_current on first use and silently does nothing when the layout lacks it.
     */
    private void setTimeText(String string) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(string);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the latest text is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int customTextColor) {
        // -1 means no swatch: the controls keep their background, but the text colors are still
        // applied below.
        if (swatchRgb != -1) {
            toolbarSwatchColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(customTextColor);
    }

    /**
     * Chooses the text color, either from the toolbar theme (-1) or the given value, then derives
     * the tint from the theme's active color with the text color as fallback. The buttons, title
     * and time below are all colored with the text color.
     */
    private void applyToolbarColors(int customTextColor) {
        // -1 means: take the text color from the toolbar theme.
        if (customTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = customTextColor;
        }

        toolbarTintColor = toolbarTextColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // These locals shadow the cached button and view fields, which are left unchanged here;
        // each view is skipped when the layout lacks it.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages are ignored, and the single toast is created on first use.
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
     * Applies the repeat mode to the service and to our playlist, then stores its name under
     * REPEAT_MODE in the getPreferences7 file, which PlaylistManagerReceiver reads when a new list
     * arrives. commit() writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPreferences7();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on our playlist and also on the service's playlist object, which
     * matters when the service holds a different instance. The name is stored under PLAYLIST_MODE
     * and read back by getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist mediaPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPreferences7();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the service position on the seek bar and time text, then reposts itself after 1000 ms
     * while the service reports playing, so it stops by itself once playback ends. A position of
     * -1 means not started: the time shows 0:00 and -1 still goes to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isTimeDisplayEnabled();
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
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
     * True only with a connected service whose playlist isSameAs ours; it does not check whether
     * audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows pause and hides play when stayAwake is true and the service holds this list, otherwise
     * the reverse. Example: a Preparing broadcast passes true, so play becomes GONE and pause
     * VISIBLE.
     */
    private void updatePlayPauseButtons(boolean stayAwake) {
        boolean shouldStayAwake = (stayAwake && isPlayingThisPlaylist());

        ImageButton playView = playButton;
        if (playView == null) {
            playView = (ImageButton) findViewById(R.id.play);
            playButton = playView;
        }

        if (playView != null) {
            if (shouldStayAwake) {
                playView.setVisibility(View.GONE);
            } else {
                playView.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pauseView = pauseButton;
        if (pauseView == null) {
            pauseView = (ImageButton) findViewById(R.id.pause);
            pauseButton = pauseView;
        }

        if (pauseView != null) {
            if (shouldStayAwake) {
                pauseView.setVisibility(View.VISIBLE);
            } else {
                pauseView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is connected and holds this list; it is safe to call
     * repeatedly from the connection callback, broadcasts and onStart.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // If no status text set, set it to the now-playing track.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // NOTE: If progress is -1 the track has not started playing yet.
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    setTimeText("0:00");
                }

                // Restarts the progress updater. A copy still queued is removed first, so calling
                // this repeatedly while playing keeps a single updater.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Player was already started.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Button state follows isPlaying, so a paused service, or one holding no track, shows
            // the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Below Android M (API 23) no runtime grant exists for writing system settings, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = (Settings.System.canWrite(this));
        }
        return canWrite;
    }

    /**
     * Stores the pending request and asks the user to confirm; on OK it opens the system
     * write-settings screen with request code 50, and onActivityResult checks the result and
     * resumes the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int selectedItemIndex) {
        pendingRequestType = type;
        pendingItemIndex = selectedItemIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is a fixed string; the settings screen opens for
                        // whatever package that string names.
                        i.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data)
    {
        // 50 matches the request code used when opening the write-settings screen. If access is
        // now granted and a request is pending, the flow moves on to the storage permission step;
        // a refusal drops the pending request.
        if(requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    // Pending request on Write Settings is confirmed.
                    requestRingtonePermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes by requestRingtonePermission;
        // the row comes from pendingItemIndex. An empty grantResults, as from an interrupted
        // request, counts as denied, and the pending fields are cleared after every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private boolean isNotPhoneDevice()
    {
        // Returns true when no telephony service is available or the device reports a phone type
        // other than PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and list, restores the saved state, then builds the playlist from
     * resource arrays or hands loading to the playlist manager. Binding to the audio service waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio67975_activity_title);

        // The music_controls stub is inflated with radio_controls; setInflatedId(NO_ID) makes the
        // inflated root keep its own id from that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The recycler view is required; trackList is used without null checks in several
        // handlers.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }

        boolean trackInfoPending;
        // trackInfoPending becomes true when dialog 2 was showing or a lookup was under way
        // (GettingTrackInfo saved); it forces a fresh playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            contextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            // The restored title is set now so it appears before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not auto-play again; -1, the
        // default, means no track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // While the manager is already loading or expanding, its broadcast will supply the list,
        // so the list is only created here when it is idle.
        if (!Radio67975_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio67975_track_types,
                    R.array.Radio67975_track_files);
            // An expandable list gets the refresh action and is loaded by the manager. The age
            // passed is 86400000 ms, which is 24 hours, so a saved list younger than a day can be
            // reused; it is 0 while track info is pending.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload regardless of age when track info is being restored.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A fixed list is built synchronously from the track resource arrays with the
                // stored shuffle mode, repeat OFF and the class name as id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio67975/radio_playlist_151528_130378_67975";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio67975_track_files,
                        R.array.Radio67975_track_titles,
                        R.array.Radio67975_track_descriptions,
                        R.array.Radio67975_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        }
        else {
            // On a fresh start expandability is computed again; after recreation the saved value
            // stands. A running expansion resumes the refresh animation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio67975_track_types,
                        R.array.Radio67975_track_files);
            }
            if (Radio67975_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The cast assumes the window service returns a WindowManager.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme, since no swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected decodes. Example: long-pressing row 5 with sharing allowed adds an
     * item with group 4 and id 5. Track info is offered only for an existing item.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNotPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	public void onClick(View arg0) {
        // Dispatches on the view id; play, pause and stop need a connected service and do nothing
        // without one.
        if (arg0 == null) {
            return;
        }

		int itemId = arg0.getId();
		if (itemId == R.id.play)
		{
            // Play hands our playlist to the service, then resumes from its current index, or 0
            // with no playlist, with player type 3 as an extra.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio67975");
            }
		}
		else if (itemId == R.id.pause)
		{
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
		}
		else if (itemId == R.id.stop)
		{
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
		}
        else if (itemId == R.id.prev)
        {
            // Previous and next go through the service when it holds this list; otherwise they
            // only move our list's current index and repaint, or show a toast when there is no
            // list.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (itemId == R.id.next)
        {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (itemId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode and
            // announces the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (itemId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF.
            Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (oldMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a
        // lookup. Both are managed dialogs, so onPrepareDialog fills or starts them each time they
        // are shown.
        switch (id) {
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Radio67975.this.showingTrackInfo = false;
                                }
                            })
                            .create();

                    return dialog;
                }
            case 3:
                {
                    // Cancelling the progress dialog cancels a running lookup and removes the
                    // dialog so the next request creates a fresh one; with no task running nothing
                    // is removed.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                contextItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the superclass. The two shuffle items set the mode but leave
        // handled false, so the superclass also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position and current track, asks the playlist manager to
            // expand the list, and starts the refresh animation.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio67975");

                Analytics.trackDiagnostic("Radio", "Refresh", null);

                handled = true;
                break;

            // Repeat items are handled only when a playlist exists; otherwise they fall to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // The share text prefers the service's current track, then our playlist's current
                // item through buildNowPlayingText; when both give nothing, listening_to is filled
                // with the theme color's name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Build string for currently playing track.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        // The no_track placeholder is never shared; the track url may still be
                        // added when showsUrl() is true.
                        if (!(nowPlayingText.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    // Add the track's address to the string.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = buildNowPlayingText(item1);
                    }
                }

                String text1 = text;
                if (text1.length() == 0) {
                    String colorName = ColorNames.getName(this, themeColor);
                    text1 = this.getString(R.string.listening_to, colorName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text1);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show-as-action 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share is kept on the toolbar with
        // its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set, and a deferred animation
        // request is replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                updateRefreshAction();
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and stops the blinker before the activity goes; the service binding
        // and receivers were already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        contextItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the row position set in
        // onItemContextMenu; an id of -1 goes straight to the superclass. A listed group whose
        // condition fails breaks out and reaches the final return true; unlisted groups go to the
        // superclass.
        int itemId = item.getItemId();
        int groupId = item.getGroupId();
        if (itemId != -1) {
            switch (groupId) {
                // Ringtone-type actions first need write-settings access on Android M and later,
                // then storage permission; both steps remember type and row in the pending fields.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // Share builds the text from the chosen row and falls back to the theme color
                // name; a missing row or playlist shows a toast instead.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    String colorName = ColorNames.getName(this, themeColor);
                                    text = this.getString(R.string.listening_to, colorName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Track info stores the row in contextItem and opens progress dialog 3;
                // onPrepareDialog for dialog 3 starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            contextItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:    // Download, then play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Builds a service play intent for this row as a PendingIntent and
                            // gives it to the cache download, so playback starts once the file is
                            // ready. It also carries a PendingIntent that reloads the saved
                            // playlist; each PendingIntent gets its own code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            String title = track.title;
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio67975_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio67975_PlaylistManager.createLoadIntent(this, "Radio67975_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playTrack = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playTrack != null) {
                                // Prefers the bound cache service; otherwise the same request goes
                                // out as a DOWNLOAD intent with AUTOPLAY set and the play
                                // PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.url, false, true, playTrack);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
                                    dlIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", playTrack);

                                    startService(dlIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio67975");
                                return true;
                            }
                            // getService returned null; the toast reports it and the selection
                            // still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:    // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Only downloadable, non-live items are downloaded, through the bound
                            // cache service or else a DOWNLOAD intent with AUTOPLAY false.
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.url);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
                                    dlIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                    startService(dlIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case 13:    // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.url);
                                return true;
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row and record a play event.
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio67975");
                    return true;
                case 16:    // Pause
                    // Pause and stop act only when this row is the current one of the list the
                    // service holds; otherwise they fall through to the final return true.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean isPlayingThisTrack = (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId));
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;
                case 17:    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean isPlayingThisTrack = (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId));
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;
                case 18:    // Reset playback position
                    // For the current row, resets the player position and the cached progress; for
                    // other rows only the cached progress is reset, which needs a bound cache
                    // service.
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        boolean isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean isPlayingThisTrack = (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId));
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            updateAdapter = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                                updateAdapter = true;
                            }
                        }

                        // true is returned inside the adapter check; otherwise control still
                        // reaches the final return true.
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:    // Delete cached file
                    // Deletes the cached file through the bound cache service, or else with a
                    // DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(track.url);
                                return true;
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
                                startService(dlIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio67975");
    }

    private void updateRefreshAction() {
        // Expands the refresh action view as the busy indicator when the item exists; otherwise
        // the request is deferred through startProgressWhenActionReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears any deferred request, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 if none, under listIndex, plus the playlist's
     * player state and current index, in this activity's private preferences; updateTrackList
     * scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int target_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (target_index == RecyclerView.NO_POSITION)
                target_index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", target_index);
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
     * Hands the manager a list built with the same folder and settings as onCreate, then starts
     * EXPAND with the four resource array ids and the JSON file name, asking it to save after
     * expanding. Completion comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both
     * of which stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio67975_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio67975/radio_playlist_151528_130378_67975";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio67975_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio67975_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio67975_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio67975_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio67975_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio67975_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it, scrolls to
     * the saved listIndex, then handles any pending auto-play once the service is connected.
     */
    private void updateTrackList()
    {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio67975));
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int target_index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(target_index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack plays only when the service is stopped, or paused on a different list,
            // and is consumed either way. Example: service paused on this list, autoPlayTrack 2:
            // nothing plays but it becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no auto-play and no play-first request the method returns here, leaving
                // playFirstOnConnect untouched.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private int autoPlayTrack = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause, so returning to the screen restores the scroll.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, the trackInfoShoutcast status text,
                // description) is shown with its heading and divider only when its text is
                // non-empty; a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String alertTitle = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        titleText.setText(alertTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is done.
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

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the background lookup for the track info dialog. Streams use StreamInfoTask,
            // assets use MetadataLoader on an opened file descriptor, and anything else uses
            // RemoteInfoTask. Each stores itself in trackInfoTask so cancelling the progress
            // dialog can stop it. The result ends in showTrackInfo.
            case 3:
                {
                    final AudioItem track = contextItem;
                    if (track != null) {
                        MetadataListener listener;
                        if (track.type.isLiveStream()) {
                            // A live stream whose url equals lastBadHtml skips the network lookup
                            // and shows the dialog with empty stream metadata.
                            if (isDifferentFromLastBad(track.url)) {
                                contextItem = track;
                                StreamInfoTask task = new StreamInfoTask(new Radio67975_StreamInfoListener(this, track));
                                trackInfoTask = task;
                                task.execute(new String[]{track.url});
                                return;
                            }
                            showTrackInfo(track, StreamMetadata.empty());
                            return;
                        }

                        // Non-stream items use a metadata listener that reports back to this
                        // activity; assets are read locally and anything else is fetched by url.
                        contextItem = track;
                        listener = new Radio67975_MetadataTrackInfoListener(this, track);
                        if (track.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(listener);
                            trackInfoTask = loader;
                            try {
                                String uri = track.url;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // The asset path is folder/url when the playlist has a non-empty
                                // folder, else the url alone. Example: folder a and url b.mp3 give
                                // a/b.mp3.
                                String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + uri : uri;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                                return;
                            } catch (IOException e) {
                                // When the asset cannot be opened the task and item are cleared
                                // and an error runnable is posted instead of the dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                contextItem = null;
                                if (handler != null) {
                                    handler.post(new Radio67975_AssetErrorTrackInfoRunnable(this, track));
                                }
                                return;
                            }
                        }
                        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{track.url});
                        return;
                    }

                    // With no context item an error runnable is posted and a diagnostic recorded.
                    if (handler != null) {
                        handler.post(new Radio67975_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds to AudioService with a START intent unless bound or already requested, and registers
     * the three local receivers once each; onStop undoes all of it. updateNowPlaying finally
     * refreshes the display from any service reference still held from an earlier binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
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
     * Handles the playlist manager's results: a loaded or expanded list replaces ours,
     * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // selectNewPlaylist is computed before playlist is replaced, so it compares
                    // against the old list: the service adopts the new one only if it had none or
                    // held this screen's list. The stored repeat name must be a RepeatMode
                    // constant or valueOf throws.
                    boolean selectNewPlaylist = audioService != null && (audioService.getPlaylist() == null
                            || (audioService.getPlaylist().isSameAs(playlist)));

                    // A newly loaded playlist takes the stored repeat mode.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences7().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    final Playlist newPlaylist = Radio67975_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // syncPlaylist aligns the new list's current index and player state with
                        // the service before the adapter sees it; savePlaylist then writes it out
                        // through the manager.
                        syncPlaylist(playlist);

                        updateTrackList();
                        savePlaylist();

                        if (selectNewPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }

                        alphaIconHack();
                        isTimeDisplayEnabled();
                        updateNowPlaying();

                        if (audioService != null) {
                            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                        isCacheSyncEnabled();
                    }
                }
                else if ("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                }
                else if ("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same as the loaded case, except the list is not saved here and the
                    // now-playing display and blinker are not refreshed.
                    boolean selectNewPlaylist = audioService != null && (audioService.getPlaylist() == null
                            || (audioService.getPlaylist().isSameAs(playlist)));

                    // A newly expanded playlist takes the stored repeat mode.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences7().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    final Playlist newPlaylist = Radio67975_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncPlaylist(playlist);

                        updateTrackList();

                        if (selectNewPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        isCacheSyncEnabled();
                    }

                    // The animation stops even when no list came back.
                    stopRefreshAnimation();
                }
                else if ("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                }
                else if ("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    String name = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                    if (name != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(name);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;

                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;

                            default:
                                break;
                        }
                    }

                }
            }
    }

    /**
     * Points the service at the new list, keeping its current track. A service list that differs
     * and is unrelated to the new one leaves both untouched.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // Callers assign playlist = newPlaylist first, so the equals test below compares the
            // service's list with the new one; when they are equal the index search is skipped.
            if (audioPlaylist != null) {

                // Replace our stale playlist with our new one.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // Example: the service list's current index is 4, but its item there no longer
                    // matches getCurrentItem(); currentIndex is reset to -1 and searched for by
                    // item and then by url, staying -1 if neither finds it.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                    }
                    // An index that was not found leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // Change to the current track on our new list.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, which savePlaylistState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The intent carries only the file name; the list itself is handed over with
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio67975.PlaylistManager.action.SAVE", null, this,
                Radio67975_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio67975_playlist.json");

        Radio67975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the three receivers, and drops view references so onStart
     * can redo it all.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio67975_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Removes queued progress updates before the screen stops.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        stopRefreshAnimation();
    }

    /**
     * For expandable lists, resumes according to the manager's stored status: EXPANDED starts a
     * new expansion, SAVED reloads if older than 24 hours, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio67975_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preferences file named by KEY_AUDIO_ACTIVITY holding the shuffle and repeat modes; separate
     * from getPreferences(MODE_PRIVATE), which holds the list position and current track.
     */
    private SharedPreferences getPreferences7() {
        return getSharedPreferences(KEY_AUDIO_ACTIVITY, MODE_PRIVATE);
    }

    /**
     * A stored shuffle mode wins; without one, our playlist's mode, then the service's, then
     * SEQUENTIAL. Example: nothing stored, no playlist and no service gives SEQUENTIAL. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getPreferences7();
        String savedMode = (settings != null) ? settings.getString(KEY_PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves everything onCreate restores. GettingTrackInfo is written only while a lookup is
        // pending, so its absence restores as no pending item.
        super.onSaveInstanceState(savedInstanceState);

        if (contextItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", contextItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 is showing; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);
    }

    /**
     * Preferences file name and the two keys for the stored shuffle and repeat mode names.
     */
    private static final String KEY_AUDIO_ACTIVITY = "com.mivorio.dev130378.app151528.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Package-level static helpers that let the listener and runnable classes in this package
     * reach private members; each takes the activity instance to act on.
     */
    static void showStreamInfo(Radio67975 radio, AudioItem item, StreamMetadata result) { radio.showTrackInfo(item, result); }
    static void resetTrackInfoScroll(Radio67975 radio) { radio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Radio67975 radio) { radio.trackInfoTask = null; }
    static void clearTrackInfoItem(Radio67975 radio) { radio.contextItem = null; }
}
