/*
 * Runs a radio playlist screen. It builds a playlist directly from resource arrays, or gets it
 * from the Radio165444_PlaylistManager service, which loads, expands and saves it as a JSON file.
 * It lists the tracks in a RecyclerView and drives a bound AudioService by starting it with play,
 * pause, stop, previous and next intents. The service and the manager report back through local
 * broadcasts, and inner receivers turn these into title, time, seek bar and play/pause button
 * updates. Those updates happen only while the service is playing this screen's playlist.
 * Context-menu actions set a track as ringtone, notification or alarm sound after permission
 * checks, share it, open a track-info dialog filled by background loaders, or start, cancel and
 * delete cached downloads. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
import android.text.format.DateUtils;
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
 * The activity is the click listener for the play, pause and stop buttons wired in onCreate, and
 * also the item-click and context-menu listener that populateList hands to the PlaylistAdapter.
 * Most of its state is nullable because the service, the playlist, the menu and the views each
 * arrive at different points in the lifecycle.
 */
public class Radio165444 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances of the screen and read only by isParentReachable, which asks it
     * whether the "material" theme is in use.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Dialog ids for showDialog and removeDialog. Showing the progress dialog starts a metadata
     * loader in onPrepareDialog. When that loader finishes, showTrackInfo removes the progress
     * dialog and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Set by onToolbarSwatchReady only when the swatch's primary color is not -1, and then used as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTitleText, even when the title view could not be found. It
     * is saved and restored with the instance state. The stop and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy. Callbacks can run
     * before the binding completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks whether cacheServiceConnection is currently connected; it is set on connect and
     * cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so that no background pass keeps running against a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * restored in onCreate, and applied in onPrepareDialog. showTrackInfo resets it to 0 for each
     * new item.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the sections of the track-info dialog. They are saved and restored with the
     * instance state, so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose information is being loaded. A non-null value found in the saved state
     * means a load was under way, and onCreate then treats the dialog as active.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is set back to null by showTrackInfo.
     */
    Cancelable trackInfoLoader;
    /**
     * Compared with a stream URL by isNewBadHtml and saved under its own key in the instance
     * state. Because the field is volatile, a write from any thread is seen by later reads on
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track type and file arrays. It decides whether
     * onCreate loads the playlist through the manager or builds it in place. It also gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When this is true and no autoPlayIndex is set, populateList and onServiceConnected play
     * track 0 once and then clear it.
     */
    private boolean needsAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when that item is
     * removed. startRefreshing checks it to decide whether it can expand the action view now or
     * must defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh started before the options menu existed. onCreateOptionsMenu starts
     * the indicator once the item is available, and the flag is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * comes from an expandable source.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. The dialog's OK button and its cancel listener clear
     * it. onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist when one is loaded
     * or expanded, and by the service's own object in onServiceConnected when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Cancelable infoTask;
    /**
     * These view references are looked up lazily with findViewById. Resetting them to null, as
     * playTrack and onStop do, forces a fresh lookup next time.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to ColorNames.getName to build the fallback share text when there is no track text to
     * share.
     */
    int themeColor = -1;
    /**
     * A value of -1 means nothing is pending. The request field holds the sound type 1, 2 or 3,
     * and the type field holds the selected playlist index. Both survive recreation through the
     * instance state, so a permission result that arrives after a rotation can still finish the
     * job.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast. Each new message replaces the text of
     * the previous one instead of queueing a new toast behind it.
     */
    private Toast toast = null;
    /**
     * Recomputed by applyToolbarColor from the toolbar theme or from a supplied color. The text
     * color tints the control icons and the title and time texts.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBindRequested stops onStart from binding a second time before the connection callback
     * arrives. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries added in onItemContextMenu and the handling in
     * onContextItemSelected. Only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each titleBlinker tick to alternate the time view between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * A Handler created without a Looper argument binds to the thread that builds the activity,
     * which is the main thread. Work posted here therefore runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Taken from the "AutoPlayTrack" extra on a fresh launch, with -1 meaning none. It is consumed
     * once, either by populateList or by onServiceConnected, which then reset it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text for a single item. With title "Song", no artist, album "A" and year
     * "1999", the text becomes "Song (A, 1999)". A URL is appended after a space when showsUrl is
     * true. The result is then wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        // Build a bookmarkableMediaText for locally hosted track or stream

        String bookmarkableMediaText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                bookmarkableMediaText = trackTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one detail exists. The details are
                // listed in the order album, artist, year, separated by ", ". With only artist
                // "B", the text becomes "Song (B)".
                if (haveAlbum || haveArtist || haveYear) {
                    bookmarkableMediaText += " (";
                    if (haveAlbum) {
                        bookmarkableMediaText += album;
                        if (haveArtist) {
                            bookmarkableMediaText += ", " + artist;
                        }
                        if (haveYear) {
                            bookmarkableMediaText += ", " + year;
                        }
                    } else if (haveArtist) {
                        bookmarkableMediaText += artist;
                        if (haveYear) {
                            bookmarkableMediaText += ", " + year;
                        }
                    } else if (haveYear) {
                        bookmarkableMediaText += year;
                    }
                    bookmarkableMediaText += ")";
                }

                // The URL is added after the details, so a titled item that shows its URL yields
                // "Song (A) http-address".
                if (audioItem.showsUrl()) {
                    if (bookmarkableMediaText.length() > 0) {
                        bookmarkableMediaText += " ";
                    }
                    bookmarkableMediaText += audioItem.url;
                }
            } else {
                // An untitled item falls back to its URL alone. It gets no parenthesised details
                // and no check of showsUrl.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    bookmarkableMediaText = audioItem.url;
                }
            }
        }

        // A null item, or one with no title and no uri, yields an empty string.
        return bookmarkableMediaText.length() > 0 ? getString(R.string.listening_to, bookmarkableMediaText) : "";

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets a sound for the item at selectedIndex, where type 1 is ringtone, 2 is notification and
     * 3 is alarm. The pending fields are written first so the permission callbacks can finish the
     * job later. When storage permission is already granted, the sound is set at once and the
     * pending state is cleared. Otherwise a rationale dialog is shown or the permission is
     * requested directly.
     */
    private void requestSetSound(int type, int selectedIndex) {
        pendingPermissionRequest = type;
        pendingPermissionType = selectedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type (1 to 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio165444.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                // Pressing Cancel drops the pending request, so a later permission
                                // result has nothing to act on.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // The type again serves as the request code. For example, an alarm request uses
                // code 3 and is answered by case 3 of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing along the maximum
     * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles. onCreate passes one day, or 0 while a track-info dialog is
     * active. onRestart passes one day.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.action.LOAD", null, this, Radio165444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio165444_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the loader result, reached through showStreamInfo or called directly, and shows the
     * info dialog. The loader and item fields are cleared at once, so onSaveInstanceState stops
     * recording a pending load. The dialog work is posted to uiHandler and so runs on the main
     * thread whatever thread the caller is on.
     */
    private void showTrackInfo(final AudioItem loadedAudioItem, final StreamMetadata mediaResult) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastInfo = "";
                    trackInfoTitle = loadedAudioItem.title;
                    // The != check compares references, so metadata counts as empty only when it
                    // is the very object that StreamMetadata.empty() returns.
                    if (mediaResult != null && mediaResult != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");

                        // A song title from the stream is placed under the item title after two
                        // line separators, for example "Station", a blank line, then "Current
                        // Song".
                        if (mediaResult.getSongTitle().length() > 0) {
                            trackInfoTitle += sep + sep + mediaResult.getSongTitle();
                        }
                        // Builds five lines: online or offline (online when status is non-zero),
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        shoutcastInfo =
                                getString((mediaResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + sep +
                                        getString(R.string.metadata_current_listeners,
                                                mediaResult.currentListeners, mediaResult.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners,
                                                mediaResult.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners,
                                                mediaResult.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate,
                                                mediaResult.bitrate);
                    } else {
                        trackInfoTitle = loadedAudioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for items shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = loadedAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which copies the fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackDiagnostic("Radio", "Show Track Info", 
                            isNewBadHtml(loadedAudioItem.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the new shuffle mode to this screen's playlist and to the service's playlist, which
     * may be the same object. It then stores the mode under PLAYLIST_MODE, where getShuffleMode
     * reads it first. commit writes synchronously. A toast appears only for non-empty text, so the
     * options-menu path, which passes null, stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences playlistPrefs = getPlaylistPreferences();
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode through the service and to this screen's playlist, then stores it
     * under REPEAT_MODE. PlaylistManagerReceiver reads that key back to set the repeat mode of
     * each loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences playlistPrefs = getPlaylistPreferences();
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * separate cancel listener covers dismissal by back press or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();

    }

    /**
     * Play and pause are always shown in opposite states. A true isPlaying only counts when the
     * service is playing this screen's playlist, so playback started elsewhere still shows the
     * play button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. A null URL gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Records the pending sound request and asks the user to open the system write-settings screen
     * for this package. The screen is started with request code 50, and onActivityResult uses that
     * code to re-check the permission and resume requestSetSound.
     */
    private void requestWriteSettings(int type, int selectedIndex) {
        pendingPermissionRequest = type;
        pendingPermissionType = selectedIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without disturbing unrelated
     * playback. If the service holds a different playlist that is not the same as the new one, the
     * method returns and leaves the service alone. If the service's playlist equals this.playlist,
     * the index carry-over is skipped but the player state is still copied. With no old playlist,
     * the new one is set directly.
     */
    private void applyPlaylistToService(Playlist setPlaylist) {
        if (audioService != null && setPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {

                if (!oldPlaylist.equals(this.playlist)) {
                    if (oldPlaylist.isSameAs(setPlaylist)) {
                        int trackIndex = oldPlaylist.getCurrentIndex();
                        // The old index is trusted only if it still points at the item the service
                        // is playing. For example, if the old index 2 holds X but the service
                        // plays Y, the code searches for Y, first as an item and then by URL. If Y
                        // sits at 4 in the new playlist, index 4 is used.
                        if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            // Current track has changed - find it in new playlist
                            trackIndex = -1;
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = setPlaylist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = setPlaylist.indexOfUrl(currentItem.url);
                                }
                            }
                        }

                        // An index of -1 from a failed search is not valid, so the new playlist
                        // keeps its own current index.
                        if (setPlaylist.isValidIndex(trackIndex)) {
                            setPlaylist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Copies the service's playback state onto the new playlist before it replaces the
                // old one.
                setPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(setPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast is updated and shown.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio165444.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Recolors the music controls. A color of -1 means "derive the text color from the toolbar
     * theme"; if that theme id is 0, the previous textColor is kept. The accent is the theme's
     * active color for that text color, or the text color itself. The play, pause and stop icons
     * are tinted with SRC_IN, and the title and time texts take the text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeResId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the item at selectedIndex as the given RingtoneManager sound type. Each refusal shows a
     * long toast: no mounted external storage, a live stream, or a ringtone on a device without
     * phone service. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type. getSoundTypeName throws for any type other than ringtone, notification or alarm, so
     * only those three may be passed.
     */
    private void setAsSound(final int selectedIndex, int sound) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            // An out-of-range index leaves selectedItem null, which reports "could not get
            // selected item" instead of throwing.
            if (playlist.isValidIndex(selectedIndex)) {
                selectedItem = playlist.getItem(selectedIndex);
            }

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && sound == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", sound);
                    startService(intent);
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use. If the layout has no such view, the call does nothing.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Reconciles cache entries with the files on disk for each playlist item, in the background. A
     * cached flag is cleared when its file is missing. A DOWNLOADED entry gets the flag if its
     * file exists and otherwise returns to NONE. Queued downloads start when downloading is
     * allowed, and stale PLAYING or STREAMING states are set to STOPPED. Everything is read
     * through the activity field, so it has to refer to the running screen before execute is
     * called.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Radio165444 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean playlistHasPlayingItem = false;

                // When isCacheAvailable is false, no file is checked, so every cached entry is
                // treated as missing. That clears its flag, and a DOWNLOADED entry is reset to
                // NONE.
                boolean online = NetworkState.isCacheAvailable();
                boolean haveNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Get current playing state

                    playlistHasPlayingItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (playlistHasPlayingItem) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, items are compared with
                        // AudioItem.empty() instead. The state sync further down runs only when
                        // playlistHasPlayingItem is true.
                        playingItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        AudioItem item = null;
                        // Checked before each item, so the cancel(true) call in onStop ends the
                        // pass early. Changes already made to earlier items stay in place.
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackId = item.url;
                        boolean isThisTrack = item.isSameAs(playingItem);
                        if (activity.audioCacheService.hasCacheEntry(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is not available
                                boolean fileExists = false;
                                if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File test = new File(filePath);
                                    fileExists = test.exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag the item if its file is available, otherwise reset its state
                                boolean fileExists = false;
                                if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File test = new File(filePath);
                                    fileExists = test.exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                }
                                // Either outcome changes the entry, so the list is redrawn after
                                // the pass.
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (haveNetwork && state == CacheItem.CacheState.QUEUED) {
                                // Start the download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistHasPlayingItem || !isThisTrack)) {
                                // If we somehow got a currently playing item
                                // stuck, set it stopped
                                activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Sync the current state
                        if (playlistHasPlayingItem && isThisTrack) {
                            CacheItem.CacheState newState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            if (newState != null) {
                                activity.audioCacheService.setItemStatus(trackId, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackId = item.url;
                        if (activity.audioCacheService.hasCacheEntry(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is not available
                                boolean fileExists = false;
                                if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File test = new File(filePath);
                                    fileExists = test.exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag the item if its file is available, otherwise reset its state
                                boolean fileExists = false;
                                if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File test = new File(filePath);
                                    fileExists = test.exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(trackId, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
		}

        @Override
        protected void onCancelled() {

        }

		@Override
        protected void onPostExecute(Boolean result) {
            // Redraws the list only when the pass finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }



	}

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. Any other position plays
     * that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio165444");
    }

    /**
     * Each entry's item id is the playlist position, and its group id selects the action that
     * onContextItemSelected runs: 6 is track info, 1 to 3 are the sound types, and 4 is share. The
     * ringtone entry also requires phone service, matching the check in setAsSound. An invalid
     * position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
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
     * Registered for the service's local broadcasts between onStart and onStop. Each broadcast is
     * dropped unless the service is playing this screen's playlist, so another screen's playback
     * never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Stopped:
                        // On stop, the seek bar and time go back to zero, blinking ends with the
                        // time left visible, and the title is blanked unless it already shows the
                        // no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // While preparing, the service's now-playing text becomes the title and the
                    // pause button shows, even though sound has not started yet.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On pause, the play button shows and the time starts blinking. The next
                    // Playing, Preparing or Stopped state stops the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track indicators follow the
                // service. recyclerView is assumed to have been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, so the time shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, a real
                // text is blanked unless the title already shows no_track, which keeps the stopped
                // title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text. A null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * apply the stored repeat and shuffle modes, hand it to the service and show it. LOADED also
     * saves it back and refreshes the now-playing display. NOT_LOADED starts an expansion from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    // Decided before playlist is replaced, because it compares the service's
                    // playlist with the one shown so far. A service with no playlist counts as
                    // playing this one.
                    isPlayingThisPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }

                // Loaded playlists start with the stored repeat mode, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio165444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService may return early when the service holds another
                    // playlist. The isPlayingThisPlaylist check below then decides whether to set
                    // the playlist anyway.
                    applyPlaylistToService(playlist);

                    populateList();

                    // Writes the freshly loaded playlist back through the manager, after the
                    // stored modes have been applied.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        // This is reached only with a bound service, since isPlayingThisPlaylist
                        // can only be true when audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // If the service is already paused on this playlist, the blinking time resumes
                    // immediately instead of waiting for the next state broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file available, the playlist is rebuilt by expansion. That shows
                // the refresh indicator until PLAYLIST_EXPANDED or an expand error arrives.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    isPlayingThisPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio165444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    populateList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the manager returned no playlist.
                stopRefreshing();
            } else if ("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that isn't a PlaylistStatus name. Only an
                    // expand failure needs handling, and that is to stop the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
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

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built without resources (folder, the stored shuffle mode,
     * repeat off, and the class name as id). It then asks the manager to expand it from the four
     * resource arrays and save the result to the JSON file. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the indicator started
     * here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165444_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio165444.this);
        expander.folder = "Radio165444/radio_playlist_151528_130378_165444";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio165444_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165444_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165444_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165444_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165444_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio165444_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, with this activity as both its listeners, or swaps the
     * playlist into the existing adapter. It then scrolls back to the position saved by
     * saveListIndex and applies any pending autoplay. Without a RecyclerView, nothing happens.
     */
    private void populateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio165444.this, Radio165444.this, Radio165444.this, playlist, R.layout.audio_list_row_radio165444));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getPlaylistPreferences. A
        // fresh install therefore scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on another playlist. For
            // example, with autoPlayIndex 3 and the service paused elsewhere, track 3 plays. If
            // the service is playing, nothing starts, but the request is still cleared so it
            // cannot fire later.
            if (autoPlayIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, kept apart from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPlaylistPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Resolves the shuffle mode in this order: the saved PLAYLIST_MODE, then this playlist's mode,
     * then the service's, then SEQUENTIAL. valueOf throws if a saved name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences playlistPrefs = getPlaylistPreferences();
        String savedMode = (playlistPrefs != null ? playlistPrefs.getString("PLAYLIST_MODE", null) : null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (for example, an empty
     * list). When a playlist exists, it also saves the player state name and the current index.
     * playlist.playerState has to be non-null here, because name() is called on it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so this reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as "no phone". A missing TelephonyManager is treated as having
     * one.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The expanded refresh action view serves as the progress indicator. Without a menu item yet,
     * the request is deferred through progressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later does not start the indicator.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it is playing this
     * playlist. The title is rewritten only when titleView is null, which is the state playTrack
     * and onStop leave behind. A position of -1 shows 0:00. Any pending progressRunnable is
     * removed before a new one is posted, so ticks never double up.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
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
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    // Blinks the current time while playback is paused
	private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the time view's visibility. Code that stops the blinker also sets
			// the view back to VISIBLE, so it is not left hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}

		}

	});

    /**
     * The playlist is published to the manager before the SAVE intent starts, because the manager
     * saves its current playlist, not one carried in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.action.SAVE", null, this, Radio165444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio165444_playlist.json");
        Radio165444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is recorded even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes trackIndex current, then plays it through the service if the adapter has an item there
     * and the service is bound. The service receives this playlist and a play intent carrying the
     * index. If an index has no item, only the playlist's current index changes. recyclerView is
     * used without a null check, so it must already exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes updateNowPlaying write the new track's title instead of
            // keeping the old one.
            titleView = null;
            // If the service isn't bound, bind it now.
            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent is reused for binding, so onServiceConnected follows and
                // refreshes the display once the service is available.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Returns the display name for a RingtoneManager sound type and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int i) {
        String name;
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return name;
    }

    /**
     * Updates the seek bar and time once a second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the ticks. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the "material" theme is in use.
        return Radio165444.activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed, requestSetSound resumes and may still ask for storage permission. Otherwise the
     * pending request is dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestSetSound(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts it at the
     * current index, or at 0 with no playlist. When this playlist is not the one playing, previous
     * and next only move the playlist's cursor and redraw, so the next play starts from there.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF, with a missing mode counted as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio165444.this, audioService.getClass());
                    // The same player type 3 is also set on the service object and sent when
                    // binding in onStart.
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio165444");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio165444.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio165444.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio165444.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio165444.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio165444.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio165444.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * The item id carries the playlist index set in onItemContextMenu, and the group id picks the
     * action. Items with id -1 go to the superclass. The sound groups first check the
     * write-settings permission, then continue through requestSetSound or requestWriteSettings.
     * Each listed group returns true even when its checks prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, playlistIndex);
                    } else {
                        requestWriteSettings(1, playlistIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, playlistIndex);
                    } else {
                        requestWriteSettings(2, playlistIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, playlistIndex);
                    } else {
                        requestWriteSettings(3, playlistIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            // Share a locally hosted track

                            String bookmarkableMediaText = getListeningToText(selectedItem);

                            // With nothing to describe, the share text names the theme color
                            // instead.
                            if (bookmarkableMediaText.length() == 0) {
                                bookmarkableMediaText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                            }

                            String message = bookmarkableMediaText;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio165444.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio165444.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null) {
                        // Stores the item and shows the progress dialog. onPrepareDialog then
                        // starts the loader that matches the item's kind.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntents with the same code and an equal intent would otherwise be
                        // matched to one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // Intent that plays the track once its download has started
                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio165444_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio165444_PlaylistManager.createLoadIntent(this, "Radio165444_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent downloadAutoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (downloadAutoPlayIntent != null) {
                            // Uses the bound cache service when available. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.url, false, true, downloadAutoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", downloadAutoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio165444");
                        } else {
                            Toast.makeText(Radio165444.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Plain download without autoplay, either directly or through a DOWNLOAD
                        // intent with AUTOPLAY set to false.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only with a bound cache service. There is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // Treat 'play' and 'replay' always in the same ways
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio165444");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only when the chosen row is the current track
                    // of the playlist the service is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio165444.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio165444.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    // Resets the saved progress of the row to 0 in the cache. If the row is the
                    // track currently playing, the service's position is reset too. The list is
                    // redrawn whenever something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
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
     * Builds the screen. It inflates the radio controls and wires their buttons, sets up the list,
     * restores saved dialog, refresh and permission state, and reads the autoplay index on a fresh
     * launch. It then either starts a playlist load through the manager or builds the playlist in
     * place. Ads, the display rotation and the control colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165444_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio165444.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio165444.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio165444.this);
        }

        // The layout must contain R.id.recycler, because playTrack, onClick and the receivers use
        // recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A dialog that was showing, or a load that was pending, marks track info as active.
            // The playlist load below then passes 0 instead of a day.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                // Restoring the title this way also fills statusText before any broadcast arrives.
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the extra, so recreating the screen after a rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        needsAutoPlay = false;

        // If the manager is already loading, no second load starts. Its result arrives as a
        // broadcast once onStart has registered PlaylistManagerReceiver.
        if (!Radio165444_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165444_track_types, R.array.Radio165444_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio165444.this);
                expander.folder = "Radio165444/radio_playlist_151528_130378_165444";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(Radio165444.this, R.array.Radio165444_track_files, R.array.Radio165444_track_titles, R.array.Radio165444_track_descriptions, R.array.Radio165444_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager service.
                playlist = resourceExpander.build();

                populateList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation these flags come from the saved state, so they are recomputed
                // only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio165444_track_types, R.array.Radio165444_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh indicator again, or defers it
            // until the menu exists.
            if (Radio165444_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Each dialog is created once per id and reused until removeDialog. onPrepareDialog fills it
     * every time it is shown, so any per-show text belongs there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio165444.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio165444.this)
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
            case DIALOG_TRACK_INFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(Radio165444.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and forgets the item, so
                        // a late result cannot open the info dialog. Without a loader, the dialog
                        // just closes.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share action always visible with its icon, or removes it. The refresh item is kept
     * only when needRefreshAction is set, and a deferred indicator starts now that the item
     * exists. Without refresh, refreshMenuItem is set to null so startRefreshing keeps deferring.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled so no result arrives after destruction. The service reference is
     * dropped here, while unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Everything else, including both shuffle items, is passed on to
     * the superclass. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio165444.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh, so populateList scrolls back to
                // it once the expanded playlist arrives.
                saveListIndex();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio165444");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.share:
                String nowPlaying = "";
                // Sharing prefers the service's now-playing text, wrapped in listening_to unless
                // it is empty or no_track, plus the current item's URL when showsUrl is true.
                // Without a service track, the playlist's current item is described. If the text
                // is still empty, the theme color name is used.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getListeningToText(playlist.getCurrentItem());
                }
                String message = nowPlaying;
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio165444.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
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
     * Saves the list position and player state on every pause, so they survive the process being
     * stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, line and text only when its text is non-empty. For the progress dialog, a
     * loader is started according to the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = null;
                    View line = null;
                    TextView text = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // text. Before layout there is no content to scroll to.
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams use StreamInfoTask only when isNewBadHtml accepts the URL.
                    // Otherwise the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio165444_StreamInfoListener(this, item));
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio165444_MetadataTrackInfoListener listener = new Radio165444_MetadataTrackInfoListener(this, item);
                        // Asset items are read through an AssetFileDescriptor. Other items are
                        // handed by URL to RemoteInfoTask. Both report to a
                        // Radio165444_MetadataTrackInfoListener.
                        if (item.isAsset()) {
                            MetadataLoader assetLoader = new MetadataLoader(listener);
                            trackInfoLoader = assetLoader;
                            try {
                                String uri = item.url;
                                // Asset paths are relative to the playlist's folder. With
                                // folder "radio" and uri "a.mp3" the opened asset is
                                // "radio/a.mp3". An empty or null folder uses the uri as is.
                                String path = (playlist != null ? playlist.folder : "Radio165444/radio_playlist_151528_130378_165444");
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetLoader.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // A missing asset shows the info dialog with empty metadata
                                // instead of leaving the progress dialog spinning.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask loader = new RemoteInfoTask(listener);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // The toast and the removal are posted, so the dialog is removed after
                    // onPrepareDialog returns rather than during it.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Radio165444.this, message, Toast.LENGTH_LONG).show();
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetSound and map to ringtone, notification and alarm.
     * A denial does nothing. The pending request is cleared for every request code, including ones
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable playlists, the ad state is reset and the playlist is refreshed from the
     * manager's last status. EXPANDED starts a fresh expansion, and SAVED reloads the file with a
     * one-day maximum age. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio165444_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The dialog's scroll offset is read live from its
     * scroll view while the dialog is showing, so the restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionType", pendingPermissionType);
    }

    /**
     * Binds the audio service once and registers the three local receivers. onStop undoes both, so
     * broadcasts are handled only while the screen is started. On a restart, audioService still
     * holds the earlier reference (it is cleared only in onDestroy), so updateNowPlaying can
     * refresh the display before the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, Radio165444.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio165444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio165444_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the activity from the service
        if (serviceBound || serviceBindRequested) {
            // Unbinding also happens when a bind was only requested, because bindService has
            // already been called in that case.
            unbindService(audioConnection);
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

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing these references makes the next lookups fetch the views again, and makes
        // updateNowPlaying rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshing();

    }

    /**
     * Paints the controls with the swatch's primary color unless it is -1, then tints them with
     * the dark color. If the dark color is -1, applyToolbarColor falls back to the theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connecting, it takes the service object from the binder, refreshes the display, and
     * resumes blinking if this playlist is paused. It then reconciles playlists. An empty service
     * gets this playlist. A matching service playlist replaces this screen's object, so both share
     * one instance. Pending autoplay runs here regardless of the service state, unlike in
     * populateList.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of a matching playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * On connecting, it selects the shared "audio_cache.dat" cache and then merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio165444_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * These static helpers give other classes in the package access to the private showTrackInfo
     * and to the track-info fields of a given screen.
     */
    static void showStreamInfo(Radio165444 radio, AudioItem item, StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoScroll(Radio165444 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Radio165444 radio) {
        radio.trackInfoLoader = null;
    }

    static void clearTrackInfoItem(Radio165444 radio) {
        radio.trackInfoItem = null;
    }
}
