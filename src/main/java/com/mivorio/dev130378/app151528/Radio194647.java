/*
 * Shows a list of radio tracks in a RecyclerView, plays them through a bound AudioService and
 * mirrors that service's state in a control bar with title, elapsed time, play, pause and stop
 * buttons. The playlist is built in place from resource arrays, or, when it is expandable, loaded
 * or expanded by Radio194647_PlaylistManager, whose results come back as local broadcasts and are
 * handed over through that manager's static last-playlist slot. Playback commands go out as
 * start-service intents, while state, position, title and error updates come back on
 * AudioServiceReceiver, which acts only while the service's playlist matches this one. Each row's
 * context menu can fetch and show track info, share a text line, set a ringtone, notification or
 * alarm sound behind write-settings and storage permission flows, and drive cache downloads.
 * Receivers and the player binding are set up in onStart and torn down in onStop, and shuffle and
 * repeat modes persist in a shared preferences file.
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

public class Radio194647 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they hear only broadcasts sent in-process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it to
     * test whether the "material" theme is in effect.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Lowercases the fixed word and appends the suffix, so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable
     * uri is added after a space. With no title, the uri alone is used, and with neither the
     * result is "".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                // Set when any of artist, album or year is non-empty; only then is a parenthesised
                // part appended, so a bare title like "Song" stays "Song".
                boolean hasArtistAlbumOrYear = false;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                    hasArtistAlbumOrYear = true;
                }

                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                    hasArtistAlbumOrYear = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                    hasArtistAlbumOrYear = true;
                }

                // Each part after the first gets the ", " separator in front. Example: no artist,
                // album "B" and year "2001" give "Song (B, 2001)"; year alone gives "Song (2001)".
                if (hasArtistAlbumOrYear) {
                    final String separator = ", ";
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += separator + album;
                        }
                        if (hasYear) {
                            title += separator + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += separator + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The url goes after the title and any parenthesised part, separated by one space,
                // so "Song (A)" with url "u" becomes "Song (A) u".
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                nowPlayingText = title;
            } else {
                // With no title the raw url is used as the whole text, without consulting
                // showsUrl(); a null or empty url leaves the text empty.
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; empty text stays empty so
        // the share callers can detect it and substitute their colour-name fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onItemClick(final int pos) {
        // A negative position, such as -1, is dropped before playTrack touches the playlist cursor
        // or the adapter.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
        // The play event is logged whether or not playTrack actually sent a play intent; playTrack
        // does nothing when the adapter item or the service is missing.
        Analytics.trackEvent("Radio", "Play", "Radio194647");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Both references stay null until their binding completes, which is why nearly every use in
     * this class is null-checked first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Receives the AudioService binding requested in onStart or playTrack, then reconciles the
     * service's playlist with this activity's list and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is read from the binder's serviceRef and may still be null;
            // refreshPlaybackUi and the checks below test it before use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service already paused on this very playlist resumes the blinking elapsed-time
            // display, matching what the Paused broadcast would do.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            // Reconciliation: when the service holds no list or an empty one, it receives ours;
            // when its list is the same as ours, ours is replaced by the service's instance so
            // both share one object and its current index; any other list in the service is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist existing = audioService.getPlaylist();

                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existing)) {
                    playlist = existing;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted instance so rows reflect the service's
                    // cursor and state rather than the discarded copy.
                    PlaylistAdapter audioMainAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (audioMainAdapter != null) {
                        audioMainAdapter.setPlaylist(existing);
                    }
                }

                // An explicit track index from the starting intent takes precedence over
                // needsAutoPlay; both are reset afterwards so a later reconnect does not start the
                // track again.
                if (autoPlayIndex >= 0) {
                    final int index = autoPlayIndex;
                    playTrack(index);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service binding; the shared cache file is selected before this
     * activity's own cache file is loaded and merged.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio194647_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoTask is dropped together with the cache binding.
            infoTask = null;
        }
    };

    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These three flags gate both adding the matching context menu entries and acting on them in
     * onContextItemSelected; while they are false, the sound-setting paths cannot be reached from
     * the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the row menu's share entry; shareMenuEnabled decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 marks "not chosen yet"; onCreate replaces it with ColorNames.getDefault, and the share
     * fallback text names this colour.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Starting values only; applyThemeColor overwrites textColor and accentColor from the toolbar
     * theme or the swatch colour.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The playlist object itself is passed through the manager's static last-playlist slot, and
     * the intent carries only the target file name, so setLastPlaylist must run before the service
     * is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.action.SAVE",
                null, this, Radio194647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194647_playlist.json");
        Radio194647_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE, so only a device reporting no phone radio yields false.
     */
    private boolean isMobileNetwork() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Values 1 to 3 serve at once as context menu group ids, runtime permission request codes and
     * the pendingPermissionRequest marker, so a single number carries the chosen sound type
     * through menu, permission dialog and settings round trip.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /**
     * Hold the chosen sound type and row across a permission dialog or settings screen round trip;
     * -1 means nothing is pending. Both are saved in onSaveInstanceState so they survive
     * recreation while the system screen is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ignore
            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
                // ignore
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Decided from the track type and file arrays; an expandable list goes through the playlist
     * manager, otherwise the list is built in place. It also controls the refresh menu item,
     * onRestart's reload and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * needsAutoPlay asks for track 0 once the service and playlist are both ready; autoPlayIndex
     * asks for a specific track, with -1 meaning none.
     */
    private boolean needsAutoPlay;
    private int autoPlayIndex = -1;
    /**
     * Set to true while the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Handles the playlist manager's broadcasts: a finished load or expansion installs the new
     * list, a failed load falls back to expanding, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous list: true when the service is bound and holds either no playlist
                // or one that is the same as ours.
                final boolean shouldStartPlaying = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle are set to the saved modes on every load, overriding whatever
                // the saved file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // Comes from the saved shuffle preference first, then from the current playlist,
                // then from the service, then SEQUENTIAL.
                final Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                // A null slot means the manager produced nothing usable, and the screen keeps
                // whatever list it already had.
                final Playlist loaded = Radio194647_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // In this call the field already holds the loaded list, so
                    // applyPlaylistToService compares the service's list with the incoming one and
                    // carries the playing track's index over when they match.
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    // The loaded list is written back through the manager after its modes were
                    // set.
                    savePlaylist();

                    // Despite its name, the flag only decides whether the service is given the
                    // list; no play intent is sent from here.
                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Resumes the blinking time display when the service is paused on the list
                    // just installed.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expanded path mirrors the loaded one but does not call savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                final boolean shouldStartPlaying = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                final Playlist loaded = Radio194647_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updateAdapter();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a list was available, so the spinner never stays on after an
                // expansion ends.
                stopRefreshProgress();
            } else if ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // causes a change here, stopping the spinner that expandPlaylist started, and all
                // other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Asks the manager to load the saved playlist file, passing the age limit unchanged; onCreate
     * passes 0 when track info is showing or being fetched and 24*60*60*1000 = 86,400,000 ms
     * otherwise, and onRestart always passes the latter.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.action.LOAD",
                null, this, Radio194647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194647_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * needRefreshAction keeps the refresh item in the options menu; progressWhenReady records a
     * spinner request made before that menu existed, which onCreateOptionsMenu then honours.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * Scroll offset of the track info dialog, saved with the instance state and restored when the
     * description is shown again, so a rotation returns to the same place.
     */
    int trackInfoScrollY;
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Content view inflated in onCreateDialog; onSaveInstanceState and onPrepareDialog look up the
     * dialog's children through it.
     */
    private View trackInfoView;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The item whose info is being fetched; when it is still set after a restore, onCreate treats
     * the fetch as pending and loads the playlist with an age limit of 0.
     */
    AudioItem trackInfoItem;

    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Compared against item urls in isNewTrackInfoHtml; volatile, so a write made on any thread is
     * seen by the reads in isNewTrackInfoHtml and onSaveInstanceState.
     */
    volatile String lastBadHtml;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in progress; onCreate uses its presence as the signal that
        // track info still needs loading.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The offset is read live from the dialog's scroll view only while the dialog is showing;
        // otherwise nothing is written and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // statusText is restored through setTrackTitle, so the control bar shows the same line
        // after recreation.
        outState.putString(STATUS_TEXT, statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // The request code selects the sound type. Only the first result is checked, since each
        // request asks for one permission; an empty result array, as after a cancelled request,
        // does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the base class, so a stale
        // pending request cannot fire later.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dlg =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dlg.show();
    }

    private boolean canWriteSettings() {
        final int osVersion = Build.VERSION.SDK_INT;

        // Before Android 6.0 (API 23) writing system settings is granted at install time, so only
        // newer versions ask Settings.System.canWrite.
        return (osVersion < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Records the pending request, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package and onActivityResult resumes the request; cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Second gate after the write-settings check: external storage write permission. When missing,
     * a rationale dialog or a direct system request is shown and the method returns, and
     * onRequestPermissionsResult resumes with the same code; when already granted, the sound is
     * set at once.
     */
    private void setRingtoneWithPermission(final int permissionRequest, final int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
            // explanation dialog is shown first and its OK button issues the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194647.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // Without a rationale to show, the system prompt appears at once; the request code
                // equals the sound constant so the result handler can map it back.
                ActivityCompat.requestPermissions(Radio194647.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }

            return;
        }

        switch (permissionRequest) {
            case REQUEST_SET_RINGTONE:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reached only when the permission was already granted, so the pending values are cleared
        // here instead of in onRequestPermissionsResult.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the toasts; any value other than
     * the three types throws IllegalArgumentException, and the callers in this class pass only
     * those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and the phone-radio condition for ringtones; only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own toast.
     */
    private void setRingtoneFromPlaylist(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String mediaType = getRingtoneTypeName(ringtoneType);
                        final String message = getString(R.string.unable_to_set_live_stream, mediaType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip the phone-radio test. Example: on a
                    // device whose phone type is PHONE_TYPE_NONE, TYPE_ALARM still starts the
                    // service while TYPE_RINGTONE shows the unable_to_set_ringtone_on_wifi toast.
                    if (isMobileNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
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
            final String mediaType = getRingtoneTypeName(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage, mediaType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Captured in onCreate from the default display; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194647_activity_title);

        // The control bar is inflated into the stub before the play, pause and stop buttons are
        // looked up, because those views come from the radio_controls layout.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Passing -1, the value of View.NO_ID, lets the inflated layout keep its own root id
            // instead of taking one from the stub.
            stub.setInflatedId(-1);

            final View subView = stub.inflate();
            if (subView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
           themeColor = ColorNames.getDefault(this);
        }

        boolean needTrackInfoLoaded = false;

        // Restored before the playlist decision below, because showingTrackInfo and a pending
        // trackInfoItem decide the load's age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                needTrackInfoLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        final Intent startingIntent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; auto-play of the first track only happens if something sets
        // it again later.
        needsAutoPlay = false;

        // If the manager is not already loading, an expandable list is requested from it and any
        // other list is built here synchronously. If a load is already underway, nothing new is
        // started, and its result arrives through the receiver registered in onStart.
        if (!Radio194647_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194647_track_types, R.array.Radio194647_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no track info involved the limit is 24*60*60*1000 = 86,400,000 ms,
                // one day; with the info dialog open or a fetch pending it is 0.
                final long maxAgeMillis = (showingTrackInfo || needTrackInfoLoaded)
                        ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMillis);
            }
            else {
                // Builds the playlist from the four resource arrays with folder, AUTOMATIC source,
                // the saved shuffle mode, repeat OFF and the class name as id; expandPlaylist
                // builds its seed list with the same settings.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio194647/radio_playlist_151528_130378_194647";

                final Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Radio194647_track_files,
                        R.array.Radio194647_track_titles,
                        R.array.Radio194647_track_descriptions,
                        R.array.Radio194647_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getDefaultShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();

                updateAdapter();
            }
        }
        else {
            // On a fresh start while a load is running, the flags are recomputed so the refresh
            // item still appears; after recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194647_track_types, R.array.Radio194647_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion started by an earlier instance; if the menu does
            // not exist yet, the request is deferred through progressWhenReady.
            if (Radio194647_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * With -1 the text colour is read from the toolbar theme, and if that theme attribute is
     * absent, textColor keeps its earlier value. accentColor is then derived from textColor, and
     * the play, pause and stop icons plus the title and time text are tinted with textColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), textColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request, and onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu created later does not start a spinner for
     * work that has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Keeps or removes the share and refresh items. refreshMenuItem is set to null when refresh is
     * removed, which makes startRefreshProgress and stopRefreshProgress only toggle the deferred
     * flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Honours a spinner request made before the menu existed, for example by an expansion
            // started in onCreate.
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private MenuItem refreshMenuItem;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Cases that set handled to false fall through to the base class's handling after their
        // own work.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one the selection is passed on to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding so updateAdapter can scroll back
                // to it once the new list arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio194647");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;

            case R.id.share:
                // The share text is chosen in order: the service's now-playing text plus the url
                // when it has a track, else the playlist's current item, else a line naming the
                // theme colour.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title; only the url,
                    // if shown, may then be used.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + nowPlayingItem.url;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, and the fallback text below is
                    // used.
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Example: with no service track and no current playlist item, the text becomes
                // listening_to filled with the name of themeColor from ColorNames.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Play hands this activity's playlist to the service and asks it to play the current
            // index; when the playlist is null, index 0 is sent.
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int songIndex = 0;

                    if (playlist != null) {
                        // If the playlist has no current track this is -1, and that value goes to
                        // the service unchanged.
                        songIndex = playlist.getCurrentIndex();
                    }

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, songIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio194647");
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // When the service is on this playlist, it handles previous and next itself.
                // Otherwise only this list's cursor moves and the rows are redrawn, with no
                // playback started.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The toggle reads the saved default rather than the playlist field, so it flips
                // whatever mode was last persisted.
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap gives ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (the manager returns
     * -1), together with the player state and current track, into this activity's private
     * preferences; commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // save scroll position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save player state also while we're at it
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means updateAdapter can restore the scroll position even when the activity
        // is later destroyed.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved row, then performs any pending auto-play once both the playlist and the service are
     * present.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio194647);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The row saved by savePlaylistPosition, defaulting to 0 when nothing was saved.
            int restoredScrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredScrollPosition);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // An auto-play index starts playback only when the service is stopped, or paused on a
            // different playlist, so a track paused on this same list is not restarted; the index
            // is cleared either way.
            if (autoPlayIndex >= 0) {
                final boolean equivalentPlaylists = playlist.isSameAs(audioService.getPlaylist());

                // restart the auto-play if necessary
                if (audioService.isStopped() || (audioService.isPaused() && !equivalentPlaylists)) {
                    // Start indicated track
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (!needsAutoPlay) {
                // With nothing pending the method ends here and needsAutoPlay is left untouched.
                return;
            } else {
                final boolean equivalentPlaylists = playlist.isSameAs(audioService.getPlaylist());

                // restart the auto-play if necessary
                if (audioService.isStopped() || (audioService.isPaused() && !equivalentPlaylists)) {
                    // Start first track
                    playTrack(0);
                }
            }

            needsAutoPlay = false;
        }
    }

    /**
     * Seeds the manager's static slot with a list holding only folder, source, modes and id, then
     * sends the resource array ids so the manager builds the items itself and saves afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio194647_PlaylistManager.class);

        Playlist.PlaylistExpander expanderBase = new Playlist.PlaylistExpander(this);
        expanderBase.folder = "Radio194647/radio_playlist_151528_130378_194647";
        expanderBase.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderBase.shuffleMode = getDefaultShuffleMode();
        expanderBase.repeatMode = Playlist.RepeatMode.OFF;
        expanderBase.id = getClass().getName();

        Radio194647_PlaylistManager.setLastPlaylist(expanderBase.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194647_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194647_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194647_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194647_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194647_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * The gate used by the broadcast receiver, the UI refresh and the button updates: true only
     * when the service is bound and its playlist is the same as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The cursor moves before the adapter lookup and before the service checks, so it
            // changes even when no play intent is sent.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;

        // The item comes from the adapter, so nothing plays when the RecyclerView has no adapter
        // yet.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi, which writes the title
                // only when that view is null, show the new track's text.
                titleView = null;

                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private CacheUpdateTask cacheSyncTask;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: a manager status of EXPANDED triggers a
        // fresh expansion, SAVED a reload with the one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Radio194647_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Return from the system write-settings screen. resultCode is not consulted; the
        // permission is queried again, and if granted the storage check in
        // setRingtoneWithPermission runs next.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Creates the two managed dialogs: the info dialog, whose view is kept in trackInfoView, and
     * an indeterminate progress dialog shown while info is fetched. Both dismissals of the info
     * dialog clear showingTrackInfo so a recreated activity does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog: fills the info views from the trackInfo fields, or starts the
        // fetch for the progress dialog.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Each optional row (artist, album, year, stream status, description) is shown
                // only when its text is non-empty; otherwise its heading, divider line and text
                // are all set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title is replaced by the track_has_no_title string.
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; restoring the offset before layout would have no
                            // content to scroll.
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
                break;
            }
            // Starts the fetch for the stored item. A live stream uses StreamInfoTask unless its
            // url equals lastBadHtml, in which case the info is shown at once with empty metadata.
            // An asset is read by MetadataLoader, and any other item by RemoteInfoTask.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final boolean isNewHtml = isNewTrackInfoHtml(item.url);

                        if (isNewHtml) {
                            // trackInfoItem stays set while the task runs, so a recreated activity
                            // can tell a fetch was in progress.
                            trackInfoItem = item;

                            final StreamInfoTask getInfoTask = new StreamInfoTask(new Radio194647_StreamInfoListener(this, item));
                            pendingTask = getInfoTask;

                            final String url = item.url;
                            getInfoTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        final Radio194647_MetadataTrackInfoListener listener = new Radio194647_MetadataTrackInfoListener(this, item);

                        if (item.isAsset()) {
                            final MetadataLoader getInfoTask = new MetadataLoader(listener);
                            pendingTask = getInfoTask;

                            try {
                                String subfolder = item.url;
                                final String baseFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "F" and url "x.mp3" open the asset "F/x.mp3"; a
                                // null or empty folder leaves the url as the asset path.
                                if (baseFolder != null && !"".equals(baseFolder)) {
                                    subfolder = baseFolder + "/" + subfolder;
                                }

                                final AssetFileDescriptor afd = getAssets().openFd(subfolder);
                                getInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException ex) {
                                // If the asset cannot be opened, the dialog is still shown, filled
                                // from the item's own title and description.
                                ex.printStackTrace();
                                pendingTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio194647_AssetErrorTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask getInfoTask = new RemoteInfoTask(listener);
                            pendingTask = getInfoTask;
                            final String url = item.url;

                            getInfoTask.execute(new String[]{url});
                        }
                    }
                } else {
                    // With no item to describe, an error runnable is posted and a diagnostic event
                    // is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio194647_UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Created with the no-argument constructor during construction, so it posts to the looper of
     * the thread that built the activity, the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Clears the pending fetch state at once, then on the handler's thread swaps the progress
     * dialog for the info dialog with a scroll offset reset to 0 for the new content.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    Analytics.trackDiagnostic("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when the id is non-null and differs from lastBadHtml; a null id counts as not new.
     */
    private boolean isNewTrackInfoHtml(final String id) {
        return (id != null && !id.equals(lastBadHtml));
    }

    /**
     * Updates this playlist and the service's playlist (possibly the same object) and persists the
     * mode under PLAYLIST_MODE; a toast appears only when text is given, and the options menu
     * passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        final SharedPreferences preferences = getPlayerPreferences();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through its own setRepeatMode
     * method and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getPlayerPreferences();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the saved modes live apart from this
     * activity's scroll data.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Example: with no saved mode and no playlist, a bound service's mode is returned; with none
     * of them, SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        final String savedMode = getPlayerPreferences().getString(PLAYLIST_MODE, null);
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

    private Toast toast = null;

    /**
     * One Toast instance is reused and its text replaced on each call; empty or null messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Empty metadata, compared by identity with StreamMetadata.empty(), gives just the item title
     * and a blank status. Otherwise the song title is appended after two line breaks, e.g.
     * "Station" and "Tune" give "Station", a blank line, then "Tune", and the status text lists
     * online state, listeners, peak, maximum and bitrate.
     */
    private void applyTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;

            trackInfoShoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Artist, album and year are always cleared here, so their rows are hidden in the info
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise it checks
     * that the file at the cache service's path exists.
     */
    private boolean cachedFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Gives the service the new list while keeping its playback position. If the service holds a
     * different list that is not the same as the new one, the method returns and the service keeps
     * its own list.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept only if it still points at the item the
                    // service is actually on; otherwise the item is searched in the new list,
                    // first by item and then by url. Example: index 2 that no longer matches gives
                    // way to the item's new position.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when both lists are equal, so the rows can show
                // the service's current state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a player type changed while the activity was stopped takes
        // effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first is still pending; onStop
        // clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not already present; onStop
        // unregisters and nulls all three, so broadcasts sent while stopped are missed and
        // refreshPlaybackUi below catches up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio194647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Radio194647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was merely requested too, because bindService was already called in
        // that case.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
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

        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        // The time display is left visible, since stopping the blinker may catch it in its hidden
        // phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropping the cached views makes the next refresh look them up again and rewrite the
        // title.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the control bar background alone; the text colour is always
     * applied, and -1 there makes applyThemeColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    /**
     * Reads the parent class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final int arrayId = R.array.activity_000_classes;

        return getResources().getStringArray(arrayId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service's playlist is the same as this one. It then
     * updates the title, time, seek bar, blinking and button visibility for state, position,
     * now-playing and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    final String stateStr = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Playing:
                            refreshPlaybackUi();

                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        // While a track is being prepared, the title is refreshed from the service
                        // and the position display is reset to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;

                        case Stopped:
                            resetPlaybackDisplay();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            // On stop, a real title is blanked, but the no_track placeholder is
                            // left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their indicators follow the
                    // service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty now-playing text shows the no_track placeholder; text arriving after a
                    // stop is blanked if a real title is currently displayed.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, resets it to 0 and shows "0:00".
     */
    private void resetPlaybackDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Acts only when the service is on this playlist. The title is written only when no title view
     * is cached. The time comes from the service position, with -1 shown as "0:00", and the
     * one-second progress loop is started while playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                final String time = (position != -1)
                        ? TimeFormatter.format(position) : "0:00";

                setCurrentTime(time);

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Any queued tick is removed before posting, so repeated refreshes do not
                    // start parallel loops.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Updates the seek bar and time once per second and reposts itself only while the service is
     * playing, so the loop ends on its own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                final boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                final int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                final boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks up the time view lazily, so calls made before the control bar exists are ignored.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Toggled on every blinker tick, alternating the time view between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Restores visibility after stopping, so the display does not stay hidden mid-blink; nothing
     * happens until the time view has been found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pause shows only while playing and the service is on this list. Example: a service playing
     * another list makes this screen show the play button.
     */
    private void updatePlayPauseButtons(final boolean bIsPlaying) {
        final boolean isPlaying = (bIsPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which is
     * how onContextItemSelected recovers both. A missing playlist or invalid row adds no entries.
     */
    @Override
    public void onItemContextMenu(final ContextMenu menu, final int pos) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO_MENU_GROUP, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally requires isMobileNetwork, the same test
        // setRingtoneFromPlaylist applies.
        if (ringtoneEnabled && isMobileNetwork()) {
            menu.add(REQUEST_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(REQUEST_SET_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(REQUEST_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids must stay distinct from the sound request codes 1 to 3, which the menu also uses
     * as group ids.
     */
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int RESUME_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row index; -1 is passed to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Builds the share text from the chosen row with buildNowPlayingText, falling back to
            // the theme colour name when that text is empty.
            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                            }

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            intent = sharingIntent;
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

            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case REQUEST_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first, then storage permission
                    // inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;

            case REQUEST_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;

            // Builds a play intent carrying the row, player type, playlist id, manager action
            // prefix, title and a pending load intent for the saved list, wraps it in a
            // PendingIntent and has the cache service download the file and then fire it.
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents with equal intents and the same request code
                        // would be treated as one.
                        final int pendingIntentId = RequestCodes.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent(ACTION_PLAY, null,
                                this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio194647_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        final Intent loadIntent = Radio194647_PlaylistManager.createLoadIntent(this,
                                "Radio194647_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                pendingIntentId, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as an intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingPlayIntent);
                            } else {
                                final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns early so the play event is not logged when no pending intent
                            // could be made.
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio194647");
                    }
                }
                break;

            case DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams can be cached.
                        boolean httpFile = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (httpFile) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Play and resume both go through playTrack, which restarts the chosen row on the
            // service.
            case PLAY_MENU_GROUP:
            case RESUME_MENU_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio194647");
                break;

            case PAUSE_MENU_GROUP:
                // Pause and stop act only on the row the service is currently playing from this
                // same list; other rows do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case RESET_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is playing, both the player position and the
                    // cached progress are reset; for any other row only the cached progress is,
                    // and that needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Keys inside the player preferences file for the saved repeat and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Receivers and intents match these exact strings, so any change must be made on the sending
     * side as well.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED";
    private static final String EXTRA_STATE = "com.mivorio.dev130378.app151528.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app151528.extra.PLAYER_TYPE";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev130378.app151528.extra.SEEK_POSITION";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev130378.app151528.extra.TITLE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app151528.extra.TRACK_INDEX";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app151528.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev130378.app151528.extra.AUTOPLAY";
    private static final String ACTION_PLAY = "com.mivorio.dev130378.app151528.audio.action.PLAY";
    private static final String ACTION_START = "com.mivorio.dev130378.app151528.audio.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev130378.app151528.AudioCache.action.DELETE";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Managed-dialog ids passed to showDialog and removeDialog; they must differ from each other.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * The list this screen shows; the manager receiver can replace it, and onServiceConnected can
     * swap in the service's own instance.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Cancelable infoTask;
    /**
     * The running track info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    Cancelable pendingTask;
    /**
     * Filled by applyTrackInfo, read by onPrepareDialog and saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it first thing and
         * reads every list and service through it.
         */
        Radio194647 activity;

        /**
         * Runs off the main thread and returns a Boolean telling onPostExecute whether any cache
         * entry changed. With a bound player it also syncs queued, playing and paused states;
         * without one it only reconciles the cached flags.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isCacheAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem serviceItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            final boolean isServiceItem = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is missing, or whose storage is
                                // unavailable, loses its flag; an unflagged DOWNLOADED entry is
                                // flagged if its file exists and reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries restart their download when downloads are
                                // allowed; an entry still marked PLAYING or STREAMING but no
                                // longer the service's current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isServiceItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other player state skips it without
                            // counting a change.
                            if (isServicePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag is reconciled with the files on disk,
                    // and entries that already agree are skipped.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something actually changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the service reference; the unbinding itself already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Package-level static helpers let the separate listener and runnable classes reach this
     * activity's private track info state.
     */
    static void showStreamInfo(Radio194647 radio, AudioItem item, StreamMetadata result) { radio.showTrackInfo(item, result); }
    static void resetTrackInfoScroll(Radio194647 radio) { radio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Radio194647 radio) { radio.pendingTask = null; }
    static void clearTrackInfoItem(Radio194647 radio) { radio.trackInfoItem = null; }
}
