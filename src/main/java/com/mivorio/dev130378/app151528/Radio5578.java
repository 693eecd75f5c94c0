/*
 * Activity that lists a fixed set of radio tracks in a RecyclerView and plays them through a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio5578_PlaylistManager. Broadcasts from that manager replace the playlist field, give it
 * to the adapter and, when the lists match, to the service. onStart binds the service and
 * registers three local receivers, and onStop undoes both. AudioServiceReceiver keeps the buttons,
 * seek bar, title and time text in step with the service. Context menu actions cover sharing, a
 * track info lookup shown through dialogs 3 then 2, cache downloads, and setting a track as a
 * system sound after write-settings and storage permission steps.
 */
package com.mivorio.dev130378.app151528;

import android.support.v4.content.ContextCompat;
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

public class Radio5578 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one instance serves every Radio5578. It is read only by isParentReachable, which
     * asks it whether this activity uses the "material" theme.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    /**
     * A value of -1 means no scheme has been chosen; onCreate then replaces it with
     * ColorNames.getDefault. Its name is the fallback subject of share text when a track yields no
     * description.
     */
    int colorScheme = -1;
    /**
     * Which sound the user asked to set: 1 ringtone, 2 notification, 3 alarm, or -1 for nothing
     * pending. It is kept while a permission dialog or the write-settings screen is open, and
     * saved in the instance state so it survives recreation.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track to set as a sound, despite the name; -1 means nothing
     * pending. onRequestPermissionsResult passes it to setAsSound once storage access is granted.
     */
    private int pendingResultCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast and then reused, so a new message replaces the text of the
     * one on screen instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Mirrors the last text given to setTitleText. It is saved and restored with the instance
     * state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The toolbar swatch from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and the colour of the title and time text.
     * applyToolbarColors overwrites these defaults from the toolbar theme or from the swatch text
     * colour.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and an unbind or disconnect; playTrack binds again when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. onStart will not bind twice while it
     * is set, and onStop unbinds a bind still in progress as well as a finished one.
     */
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2). onSaveInstanceState reads
     * its scroll view to keep the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area in dialog 2. It is saved only while the dialog is
     * showing and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings are the content of dialog 2. They are saved and restored with the
     * instance state so the dialog can be rebuilt after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. A non-null value in the saved state
     * tells onCreate that a lookup was interrupted, and onCreate then loads the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup started by onPrepareDialog(3). Cancelling dialog 3 or destroying the activity
     * cancels it; showTrackInfo clears it when a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * Uri that isNewTrackInfo treats as already failed: a live stream with this uri gets empty
     * metadata at once instead of a StreamInfoTask. Volatile, so a write from any thread is
     * visible where it is read. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Radio5578_PlaylistManager rather than being built locally.
     * It drives saving in onStop and reloading in onRestart, and is restored from the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays track 0. onCreate resets it to false, and
     * both paths clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * These flags gate both the context menu entries added in onItemContextMenu and the matching
     * actions in onContextItemSelected, so an entry that is shown is also honoured.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an action button or is
     * removed from the menu.
     */
    private boolean shareVisible = true;
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop so a pass over the cache does not outlive the visible
     * activity.
     */
    private CacheSyncTask syncTask;
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is created, so runnables posted to
     * it run on the main thread, where the dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the progress indicator. It stays null
     * until the menu exists, and also when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before refreshItem existed.
     * onCreateOptionsMenu applies it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter. It is replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and by onServiceConnected when the service already holds the same list.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * refreshList or onServiceConnected, whichever runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. The parts in parentheses are joined with ", " in the
     * order album, artist, year, and empty ones are skipped. For example, title "Song", album "A",
     * no artist and year "1999" give "Song (A, 1999)". A URL item then gets a space and its uri
     * appended. Without a title the uri alone is used, and a null item gives an empty description.
     * A non-empty result is passed through the listening_to string.
     */
    private String describeTrack(final AudioItem current) {
        String trackDescription = "";
        if (current != null) {
            String title = current.title;
            if ((title != null) && (title.length() > 0)) {
                trackDescription = title;
                String album = current.album;
                String artist = current.artist;
                String year = current.year;
                boolean needAlbum = (album != null && album.length() > 0);
                boolean needArtist = (artist != null && artist.length() > 0);
                boolean needYear = (year != null && year.length() > 0);
                // Each part after the first is prefixed with ", ", so there is never a leading or
                // doubled separator. For example, only the year "1999" gives "Song (1999)".
                if (needAlbum || needArtist || needYear) {
                    trackDescription += " (";
                    if (needAlbum) {
                        trackDescription += album;
                        if (needArtist) {
                            trackDescription += ", " + artist;
                            if (needYear) {
                                trackDescription += ", " + year;
                            }
                        } else {
                            if (needYear) {
                                trackDescription += ", " + year;
                            }
                        }
                    } else {
                        if (needArtist) {
                            trackDescription += artist;
                            if (needYear) {
                                trackDescription += ", " + year;
                            }
                        } else {
                            if (needYear) {
                                trackDescription += year;
                            }
                        }
                    }
                    trackDescription += ")";
                }
                String uri = current.url;
                if (current.showsUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += uri;
                }
            } else if (current.url != null && current.url.length() > 0) {
                trackDescription = current.url;
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Records the sound type code and the track index as the pending pair, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted before setAsSound runs. When a request must be made, the
     * pair stays set for onRequestPermissionsResult. When the permission is already held, the
     * sound is set at once. Example: requestStorageThenSet(2, 5) with the permission granted calls
     * setAsSound(5, TYPE_NOTIFICATION) and clears the pair.
     */
    private void requestStorageThenSet(int requestCode, int setType) {
        pendingRequestCode = requestCode;
        pendingResultCode = setType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user
                // denied the request previously, but didn't check the "Don't ask again" checkbox.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received in
                                        // onRequestPermissionResult().
                                        ActivityCompat.requestPermissions(Radio5578.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale clears the pair, so a later
                                        // settings return or permission result does not set a
                                        // sound the user refused.
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        });
                // Returns with the pair still set; the dialog's buttons either request the
                // permission using pendingRequestCode or clear the pair.
                return;
            }
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case 1:
                setAsSound(setType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(setType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(setType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because no permission callback follows this immediate path.
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Asks Radio5578_PlaylistManager to load the saved playlist file. The outcome arrives as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
     * The age limit goes through as an extra: onCreate passes 0 when a track info dialog or lookup
     * is being restored and one day (86,400,000 ms) otherwise, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        final Intent refreshIntent = new Intent("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.action.LOAD",
                null, this, Radio5578_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio5578_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(refreshIntent);
    }

    /**
     * Called when a lookup finishes, with null or StreamMetadata.empty() when there is no stream
     * metadata. Fills the track-info fields and shows dialog 2 from the handler's thread.
     */
    private void showTrackInfo(final AudioItem current, final StreamMetadata info) {
        // Cleared before posting so that onSaveInstanceState no longer saves this item as an
        // interrupted lookup, and the progress dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                final AudioItem item = current;
                final StreamMetadata result = info;

                public void run() {
                    // Discards the "getting track info" dialog instead of hiding it, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String shoutcast;
                    // without stream metadata only the title is shown
                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {

                        String eol = System.getProperty("line.separator");
                        // The stream's current song goes two line breaks below the item title. For
                        // example, title "Jazz" and song "Tune" give "Jazz", a blank line, then
                        // "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, each taken from the
                        // metadata and formatted by its own string resource.
                        shoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that values from an earlier file
                    // lookup do not appear in dialog 2 for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog(2), since onPrepareDialog(2) leaves the views
                    // unfilled when it is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label shows whether the url was a fresh lookup or one already
                    // matching lastBadHtml.
                    Analytics.trackDiagnostic("Radio",
                            "Show Track Info", isNewTrackInfo(item.url)
                                    ? "Valid 7.html" : "Invalid 7.html");

                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, then stores its
     * name under PLAYLIST_MODE, where getPlaybackMode looks first. A toast appears only for a
     * non-empty message, so the menu callers, which pass null, stay silent.
     */
    private void setPlaybackMode(Playlist.ShuffleMode ord, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = ord;
        }
        Playlist aplist = null;
        if (audioService != null) {
            aplist = audioService.getPlaylist();
        }
        if (aplist != null) {
            aplist.shuffleMode = ord;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", ord.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service through setRepeatMode and on the activity's list, then
     * stores its name under REPEAT_MODE. The playlist broadcasts read that key back when they
     * install a new list. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode rpt, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(rpt);
        }
        if (playlist != null) {
            playlist.repeatMode = rpt;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rpt.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back or outside taps, so every way of leaving the dialog reaches one of the
     * two.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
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

    // copies the service's current track into the new playlist when the service plays the same list
    private void syncServicePlaylist(Playlist newPl) {
        // The service is left untouched when it plays a list that is neither the activity's
        // current one (equals) nor the same list as newPl (isSameAs). Otherwise newPl gets the
        // service's current track and player state and then replaces the service's list. A null
        // service list is simply replaced.
        if (audioService != null && newPl != null) {
            Playlist servPlaylist = audioService.getPlaylist();
            if (servPlaylist != null) {
                if (!servPlaylist.equals(playlist)) {
                    if (!servPlaylist.isSameAs(newPl)) {
                        return;
                    }
                    int index = servPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is searched in newPl, first
                    // as an item and then by url. Example: the current item has url U, indexOf
                    // misses, and U sits at position 4, so index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            index = newPl.indexOf(serviceCurrent);
                            if (index == -1) {
                                index = newPl.indexOfUrl(serviceCurrent.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves newPl's own current index unchanged.
                    if (newPl.isValidIndex(index)) {
                        newPl.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the adapter shows the right row as
                // playing or paused.
                newPl.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPl);
            // Every place that gives a list to the service also sets playerType to 3, the same
            // value the play intents carry in PLAYER_TYPE.
            audioService.playerType = 3;
        }
    }

    /**
     * Hands a playlist track to SetRingtoneService as the given RingtoneManager sound type. The
     * checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio when the type is a ringtone. The first failed check shows a long toast and
     * returns. The service is started with the item, the playlist folder and the type, and its
     * reply arrives as a SetRingtoneService broadcast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem current;
                if (playlist.isValidIndex(index)) {
                    current = playlist.getItem(index);
                } else {
                    current = null;
                }
                if (current != null) {
                    if (current.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!canUseRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", current);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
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
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names. Any other type
     * throws IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Prefers the mode saved under PLAYLIST_MODE. Without a saved value it uses the activity's
     * list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            // valueOf throws IllegalArgumentException if the stored text does not name a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * From API 23 the app must hold write-settings access, checked with Settings.System.canWrite.
     * Below that the check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when a telephony service exists and reports PHONE_TYPE_NONE, that is, on a device
     * without a phone radio. A missing TelephonyManager counts as usable.
     */
    private boolean canUseRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // the menu isn't ready yet, so show it once it is
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu, so a stale request is not applied or saved
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Background pass over every playlist item that brings cache entries in line with the files on
     * disk and with the service's playback state. It returns a Boolean that is true when any entry
     * changed, and onPostExecute then redraws the list. Each loop checks isCancelled before its
     * work, so onStop's cancel stops it between items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it on its first line;
         * the task reads the activity's fields from its worker thread.
         */
        Radio5578 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When the cache is unavailable, every cached file counts as missing below, so
                // flagged entries get unflagged.
                boolean allowed = NetworkState.isCacheAvailable();
                boolean connected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and the comparisons below are made against that empty item.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentTrack;

                    int size = activity.playlist.size();
                    for (int track = 0; track < size; ++track) {
                        if (isCancelled()) { // before possibly expensive operations
                            break;
                        }
                        final AudioItem ai = activity.playlist.getItem(track);

                        if (ai != null) {
                            String uri = ai.url;
                            isCurrentTrack = ai.isSameAs(currentItem);

                            // update any cached items
                            if (activity.cacheService.hasCacheEntry(uri)) {

                                final CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone loses its flag. An unflagged
                                // DOWNLOADED entry is flagged again if its file exists, or reset
                                // to NONE if it does not.
                                if (item.cached) {
                                    boolean exists =
                                            allowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                                    && (new File(activity.cacheService.getCachePath(item.fileName))).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    // if downloaded and flagged has been removed, change from downloaded to none
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists =
                                                allowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                                        && (new File(activity.cacheService.getCachePath(item.fileName))).exists();
                                        if (exists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // With downloads allowed, a QUEUED entry is restarted, but only
                                // for downloadable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // if connected and in queue, restart download
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.cacheService.download(ai.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // "playing" or "streaming" but not the current item
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // for the current item, if playing or streaming, set status
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                    // player not active
                } else {
                    // Without a service there is no playback state to copy, so only the file
                    // checks run.
                    int size = activity.playlist.size();
                    for (int track = 0; track < size; ++track) {
                        if (isCancelled()) { // before possibly expensive operations
                            break;
                        }
                        final AudioItem ai = activity.playlist.getItem(track);

                        if (ai != null) {
                            String uri = ai.url;
                            // update any cached items
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                final CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean exists =
                                            allowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                                    && (new File(activity.cacheService.getCachePath(item.fileName))).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    // if downloaded and flagged has been removed, change from downloaded to none
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists =
                                                allowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                                        && (new File(activity.cacheService.getCachePath(item.fileName))).exists();
                                        if (exists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needUpdate);

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean needUpdate = (Boolean) result;

            // if it's cancelled we're done
            if (!isCancelled()) {
                // The adapter is redrawn only when an entry changed, which avoids a full rebind
                // after a pass that found nothing.
                if (needUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Reacts to broadcasts from AudioService. Every action is ignored unless the service holds the
     * same list as this activity, so playback of another list does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            if (isOurPlaylistPlaying()) {
                if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // A new track is starting: the title comes from the service, the controls
                        // switch to the playing layout, and the seek bar and time go back to 0 and
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            blinkOnStop();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            blinkOnStop();
                            break;
                        // While paused the blinker flashes the time text; the other states stop it
                        // and leave the text visible.
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop drops the reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            blinkOnStop();
                            // On stop the title is blanked unless it is the no_track placeholder,
                            // which stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");

                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row after any state change so the row icons match the new
                    // state; recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position from SEEK_POSITION drives the seek bar when one is found and
                    // the time text either way.
                    if (seekBar != null) {
                        int seek = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seek);
                        String timeText = TimeFormatter.format(seek);
                        setTimeText(timeText);
                    } else {
                        int seek = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                        String text = TimeFormatter.format(seek);
                        setTimeText(text);
                    }
                } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a real title is
                    // shown only if the status is null or no_track, and is blanked otherwise.
                    // Example: after Stopped set the title to "", a later non-empty text stays "".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        title = (statusText == null
                                || statusText.equals(getString(R.string.no_track)))
                                ? title
                                : "";
                    }
                    setTitleText(title);
                } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves it.
                    String reason = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                    if (reason != null) {
                        setTitleText(reason);
                    }
                }
            }
        }

    }

    /**
     * Play and pause swap visibility: pause shows only when stateOk is true and the service holds
     * this activity's list. Example: the service playing another list leaves play visible even
     * when stateOk is true.
     */
    private void updateControls(boolean stateOk) {
        boolean playerIsActive = stateOk && isOurPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerIsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerIsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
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
     * Handles Radio5578_PlaylistManager results. LOADED and EXPANDED both install the manager's
     * current list with the saved repeat mode and the current shuffle mode, sync it with the
     * service and redraw. LOADED also saves the list and refreshes playback UI, while EXPANDED
     * hides the refresh progress. NOT_LOADED falls back to an expand, so a missing saved file is
     * rebuilt from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service follows the new list
                // only if it had no list or held the old one.
                boolean updateCurrentTrack = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateCurrentTrack = true;
                }
                // A loaded or expanded list always starts with the saved repeat mode and the current
                // shuffle setting.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist newPl = Radio5578_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already give the list to the service; the
                    // setPlaylist below also covers a service that had no list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saves the installed list back through the manager.
                    savePlaylist();
                    if (updateCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service playing this list restarts the blinker, which onStop
                    // stopped.
                    if (audioService != null && isOurPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load starts an expand, whose result comes back as PLAYLIST_EXPANDED or
                // ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateCurrentTrack = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateCurrentTrack = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist newPl = Radio5578_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (updateCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager has no playlist, so the indicator does
                // not stay on.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // affects the UI, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Stops the blinker and forces the time text visible, so it is not left hidden in the middle
     * of a blink.
     */
    private void blinkOnStop() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the time text between visible and invisible. It is started when the service
     * is paused and stopped by blinkOnStop.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5578_activity_title);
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
     * The parent activity counts as reachable only under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsThenSet uses for the write-settings screen. The
        // result code is not used; canWriteSettings is checked again instead. If access was
        // granted and a pair is still pending, the flow moves on to the storage permission step;
        // otherwise the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives this list to the service and starts it at the list's
     * current index, or 0 without a list. Pause and stop send their actions to the service.
     * Previous and next move the service when it holds this list; otherwise only the local list's
     * current index moves. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();

        if (id == R.id.play) {
            final AudioService service = audioService;
            if (service != null) {
                // The service is given this list before the play intent, so the TRACK_INDEX extra
                // refers to this list.
                service.setPlaylist(playlist);
                service.playerType = 3;
                Intent playIntent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio5578");
            }
        } else if (id == R.id.pause) {
            final AudioService service = audioService;
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null,
                        this, service.getClass()));
            }
        } else if (id == R.id.stop) {
            final AudioService service = audioService;
            if (service != null) {
                startService(new Intent(service.getStopAction(), null,
                        this, service.getClass()));
            }
        } else if (id == R.id.prev) {
            // isOurPlaylistPlaying has already checked audioService for null, so the service
            // reference is usable here.
            if (isOurPlaylistPlaying()) {
                final AudioService service = audioService;
                startService(new Intent(service.getPreviousAction(), null,
                        this, service.getClass()));
            } else if (playlist != null) {
                // Without the service this list only moves its current index and the rows are
                // redrawn; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isOurPlaylistPlaying()) {
                final AudioService service = audioService;
                startService(new Intent(service.getNextAction(), null,
                        this, service.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle state is read through getPlaybackMode, so the saved preference decides
            // which way the toggle goes.
            final Playlist.ShuffleMode mode = getPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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
     * The item id carries the track index and the group id the action, as set up in
     * onItemContextMenu. An id of -1 or an unknown group goes to the superclass, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int track = item.getItemId();
        if (track != -1) {

            // take appropriate action
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    // Setting a sound needs write-settings access first. Without it, the settings
                    // dialog runs and onActivityResult later continues to the storage step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, track);
                        } else {
                            requestSettingsThenSet(1, track);
                        }
                    }
                    break;
                case 2: // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, track);
                        } else {
                            requestSettingsThenSet(2, track);
                        }
                    }
                    break;
                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, track);
                        } else {
                            requestSettingsThenSet(3, track);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null) {
                                String trackDescription = describeTrack(selectedItem);
                                // A track with no description is shared as "listening to" the
                                // colour scheme name.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            ColorNames.getName(Radio5578.this, colorScheme));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // show track info
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);
                        if (current != null) {
                            current.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the lookup.
                            pendingTrack = current;
                            showDialog(3);
                        }
                    }
                    break;
                case 18:
                    // clear current cache entry
                    if (audioService != null && playlist != null) {
                        // Clears the saved progress of a track. For the service's current track it
                        // also stops autoplay and resets the service position. In that case
                        // cleared is true even without a cache service, so the rows are redrawn.
                        boolean cleared = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(track), 0);
                            }
                            cleared = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(track), 0);
                                cleared = true;
                            }
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both play entries go through playTrack, which plays by index whether the file is
                // cached or not.
                case 14: // play
                case 15: // play cached file
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio5578");
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the track that is current in the service's
                        // list; any other row does nothing.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final AudioService service = audioService;
                            startService(new Intent(service.getPauseAction(), null,
                                    this, service.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final AudioService service = audioService;
                            startService(new Intent(service.getStopAction(), null,
                                    this, service.getClass()));
                        }
                    }
                    break;
                case 11: // make local cache
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);
                        // Caches the track and plays it when the download ends. The play intent,
                        // wrapped in a PendingIntent, carries the index, player type, playlist id,
                        // manager prefix, optional title and a PendingIntent that reloads the
                        // playlist file. Only downloadable tracks that are not live streams
                        // qualify.
                        if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                            final int next = RequestCodes.next();
                            final Playlist aPlist = playlist;
                            final String title = current.title;

                            // played once the download has finished
                            Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                            if (aPlist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", aPlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio5578_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio5578_PlaylistManager.createLoadIntent(this, "Radio5578_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlay = PendingIntent.getService(
                                    this, next, playIntent, 0);
                            if (autoPlay != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise an AudioCacheService DOWNLOAD intent carries the uri,
                                // AUTOPLAY true and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(current.url, false, true, autoPlay);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", current.url);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio5578");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);
                        if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                            // A plain download without autoplay, using the service if bound and an
                            // intent with AUTOPLAY false if not.
                            if (cacheService != null) {
                                cacheService.download(current.url);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", current.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem current = playlist.getItem(track);
                        if (current != null) {
                            cacheService.cancelDownload(current.url);
                        }
                    }
                    break;
                case 19: // delete local cache
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);
                        if (current != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(current.url);
                            } else {
                                final Intent deleteIntent =
                                        new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", current.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending pair and asks the user to allow system settings changes. Confirming
     * opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and
     * onActivityResult resumes from there. Declining or dismissing clears the pair.
     */
    private void requestSettingsThenSet(final int requestCode, int setType) {
        pendingRequestCode = requestCode;
        pendingResultCode = setType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onActivityResult().
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
    }

    /**
     * Sets up the controls, the list and the playlist, and restores track info, status text, menu
     * flags and the pending permission pair from a saved state. It then either starts a playlist
     * load, builds the list from resources, or waits for a load or expand already in progress. The
     * service itself is bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5578_activity_title);

        // Swaps the controls layout into the stub; if inflation yields no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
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

        // prepare the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorScheme == -1) {
            colorScheme = ColorNames.getDefault(this);
        }

        // check for saved data
        boolean stateExpanding = false;

        // Keys match those written in onSaveInstanceState, with missing pending codes read back as
        // -1.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            stateExpanding = (pendingTrack != null);    // no need for separate save var
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes back into the title view at once.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingResultCode = savedInstanceState.getInt("PendingResultCode", -1);
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not repeat
        // an autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Starts work only when the manager is idle. An expandable list is loaded asynchronously;
        // otherwise the list is built here from four resource arrays and shown at once.
        if (!Radio5578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5578_track_types, R.array.Radio5578_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info was showing or being fetched, one day otherwise.
                startPlaylistLoad(
                        (showingTrackInfo || stateExpanding) ?
                                0 : (1000l * 60 * 60 * 24));
            } else {
                // The built list gets the current shuffle mode, repeat OFF and the class name as
                // its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio5578/radio_playlist_151528_130378_5578";
                expander = expander.withResources(this,
                        R.array.Radio5578_track_files, R.array.Radio5578_track_titles,
                        R.array.Radio5578_track_descriptions, R.array.Radio5578_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no second request is sent and its broadcast will
            // install the list. The flags are recomputed only on first creation, since a recreated
            // activity restored them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio5578_track_types, R.array.Radio5578_track_files);
            }
            // Only an expand shows progress; a load in progress does not.
            if (Radio5578_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info from the trackInfo fields, which
     * onPrepareDialog fills. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // track info
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                        (new android.support.v7.app.AlertDialog.Builder(this))
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                break;
            }
            case 3: { // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running; removeDialog discards the dialog so
                        // it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu. Share is shown as an action or removed by shareVisible, and
     * refresh is kept only when needRefreshAction is set. A progress request that came before the
     * menu existed is applied once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // Behavior that depends on whether refresh is available
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // refreshItem has just been assigned, so showRefreshProgress can expand it now instead
            // of deferring again.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);
    }

    /**
     * Cancels a running lookup and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and starts an expand. Share
     * builds text from the service's now-playing track, or from the list's current item, or falls
     * back to the colour scheme name. The shuffle and repeat items change the mode silently.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is stored before the expand so refreshList can restore it
                // when the new list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio5578");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                return true;
            }
            case R.id.share: {
                String trackDescription = "";
                // With a service track the text is "listening to" plus the now-playing title,
                // skipped when it is no_track, followed by the item url when showsUrl is true.
                // Example: title T and url U give the listening_to text for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            ColorNames.getName(Radio5578.this, colorScheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                final AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null,
                            this, service.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false, so the item is also offered to super.onOptionsItemSelected.
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat item is not handled here and is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        // Returns true when the superclass handles an item this method left unhandled; otherwise
        // returns this method's own result.
        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return handled;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row as listIndex in the activity's own preferences, with the
     * list's player state and current index. refreshList scrolls back to listIndex. When no row is
     * fully visible the index -1 becomes 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // save current settings
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Fills dialog 2 each time it is shown, and for dialog 3 starts the lookup whose result ends
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // track info
                // Leaves the views as they are when track info is not meant to be showing or the
                // view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each of the five sections (artist, album, year, stream status, description)
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise.
                int heading = View.GONE;
                int line = View.GONE;
                int text = View.GONE;
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    heading = View.VISIBLE;
                    line = View.VISIBLE;
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        text = View.VISIBLE;
                    }

                }
                if (headingView != null) {
                    headingView.setVisibility(heading);
                }
                if (lineView != null) {
                    lineView.setVisibility(line);
                }
                if (textView != null) {
                    textView.setVisibility(text);
                }
                heading = View.GONE;
                line = View.GONE;
                text = View.GONE;
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    heading = View.VISIBLE;
                    line = View.VISIBLE;
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        text = View.VISIBLE;
                    }
                }
                if (headingView != null) {
                    headingView.setVisibility(heading);
                }
                if (lineView != null) {
                    lineView.setVisibility(line);
                }
                if (textView != null) {
                    textView.setVisibility(text);
                }

                heading = View.GONE;
                line = View.GONE;
                text = View.GONE;
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    heading = View.VISIBLE;
                    line = View.VISIBLE;
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        text = View.VISIBLE;
                    }
                }
                if (headingView != null) {
                    headingView.setVisibility(heading);
                }
                if (lineView != null) {
                    lineView.setVisibility(line);
                }
                if (textView != null) {
                    textView.setVisibility(text);
                }

                heading = View.GONE;
                line = View.GONE;
                text = View.GONE;
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    heading = View.VISIBLE;
                    line = View.VISIBLE;
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        text = View.VISIBLE;
                    }
                }
                if (headingView != null) {
                    headingView.setVisibility(heading);
                }
                if (lineView != null) {
                    lineView.setVisibility(line);
                }
                if (textView != null) {
                    textView.setVisibility(text);
                }
                heading = View.GONE;
                line = View.GONE;
                text = View.GONE;
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    heading = View.VISIBLE;
                    line = View.VISIBLE;
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        text = View.VISIBLE;

                        // The scroll is posted so it runs after the current layout pass; only a
                        // shown description restores the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                if (headingView != null) {
                    headingView.setVisibility(heading);
                }
                if (lineView != null) {
                    lineView.setVisibility(line);
                }
                if (textView != null) {
                    textView.setVisibility(text);
                }
                break;
            }
            case 3: { // getting track info
                // Chooses the lookup by item kind: live streams use StreamInfoTask, asset files
                // MetadataLoader and other files RemoteInfoTask. A null pendingTrack, for example
                // after recreation without a saved item, reports that no info is available.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose url equals lastBadHtml skips the network lookup and is
                        // shown with empty metadata.
                        if (isNewTrackInfo(item.url)) {
                            pendingTrack = item;
                            Radio5578_StreamInfoListener infoListener = new Radio5578_StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {    // file
                        pendingTrack = item;
                        Radio5578_MetadataTrackInfoListener infoListener = new Radio5578_MetadataTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(infoListener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : "Radio5578/radio_playlist_151528_130378_5578";
                                // Asset path is folder/url when the folder is non-empty. Example:
                                // folder "F" and url "a.mp3" give "F/a.mp3"; an empty folder gives
                                // "a.mp3".
                                String path = (folder != null && !"".equals(folder)) ? folder + '/' + fileName : fileName;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio5578_AssetErrorTrackInfoRunnable(this, item));
                                }
                            }
                        } else {    // remote
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio5578_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are those requestStorageThenSet uses. A grant sets the pending track as
     * the matching sound, and an empty result array counts as cancelled. The pair is cleared after
     * every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // in any case at this point, we're done with permissions
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * For a manager-backed list, the manager's saved status decides: EXPANDED expands again, SAVED
     * loads the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus result = Radio5578_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000l * 60 * 60 * 24);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. GettingTrackInfo is written only while a lookup is
     * pending, and the dialog scroll offset only while dialog 2 is showing; otherwise it is
     * restored as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingResultCode", pendingResultCode);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE and registers the service, ringtone and playlist
     * receivers with the local broadcast manager. Each is guarded by a flag or null check, so a
     * repeated onStart does not bind or register twice. onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent startIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can use the previous
        // service reference until onServiceConnected replaces it.
        updatePlaybackUi();
    }

    /**
     * Brings the title, time text, progress updater and buttons in line with the service, but only
     * when the service holds this list.
     */
    private void updatePlaybackUi() {
        final AudioService service = audioService;
        if (service != null && isOurPlaylistPlaying()) {
            if (service.hasTrack()) {
                // The title is taken from the service only when titleView is null, which playTrack
                // and onStop arrange; otherwise the saved status text stays.
                if (titleView == null) {
                    setTitleText(service.getNowPlayingText());
                }
                // A position of -1 shows "0:00".
                int timeRemaining = service.getPosition();
                String timeRemainingString = (timeRemaining != -1) ? TimeFormatter.format(timeRemaining) : "0:00";
                setTimeText(timeRemainingString);
                if (service.isPlaying() && timeCurrentView != null) {
                    // Removing pending callbacks first keeps repeated calls from stacking several
                    // updaters on the view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(service.isPlaying());
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isOurPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True while dialog 2 should be displayed. It is saved and restored, and onPrepareDialog(2)
     * fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewTrackInfo(final String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the service and unregisters the three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio5578_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds also when the bind was requested but not yet connected, since serviceStarting
        // covers that window.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // View references are dropped so they are looked up again; a null titleView also lets
        // updatePlaybackUi refill the title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // onServiceConnected starts the blinker again after the next bind if still paused.
        blinkOnStop();
    }

    /**
     * With -1 the text colour is read from the toolbar theme, and left unchanged if the theme
     * attribute is missing; any other value is used directly. The accent starts as the text colour
     * and is replaced by the theme's active colour when the theme exists. The play, pause and stop
     * icons are tinted with SRC_IN, and the title and time take the text colour.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context styleResId = ThemeUtils.createThemedContext(this, resId);
                swatch = ThemeUtils.getTextColor(styleResId);
                textColor = swatch;
            }
        } else {
            textColor = swatch;
        }
        accentColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context styleResId = ThemeUtils.createThemedContext(this, resId);
            accentColor = ThemeUtils.getActiveColor(styleResId, textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 keeps the controls background as it is, but the text colours are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        if (swatch != -1) {

            // set the controls background to the toolbar color
            toolbarColor = swatch;
            LinearLayout llview = (LinearLayout) findViewById(R.id.music_controls);
            if (llview != null) {
                llview.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    /**
     * Returns "radio_event"; the callers discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a freshly built empty list: resource folder, AUTOMATIC source,
     * current shuffle, repeat OFF, and the class name as id. It then sends EXPAND with the four
     * resource array ids and the file name, saving after expanding. The progress shown here is
     * hidden by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio5578_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio5578/radio_playlist_151528_130378_5578";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio5578_PlaylistManager.setCurrentPlaylist(expander.build());

        // Unlike the local build in onCreate, the resource arrays travel as extras, and the
        // manager fills the list from them.
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5578_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5578_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5578_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5578_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio5578_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity
     * preferences that savePosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter the first time, and scrolls to
     * the saved listIndex. It then handles a pending autoplay, once the list and the service both
     * exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // set the adapter again if needed
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio5578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Returning here keeps autoPlayTrack set, so onServiceConnected can play it once the
        // service arrives.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay runs when the service is stopped, or when it is paused on another list.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The launch index is consumed even when autoplay was skipped because the service was
            // busy with this list.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;    // this is the common case
        }
        autoPlayPending = false;
    }

    /**
     * Makes index the current track, gives this list to the service with autoplay off and starts
     * the play action at that index. Nothing happens when the adapter has no item at index or no
     * service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        final AudioService service = audioService;
        if (current != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 3;
            service.setAutoPlay(false);
            Intent playIntent = new Intent(service.getPlayAction(), null,
                    Radio5578.this, service.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            startService(playIntent);

            // go back to displaying the last saved text
            titleView = null;

            // Binds with the play intent when not connected; onServiceConnected then updates the
            // UI. Otherwise the UI is updated now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The manager saves whatever list setCurrentPlaylist gave it, so the field is handed over
     * before the SAVE intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app151528.Radio5578.PlaylistManager.action.SAVE", null,
                this, Radio5578_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio5578_playlist.json");
        Radio5578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio5578");
    }

    /**
     * Group ids are Menu.NONE (0) plus the action code that onContextItemSelected switches on: 6
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share. The item id carries the track index.
     * Nothing is added for an invalid index.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem current = playlist.getItem(index);

                if (current != null) {
                    menu.setHeaderTitle(current.title);
                    menu.add(Menu.NONE + 6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio, matching the check in
                // setAsSound.
                if (ringtoneAllowed && canUseRingtone()) {
                    menu.add(Menu.NONE + 1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(Menu.NONE + 2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(Menu.NONE + 3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(Menu.NONE + 4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved and shown
     * later.
     */
    private void setTitleText(String newText) {
        statusText = newText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    /**
     * The view is found lazily and kept.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Refreshes the seek bar and time once per second while the service plays, reposting itself on
     * the seek bar or on the time view; the chain ends when the service stops playing. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService service = audioService;
            if (service != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int timeCurrent = service.getPosition();
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        String timeCurrentString = TimeFormatter.format(timeCurrent);
                        setTimeText(timeCurrentString);
                    } else {
                        seekBar.setProgress(timeCurrent);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int timeCurrent = service.getPosition();
                    if (timeCurrent != -1) {
                        String timeCurrentString = TimeFormatter.format(timeCurrent);
                        setTimeText(timeCurrentString);
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection it takes the service from the binder's reference, refreshes the UI and
     * restarts the blinker if this list is paused. It then aligns the lists: an empty service list
     * receives this one, and an equal list replaces this activity's list and the adapter's. A
     * pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isOurPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // the service may already be playing, so bring our playlist in line with it
            if (playlist != null && audioService != null) {
                Playlist servPlaylist = audioService.getPlaylist();
                if (servPlaylist == null || servPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // same server playlist as ours, maybe already playing—just resync
                    if (playlist.isSameAs(servPlaylist)) {
                        // The activity and the adapter switch to the service's own list object, so
                        // both see the same current index and state.
                        playlist = servPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servPlaylist);
                        }
                    }
                }
                // Unlike refreshList, autoplay here plays without checking whether the service is
                // stopped or paused.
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

        // Only serviceBound is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection it keeps the cache service, selects the shared cache and merges this
     * activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            cacheService.loadAndMerge("Radio5578_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnection also drops cachedAdapterTask.
            cachedAdapterTask = null;
        }
    };
    private Cancelable cachedAdapterTask;

    /**
     * Package-private static helpers that reach private members of a given activity.
     * showStreamInfo passes a lookup result to showTrackInfo, and the other three each clear a
     * single track-info field.
     */
    static void showStreamInfo(Radio5578 radio, AudioItem item, StreamMetadata result) { radio.showTrackInfo(item, result); }
    static void resetTrackInfoScroll(Radio5578 radio) { radio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Radio5578 radio) { radio.trackInfoTask = null; }
    static void clearTrackInfoItem(Radio5578 radio) { radio.pendingTrack = null; }
}
