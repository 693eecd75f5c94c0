/*
 * Shows a radio playlist built from the app's track resources and drives playback through a bound
 * AudioService, mirroring its state in the play and pause buttons, seek bar, elapsed time and
 * title. The playlist arrives through Radio13320_PlaylistManager: onCreate either asks it to load
 * the saved JSON file or builds the list at once, and PlaylistManagerReceiver swaps in each loaded
 * or expanded result, syncs it with the service and refreshes the RecyclerView adapter. Row
 * context menus carry the action in the group id and the playlist index in the item id, covering
 * track info dialogs, sharing, setting sounds after permission checks and cache downloads. onStart
 * binds the service and registers the local broadcast receivers that onStop removes again, so the
 * receivers are active only between those two calls.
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

public class Radio13320 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * -1 marks an unset theme color; onCreate replaces it with ColorNames.getDefault, and both
     * share actions use its name as fallback text when no track text can be built.
     */
    int themeColor = -1;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;

    private static boolean initialized;
    /**
     * Set once by the static initializer and shared by all instances; isParentReachable asks it
     * whether this activity has the "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker;

    static {
        initialized = true;
        parentChecker = new MivorioActivity.ThemeHelper();
    }

    /**
     * Obtained in playbackConnection from the binder's serviceRef and cleared in onDestroy; it is
     * null until the first connection, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * serviceBinding is set just before each bindService call, in onStart and in playTrack, and is
     * cleared by onStop, not by the connection callback; together with serviceBound it lets
     * onStart skip a second bind and lets onStop unbind a connection that is still pending.
     */
    private boolean serviceBinding = false;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Cancelable loaderTask;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in onItemContextMenu
     * and are checked again in onContextItemSelected; as initialised, share is the one gated entry
     * that is enabled, and the ringtone entry also needs a phone.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned to the bar
     * or removed from the menu.
     */
    private boolean shareVisible = true;

    private SeekBar progressBar;
    private TextView titleView;
    private TextView timeView;
    /**
     * Flipped by each blinkHelper tick, so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkOn = false;

    /**
     * refreshAvailable keeps the refresh item in the options menu; onCreate sets it from whether
     * the playlist can be expanded from the resource arrays.
     */
    private boolean refreshAvailable;
    /**
     * Records that an animation was requested before refreshMenuItem existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag survives recreation through the saved
     * instance state.
     */
    private boolean refreshAnimating;
    /**
     * Null until the menu is built and whenever the refresh item was removed; starting and
     * stopping the animation both check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created together with the activity, so its posts run on the main thread; track info results
     * reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 when no display was returned.
     */
    private int rotation = -1;

    // Toolbar colors
    private int toolbarColor;
    /**
     * ARGB tint for the toolbar controls and texts, replaced by applyToolbarColor; accentColor is
     * recomputed there from the toolbar theme.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so onStart cannot register a second copy.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Obtained in onCreate; all three receivers are registered through it, so they hear only
     * intents sent through LocalBroadcastManager within the app.
     */
    private LocalBroadcastManager broadcastManager;

    // Set when information about a track is pending
    AudioItem pendingItem;
    /**
     * The running stream, metadata or remote info loader; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and nulled by showTrackInfo when results arrive.
     */
    Cancelable trackInfoTask;

    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with the
     * no_track string to decide whether stopped playback clears the title.
     */
    private String statusText;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Info about currently displayed track info dialog
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel; saved and restored
     * with the text fields below, which onPrepareDialog reads to fill dialog 2.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog; captured from the live view in onSaveInstanceState,
     * restored in onCreate and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Stream whose track info could not be read; it is not queried again
    volatile String lastBadHtml;

    // Request code used with requestPermissions
    private int pendingRequestCode = -1;
    /**
     * The playlist index to set as a sound. Both pending fields are -1 when nothing is pending,
     * are saved in the instance state, and carry the request across the permission prompt or the
     * system write-settings screen.
     */
    private int pendingTrackIndex = -1;

    /**
     * Result of Playlist.isExpandable on the track resource arrays; it decides between the manager
     * round trip and building the list directly, and onRestart and onStop act on the manager only
     * when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or onServiceConnected starts track 0 and clears it.
     */
    private boolean playFirstPending;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * and reset by whichever of onServiceConnected or refreshPlaylistView runs first with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reused by showToast so successive messages go through one toast object.
     */
    private Toast toast = null;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the UI
            // refresh and the playlist hand-off below both allow for a null result.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons in line with the service's current state as soon as
            // the connection forms.
            updateNowPlayingUi();

            // Playback left paused on this playlist restarts the blinking time that onStop
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Associate the audio service with the adapter in case the app was killed while music was playing
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes over this activity's playlist; a non-empty one is left
                // alone unless isSameAs says it holds the same list, in which case the activity
                // adopts the service's own instance so the index and player state the service
                // tracks appear in the list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play from the launch intent wins over playFirstPending, and the values used
                // are cleared afterwards so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Same binder pattern as playbackConnection; the cache file is selected first and then
            // this activity's own cache file is merged in through loadAndMerge.
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Radio13320_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loaderTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private PeriodicRunner blinkHelper = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (timeBlinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time every second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a service there is nothing to show and the loop ends here until
            // updateNowPlayingUi posts it again.
            if (audioService == null)
                return;

            // onStop nulls progressBar, so the view is looked up again after a restart.
            if (progressBar == null)
                progressBar = (SeekBar)findViewById(R.id.seekbar);

            if (progressBar != null) {
                int position = audioService.getPosition();

                // getPosition returns -1 when there is no position, and the time then reads
                // "0:00".
                if (position != -1) {
                    progressBar.setProgress(position);
                    setTimeText(getShuffleModeTimeText(position));
                }
                else {
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposted every 1000 ms only while playing, so pausing or stopping ends the loop
                // by itself; updateNowPlayingUi, called on the Playing state, starts it again.
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressRunnable, 1000L);

                return;
            }

            // Without a seek bar only the time text is updated, and the loop is reposted on
            // timeView instead.
            int position = audioService.getPosition();

            if (position != -1)
                setTimeText(getShuffleModeTimeText(position));
            else
                setTimeText("0:00");

            if (audioService.isPlaying())
                timeView.postDelayed(progressRunnable, 1000L);
        }
    };

    // Builds the share text: title, optional album/artist/year in parentheses, and the URI of remote items
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with album "LP" as well it becomes "Song (LP, Band, 1999)". With none of
                // the three the title stands alone.
                result = title;

                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // Items whose showsUrl is true also get a space and item.url appended after the
                // title and any parenthesis.
                if (item.showsUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.url;
                }
            }
            else {
                // Without a title the URL alone is used; a null or empty URL leaves the result
                // empty.
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    result = item.url;
                }
            }
        }

        // An empty result stays empty instead of being formatted into listening_to, which is what
        // both share paths test before falling back to the theme color name.
        if (result.length() > 0)
            result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Stores the request so the permission callbacks can finish it. Without WRITE_EXTERNAL_STORAGE
     * it either explains and asks through showConfirmDialog or asks directly, then returns,
     * leaving onRequestPermissionsResult to call setRingtoneForTrack with pendingTrackIndex. With
     * the permission held, request codes 1, 2 and 3 become the ringtone, notification and alarm
     * types, the same numbers onItemContextMenu uses as group ids. Callers check canWriteSettings
     * before calling.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read when the button is pressed and still holds the
                                // code stored above; the negative button, any other button and
                                // cancelling all clear both pending fields.
                                ActivityCompat.requestPermissions(Radio13320.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Any other request code sets nothing but still clears the pending fields below.
        switch (requestCode) {
            case 1:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Loads the saved playlist if it is not older than the given age
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The LOAD request names the saved JSON file and the maximum age; the manager answers with
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver,
        // the latter leading to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.action.LOAD", null, this, Radio13320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13320_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        this.startService(intent);
    }

    /**
     * Clearing trackInfoTask and pendingItem first means onSaveInstanceState no longer stores the
     * item and a cancel of the progress dialog finds nothing to cancel; the dialog work itself is
     * posted to handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        // Publish the results to UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismisses and discards the progress dialog (id 3) before the info dialog (id 2)
                // is shown, so the next showDialog(3) builds a fresh one.
                removeDialog(3);

                String lineSeparator = System.getProperty("line.separator");

                String metadataString = "";
                String titleString = "";

                // StreamMetadata.empty() is compared by reference and stands for no stream data.
                // Example: item title "Jazz" and song title "Tune" give "Jazz", a blank line, then
                // "Tune"; without a song title the item title is used alone.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    if (metadata.getSongTitle().length() > 0) {
                        titleString = (item.title + lineSeparator + lineSeparator + metadata.getSongTitle());
                    }
                    else
                        titleString = item.title;

                    // Five lines joined by the system line separator: online or offline depending
                    // on whether status is nonzero, then current and unique listeners, peak,
                    // maximum and bitrate.
                    metadataString =
                            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                    + lineSeparator +
                                    (getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)) + lineSeparator +
                                    (getString(R.string.metadata_peak_listeners, metadata.peakListeners)) + lineSeparator +
                                    (getString(R.string.metadata_max_listeners, metadata.maxListeners)) + lineSeparator +
                                    (getString(R.string.metadata_bitrate, metadata.bitrate));
                }
                else {
                    titleString = item.title;
                    metadataString = "";
                }

                // Artist, album and year are emptied so onPrepareDialog hides those rows; title,
                // the stream lines and the item's description are the parts that can show.
                trackInfoTitle = titleString;
                trackInfoShoutcast = metadataString;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                // Show trackInfoView dialog
                showingTrackInfo = true;
                // onPrepareDialog fills dialog 2 from the fields written above, so they must be
                // set before this call.
                showDialog(2);

                // The diagnostic label reflects whether item.url differs from lastBadHtml.
                Analytics.trackDiagnostic("Radio", "Show Track Info", isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Writes the mode to the activity's playlist and separately to the service's playlist, since
     * the two can be different objects; the name saved under PLAYLIST_MODE is what getShuffleMode
     * reads first. commit writes synchronously, and a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;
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
     * Same pattern as setPlaylistMode for repeat mode, saved under REPEAT_MODE;
     * PlaylistManagerReceiver reapplies that saved value to every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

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
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or a touch outside runs cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean pauseState) {
        // The pause button shows only when the caller reports playing and the service plays this
        // activity's playlist; playback of another list leaves the play button visible here.
        boolean showingPause = pauseState && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedOnDisk(String path) {
        // True when the cache service is bound and the file at its cache path for this name
        // exists; a null or empty name gives false without touching the service.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    private boolean isNewTrackInfoHtml(String html) {
        // A null URL counts as not new, so no stream lookup starts for it; any other URL is new
        // unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private static String getShuffleModeTimeText(int milliSeconds) {
        // Formats a millisecond position through TimeFormatter; the shuffle mode plays no part.
        return TimeFormatter.format(milliSeconds);
    }

    /**
     * Used when canWriteSettings is false. Stores the pending request, then sends the user to the
     * system write-settings screen for this package with request code 50; onActivityResult
     * rechecks canWriteSettings and, if granted, resumes setTrackAsSound with the stored values.
     * Any other answer clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    // Merges the state of the service's playlist into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService == null || updatedPlaylist == null)
            return;

        final Playlist servicePlaylist = audioService.getPlaylist();

        // When the service holds no playlist, the updated one is simply handed over below.
        if (servicePlaylist != null) {

            // At the call sites playlist already refers to updatedPlaylist, so this asks whether
            // the service holds a different object. A different object describing another list is
            // left untouched and the method returns without handing anything to the service.
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSameAs(updatedPlaylist))
                    return;

                // The service's index is trusted only if it points at the item the service is
                // actually playing; otherwise that item is looked up in the updated list, first as
                // an item and then by URL. Example: the service reports index 4 but its current
                // item sits at 2 in the new list, so 2 is set. An index of -1 or an invalid one
                // leaves the updated list's index unchanged.
                int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

                // Make sure reported index actually matches our currently set AudioItem
                if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        servicePlaylistIndex = updatedPlaylist.indexOf(item);

                        if (servicePlaylistIndex == -1)
                            servicePlaylistIndex = updatedPlaylist.indexOfUrl(item.url);
                    }
                    else
                        servicePlaylistIndex = -1;
                }

                if (updatedPlaylist.isValidIndex(servicePlaylistIndex))
                    updatedPlaylist.setCurrentIndex(servicePlaylistIndex);
            }

            // The player state is copied even when the service already holds this very object.
            updatedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(updatedPlaylist);
        audioService.playerType = 3;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created lazily with empty text and then
        // reused for every later message.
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

    private void setTimeText(String text) {
        // Looks the view up lazily; this reference is kept across onStop, unlike titleView and
        // progressBar, which onStop clears.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void applyToolbarColor(int statusBarColor) {
        // -1 means no color was supplied: the text color then comes from the toolbar theme
        // attribute, and if the theme has none the previous textColor stays. Otherwise the
        // supplied color is used directly.
        if (statusBarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                statusBarColor = textColor;
            }
        }
        else
            this.textColor = statusBarColor;

        // The accent starts as the text color and is replaced by the theme's active color when a
        // toolbar theme exists.
        accentColor = textColor;

        // Always set the accent color
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), textColor);

        ImageView iv;

        // Play, pause and stop icons are tinted with SRC_IN and the title and time texts
        // recolored; views missing from the layout are skipped.
        iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(textColor);

        iv = (ImageView)findViewById(R.id.stop);

        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    }

    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for the ringtone type, that the device has a phone;
        // each failure shows a long toast and stops. Otherwise SetRingtoneService receives the
        // item, the playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private void setTrackTitle(String title) {
        // Set last track title in case activity is being paused
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The index is stored in the playlist first and the item taken from the adapter; with no
     * adapter or no item nothing is sent. Playback starts only with a service reference: the
     * playlist is handed over and a play intent carries TRACK_INDEX.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(playlistIndex) : null;

        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlistIndex);

            this.startService(intent);

            // Clearing titleView makes the next updateNowPlayingUi fetch the service's now-playing
            // text, because that method sets the title only while titleView is null.
            titleView = null;

            // When not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the UI; when bound, the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Asks the playlist manager to rebuild the playlist from the track resources
    private void expandPlaylist() {
        // The playlist built here, with the saved shuffle mode, repeat off and this class's name
        // as id, is placed in the manager's static slot before the EXPAND request; the four
        // resource arrays and the file name tell the manager what to read and where to save.
        // PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING ends the refresh animation
        // started below.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13320_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio13320/radio_playlist_151528_130378_13320";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio13320_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13320_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13320_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13320_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13320_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13320_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has set up the RecyclerView.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as context-menu and click
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13320));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the activity's private preferences, where
        // savePlaylistState stored the first fully visible row.
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist,
        // since && binds tighter than ||. Example: paused on this same playlist, nothing restarts
        // and the pending track is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                // Nothing more to do when no first-track start was requested.
                if (!playFirstPending)
                    return;

                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(0);
            }

            playFirstPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Mode 0 is MODE_PRIVATE; this named file holds PLAYLIST_MODE and REPEAT_MODE, separate
        // from the getPreferences file used for list position and player state.
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved mode wins; without one the playlist's mode is used, then the service's, and
        // finally SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored text
        // names no constant.
        SharedPreferences prefs = getSettingsPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible and is stored as 0; the player state name and current
        // index are saved too when a playlist exists.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist isSameAs this activity's; it decides whether
        // service broadcasts, the pause button and the prev and next buttons apply to this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a grant checked by Settings.System.canWrite;
        // older versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none, which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With the menu item present its action view is expanded at once; otherwise the request is
        // remembered in refreshAnimating for onCreateOptionsMenu.
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;

        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if there is one and drops any deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the bound service plays this activity's playlist. With a track it
        // shows the time, sets the title only while titleView is null, and restarts the one-second
        // progress loop while playing, removing any queued run first so two loops do not overlap.
        // Without a track the time reads "0:00".
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack()) {
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && timeView != null) {
                timeView.removeCallbacks(progressRunnable);
                timeView.postDelayed(progressRunnable, 1000L);
            }
        }
        else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylistFile() {
        // The current playlist goes into the manager's static slot before the SAVE request, which
        // itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.action.SAVE", null, this, Radio13320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio13320_playlist.json");
        Radio13320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int playlistIndex) {
        // Negative positions are ignored; any other click plays the track and logs a Play event.
        if (playlistIndex < 0)
            return;

        playTrack(playlistIndex);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio13320");
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist == null || playlist.isValidIndex(playlistIndex) == false)
            return;

        AudioItem item = playlist.getItem(playlistIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
            menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now held and a request is stored it
        // resumes at setTrackAsSound, which may still ask for storage permission; if not held, the
        // stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Broadcast receiver to handle events from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist. Repeat mode is set to the saved one on every load.
                boolean playbackAllowed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through the static getCurrentPlaylist, not the
                // intent; a null result leaves the current playlist in place.
                Playlist updatedPlaylist = Radio13320_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter refresh, so the index recovered
                    // from the service is what the list shows; the merged playlist is then written
                    // back to the file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();

                    // playbackAllowed was computed against the previous playlist, so a service
                    // that had none, or had the old list, receives the new one here.
                    if (playbackAllowed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Paused playback on this list restarts the blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, since the EXPAND
                // request already asked for saving, and the refresh animation stops whether or not
                // a playlist came back.
                boolean playbackAllowed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio13320_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playbackAllowed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // PlaylistStatus.valueOf throws for unknown text; of the three statuses only
                    // ERROR_EXPANDING changes the UI, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Every broadcast is ignored unless the bound service plays this activity's playlist, so
     * playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                // The state name is turned back into the enum; each state sets buttons, blinking
                // and time, and the list is redrawn afterwards.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button ahead of playback and resets seek bar and
                    // time to the start.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = null;

                            trackTitle = audioService.getNowPlayingText();

                            setTrackTitle(trackTitle);
                        }

                        // Set pause button
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    // Paused keeps the position and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Playing:
                        // Playing refreshes through updateNowPlayingUi, which also restarts the
                        // progress loop.
                        updateNowPlayingUi();

                        // Set pause button
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Stopped:
                        // Stopped resets position and buttons; the title is cleared unless it
                        // already reads no_track.
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        // Set play button
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // The adapter is redrawn after every state so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track; a real title arriving while stopped is
                // blanked unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    // While stopped, clear the text unless it already shows No Track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; a non-null message replaces the
                // title.
                String error = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of each playlist item in line with the service and the disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * check.
         */
        Radio13320 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache files count as valid only while NetworkState.isCacheAvailable holds, and
                // queued downloads start only while isDownloadAllowed holds.
                boolean isWifiConnected = NetworkState.isCacheAvailable();
                boolean isConnected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // so no row is treated as current.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.url;
                        boolean currentPlaylistItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A flagged item whose file is missing, or whose cache is unavailable,
                            // loses its flag; a DOWNLOADED item without the flag gains it if the
                            // file exists and is reset to NONE otherwise. Both count as changes.
                            if (cacheItem.cached) {
                                boolean cacheOk = isWifiConnected && activity.isCachedOnDisk(cacheItem.fileName);

                                if (!cacheOk) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheOk = isWifiConnected && activity.isCachedOnDisk(cacheItem.fileName);

                                if (cacheOk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                result = true;
                            }

                            // state is read from the CacheItem fetched above, before the updates
                            // just made.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloadable non-live items are downloaded when allowed;
                            // PLAYING or STREAMING on an item that is not the service's current
                            // one becomes STOPPED.
                            if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistMatches || !currentPlaylistItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves it unchanged.
                        if (playlistMatches && currentPlaylistItem) {
                            CacheItem.CacheState newState = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(uri, newState);
                            result = true;
                        }
                    }
                }
                else {
                    // Without a service only the cache flags are reconciled, using the same checks
                    // as above without playback states or downloads.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.url;

                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (isWifiConnected && activity.isCachedOnDisk(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isWifiConnected && activity.isCachedOnDisk(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {

                }
            }

            // true means at least one cache entry was changed.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean needSave = (Boolean)param;

            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && needSave.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        // Play or resume playback
        if (id == R.id.play) {
            // Play resends the playlist and its current index, index 0 when there is no playlist,
            // so playback resumes where the list points.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio13320");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } // end play, pause, stop
        else if (id == R.id.prev) {
            // When the service plays this list the service moves; otherwise only the local cursor
            // moves and the list is redrawn, without starting playback. Next works the same way.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } // end prev
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } // end next
        else if (id == R.id.indicator_shuffle) {
            // Toggles against getShuffleMode, which prefers the saved setting over the playlist's
            // own mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } // end indicator shuffle
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // When clicked toggles repeat mode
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
        } // end repeat

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by onItemContextMenu; an id of -1 goes to the
        // superclass.
        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 share one path: the write-settings permission first, then
                // setTrackAsSound with the group number as request code.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, index);
                    }
                    else
                        requestWriteSettingsPermission(1, index);

                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, index);
                    }
                    else
                        requestWriteSettingsPermission(2, index);

                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, index);
                    }
                    else
                        requestWriteSettingsPermission(3, index);

                    return true;
                }
                break;
            case 4: {
                // Share builds text from the selected item, falling back to the theme color name
                // when it is empty, and sends it through ACTION_SEND; failures show toasts and the
                // event is still consumed.
                if (!shareAllowed)
                    break;

                String subject = "";
                AudioItem audioItem = null;
                Intent intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        subject = buildNowPlayingText(audioItem);

                        if (subject.length() == 0)
                            subject = getString(R.string.listening_to, ColorNames.getName(this, themeColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);

                return true;
            }
            case 6: {
                if (playlist != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog starts the
                    // lookup from pendingItem.
                    AudioItem trackInfoItem = playlist.getItem(index);

                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }

                return true;
            }
            // Builds a PendingIntent that starts AudioService on this index and passes it along
            // with the download request. Each PendingIntent gets a fresh request code from
            // RequestCodes.next(). With flags 0, an equal intent under the same code would return an
            // existing PendingIntent carrying its old extras.
            case 11: {
                // Download the track, then play it
                if (playlist != null) {
                    // Only downloadable, non-live items qualify; others fall through to the final
                    // return.
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio13320_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);

                        // A second PendingIntent, also under a fresh request code, wraps the
                        // manager's load intent for the saved playlist and rides along as an extra
                        // of the play intent.
                        Intent loadIntent = Radio13320_PlaylistManager.createLoadIntent(this, "Radio13320_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service starts the download directly; otherwise an intent
                        // to AudioCacheService carries the URI, the autoplay flag and the play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, service);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio13320");
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playing; falls back to an intent when the cache service
                        // is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio13320");
                return true;
            case 16: {
                // Pause (16) and stop (17) act only when the selected row is the current item of
                // the service's playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18: {
                // For the service's current item the playback position is reset; for any item the
                // cache progress goes to 0 when the cache service is bound. The list is redrawn
                // after a change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(index), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached through breaks, so an unavailable action is still reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13320_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout is inflated into the stub; NO_ID keeps the id declared on the
            // inflated layout's root.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View nowPlaying = stub.inflate();

            if (nowPlaying == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // There is no null check, so the layout set by setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }

        boolean trackInfoPending = false;

        // Restores track-info, refresh and pending-permission state; a saved pendingItem or
        // visible info marks track info as pending.
        if (savedInstanceState != null) {
            // Retrieve restore information from saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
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

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = this.getIntent();

        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading or expanding no second request is sent; only the
        // expandable flags are set on a fresh start, and an expansion in progress resumes the
        // animation.
        if (Radio13320_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13320_track_types, R.array.Radio13320_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio13320_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13320_track_types, R.array.Radio13320_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // 86400000 ms is 24 hours; with track info pending or showing the limit drops to
                // 0.
                long maxAge = 86400000;

                if (trackInfoPending || showingTrackInfo)
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays,
                // without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio13320/radio_playlist_151528_130378_13320";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                                R.array.Radio13320_track_files,
                                R.array.Radio13320_track_titles,
                                R.array.Radio13320_track_descriptions,
                                R.array.Radio13320_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarColor derive colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 holds the track info view and dialog 3 the indeterminate progress while info
        // loads; each is created once until removeDialog, while onPrepareDialog runs on every
        // show.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running loader and discards dialog 3 so the next
                        // request gets a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }});
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshAvailable, and a deferred animation starts now
        // that the item exists.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflator, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // An unfinished info lookup is cancelled and the service reference dropped; the connection
        // itself is unbound in onStop.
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
        boolean handled = false;

        // handled decides whether the superclass also sees the item; the shuffle entries leave it
        // false, so they are passed on as well.
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild replaces the list.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Refresh", "Radio13320");

                Analytics.trackDiagnostic("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.share:
                String subject = "";
                AudioItem audioItem = null;

                // With a service track the share text is the service's now-playing text, dropped
                // if it equals no_track, plus the URL for items that show it; otherwise the
                // playlist's current item is described by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    subject = audioService.getNowPlayingText();

                    if (subject == null || subject.length() <= 0 || subject.equals(getString(R.string.no_track))) {
                        subject = "";
                    }
                    else {
                        subject = getString(R.string.listening_to, subject);
                    }

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUrl()) {
                        if (subject.length() > 0)
                            subject += " ";

                        subject += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: nothing playing and no current index leaves the text empty, so it names
                // the theme color through listening_to.
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, ColorNames.getName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(intent);
                handled = true;
                break;
        }

        if(!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // List position and player state are saved whenever the activity leaves the foreground.
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For artist, album, year, stream lines and description the heading, divider and text are
        // shown together when the stored text is non-empty and hidden together otherwise.
        if (id == 2) {
            // Populate trackInfoView with the stored track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View headingView;
                View lineView;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                // An empty or null title shows track_has_no_title.
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // If the pending Item is set, then we have some work to do
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // Live streams are queried with StreamInfoTask unless their URL is null or equals
                // lastBadHtml, in which case the dialog shows with empty metadata. Other items
                // read metadata from the asset file or, for remote items, with RemoteInfoTask.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.url)) {
                        pendingItem = item;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio13320_StreamInfoListener(this, item));

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    Radio13320_MetadataTrackInfoListener loaderListener = new Radio13320_MetadataTrackInfoListener(this, item);

                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(loaderListener);
                        trackInfoTask = loader;

                        try {
                            String uri = item.url;
                            // Asset paths are relative to the playlist folder, or to the default
                            // folder when there is no playlist.
                            String folder = playlist != null ? playlist.folder : "Radio13320/radio_playlist_151528_130378_13320";

                            // Resolve the full uri from the asset folder if necessary
                            if (folder != null && !"".equals(folder)) {
                                uri =  folder + "/" + uri;
                            }

                            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the progress dialog is replaced by the
                            // info of the item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio13320_AssetErrorTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask downloadTask = new RemoteInfoTask(loaderListener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // Without a pending item the progress dialog is removed and an error diagnostic
                // logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }});
                }

                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are those passed by setTrackAsSound and map to the same RingtoneManager
        // types; a denial sets nothing, and the pending fields are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed from the manager's last status: EXPANDED triggers a
        // new expansion, SAVED a load with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio13320_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;

                loadPlaylist(maxAge);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a lookup runs, so onCreate can treat its presence as
        // pending track info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live dialog view, so the stored value follows the user's
        // scrolling.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceMode = PodcastPreferences.getPlayerType(this);

        // A bind starts only when neither bound nor binding; the START intent carries player type
        // 3.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, matching the
        // unregister-and-null in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.mivorio.dev130378.app151528.Radio13320.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }

        // Refreshes at once when the connection is already up; otherwise onServiceConnected does
        // it.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio13320_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Restarted by onServiceConnected after the bind in onStart when still paused.
        if (blinkHelper != null)
            blinkHelper.stop();
        if (timeView != null)
            timeView.setVisibility(View.VISIBLE);

        // Unbinds even a bind still in progress and clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so the next lookups find the views afresh; a null titleView also lets
        // updateNowPlayingUi set the title again.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int textColor) {
        // A statusBarColor of -1 leaves the controls background unchanged; textColor goes to
        // applyToolbarColor, where -1 means derive from the theme.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is reported reachable when parentChecker finds the "material" theme on
        // this activity.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
