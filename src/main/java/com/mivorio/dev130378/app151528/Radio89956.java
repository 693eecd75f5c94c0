/*
 * Hosts a radio playlist screen: a RecyclerView of tracks, play/pause/stop controls and a
 * track-info dialog, all driven through a bound AudioService. onCreate either builds the playlist
 * straight from resource arrays or asks Radio89956_PlaylistManager to load or expand it. Those
 * service results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * list, reconciles it with the audio service through syncPlaylist and redraws. onStart binds the
 * audio service and registers three receivers, and onStop undoes all of that. Context-menu actions
 * share the playlist, fetch track info, set sounds after a write-settings and storage permission
 * chain, and manage downloads through AudioCacheService.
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
 * Acts as its own click listener for the control buttons and as both the item-click and
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistUi passes this three times
 * when it builds the adapter.
 */
public class Radio89956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * One static helper shared by every instance; isParentReachable asks it whether this activity
     * carries the "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    private static boolean enabled = true;
    private LocalBroadcastManager localBroadcast;
    /**
     * -1 means not chosen yet; onCreate swaps in ColorNames.getDefault, and both share paths name
     * this color in their fallback text when there is nothing else to share.
     */
    int accentColor = -1;
    /**
     * Starting values only; applyToolbarColor overwrites themeColor and toolbarTextColor from the
     * toolbar theme or a swatch color.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady when it gets a vibrant color other than -1, then painted
     * behind the music controls.
     */
    private int toolbarColor;

    /**
     * The track-info fields hold what dialog 2 shows. setTrackInfoFields fills them,
     * onSaveInstanceState stores them and onCreate reads them back, so an open dialog keeps its
     * text and scroll offset across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is wanted or running; onSaveInstanceState stores it as a
     * parcelable, and onCreate then counts track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or stream-info task, cancelled by the progress dialog's cancel listener
     * or by onDestroy and cleared in showTrackInfo.
     */
    Cancelable pendingTask;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog's views only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * A URL equal to this value skips the stream-info fetch in onPrepareDialog. It is volatile, so
     * a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested is set before
     * bindService, so onStart does not bind twice while a connection is pending, and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * When true, the playlist comes through the PlaylistManager service: onStop saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific track is requested, track 0 is played once both the playlist and
     * the service are available.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheListeners.Listener cacheStatusListener;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    private TextView timeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    /**
     * The context-menu group (1 to 3) and track position waiting on a permission, or -1 for none.
     * Every grant, denial or cancel resets both, and both are saved in the instance state.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Switches for the context-menu entries; ringtone, notification and alarm start off, so those
     * entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Created together with the activity on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog touch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh start and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop; its doInBackground stops between tracks once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflates the options menu, then removes the share or refresh items when they are not wanted.
     * The share item is pinned to the action bar with its icon only when shareVisible is true.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand or
        // collapse it. A refresh that began before the menu existed (refreshInProgress) starts its
        // animation here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the three-argument overload in MivorioActivity with true, and its result
        // becomes the menu's result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. This differs from
     * getPreferences, the activity-private file that holds listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and save it afterwards. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast
     * in PlaylistManagerReceiver, and both stop the refresh animation started at the end of this
     * method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio89956_PlaylistManager.class);
        // The expander carries the settings the rebuilt list should have: this folder, automatic
        // source, the stored shuffle order, repeat off and the class name as id. It is published
        // through setCurrentPlaylist before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio89956/radio_playlist_151528_130378_89956";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio89956_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio89956_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio89956_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio89956_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio89956_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio89956_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter the first time and later only swaps its playlist. It then scrolls
     * to the saved listIndex and runs any pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on a different playlist. For example, with autoPlayTrack 2 and
     * the service paused on this same list, nothing plays, yet autoPlayTrack still drops to -1.
     */
    private void refreshPlaylistUi() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio89956));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaylistState as the first fully visible row, so the list
        // returns to where the user left it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored
     * name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Writes the first fully visible row, the player state and the current index into the
     * activity-private preferences. commit writes synchronously, so the values are on disk before
     * onPause returns. Nothing is saved while layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // so 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * From API 23 the right to change system settings is granted at runtime; before that it counts
	 * as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

    /**
     * A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE marks
     * a device without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a refresh menu item it expands the action view right away and clears refreshInProgress.
     * Without one, the flag is set so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // Without a menu item yet, the animation starts once the options menu is created
        refreshInProgress = refreshItem == null;
    }

    /**
     * Collapses the refresh action view if there is one and always clears the deferred-start flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio89956");
    }

    /**
     * Each entry's group id encodes the action and its item id the row position, so
     * onContextItemSelected can recover both from the MenuItem alone. Group 6 (track info) is
     * added only when the item exists; groups 1 to 4 follow their enable flags.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, because a device without a phone has no
            // ringtone to set.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set by onItemContextMenu, with the item id giving the playlist
     * position. Groups 11 to 19 are not added in onItemContextMenu, so they serve menus built
     * elsewhere. Groups 6, 14, 15, 11, 13 and 19 can fall through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        PendingIntent autoPlayIntent;
        int cacheRequest;

        // Item id -1 carries no position, so such items go to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // showDialog(3) creates the progress dialog once and calls onPrepareDialog
                        // on every show, and that is where the fetch for pendingItem starts.
                        showDialog(3); // Progress, must call onPrepareDialog
                    }
                }
                break;
            case 1: // ringtone
                // Setting a sound is a chain: the write-settings grant first (via
                // onActivityResult, request 50), then storage permission, then setAsSound. Each
                // step passes the group id and position along.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns an empty string when the item has
                            // neither a title nor a URL, so the accent color name stands in.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        ColorNames.getName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio89956");
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so rows of another list cannot pause the service.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Resetting the current track rewinds the service and zeroes its cached progress; any
            // other row only gets its cached progress zeroed, which needs the cache service. The
            // adapter is redrawn so the progress shown in rows updates.
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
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
                return true;
            // Download and play: a PLAY intent for this track is wrapped as a PendingIntent that
            // the cache service receives with the download. It carries a second PendingIntent that
            // starts the playlist load from Radio89956_playlist.json. Live streams and
            // non-downloadable items are skipped.
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching an
                        // earlier one with the same intent and replacing its extras.
                        cacheRequest = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null)
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlistCopy.id);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio89956_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        intent = Radio89956_PlaylistManager.createLoadIntent(this, "Radio89956_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        autoPlayIntent = PendingIntent.getService(this, cacheRequest, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio89956");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download: the same live-stream and downloadable checks as above, but with
            // autoplay false and no PendingIntent.
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancel needs the bound cache service. Without it the case breaks out and still
            // returns true.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Delete goes to the bound cache service when present; otherwise it is sent as a
            // DELETE intent.
            case 19: // delete download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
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
     * False for null or for the URL stored in lastBadHtml, which makes onPrepareDialog show empty
     * metadata instead of fetching again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the cache path
     * that service returns.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Finishes a track-info fetch: it clears the pending state at once, then posts the dialog swap
     * to the handler so it runs on the main thread. Inside, the progress dialog 3 is removed and
     * the fields filled. trackInfoShowing is set before showDialog(2), because onPrepareDialog
     * fills the views only while it is true.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Turns stream metadata into the dialog's title and "Shoutcast" text. Artist, album and year
     * are always emptied, so the dialog hides those sections.
     */
    private void setTrackInfoFields(AudioItem item, StreamMetadata result) {
        String extra;
        // Compared by reference, so only the object returned by StreamMetadata.empty() counts as "no
        // data".
        if (result != null && result != StreamMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line, for example
            // "Jazz FM", line separator twice, "Blue Train"; otherwise only the item title is
            // kept.
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + crlf + crlf + result.getSongTitle() : item.title;
            // A non-zero status reads as online. Listener counts and bitrate follow, one per
            // line.
            extra = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crlf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    crlf + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    crlf + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    crlf + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            extra = "";
        }
        trackInfoShoutcast = extra;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the share text for a track. With title "Song", artist "A" and year "1999" this gives
     * "Song (A, 1999)". With album only it gives "Song (Alb)", and with year only "Song (1999)". A
     * web URI is appended after a space. Without a title the URI alone is used. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                    text = item.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The order of setup matters: the controls stub is inflated before the buttons are looked up,
     * the RecyclerView and its layout manager exist before any playlist is shown, and saved state
     * is restored before choosing between loading through the manager and building from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio89956_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the ids from the radio_controls
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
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

        // recyclerView is used without null checks later in playTrack and the receivers, so
        // audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        // True when the info dialog was showing or a fetch was still pending at save time; it
        // picks the max age passed to loadPlaylist below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
            // Restores the status line at once, before any service connection provides a
            // now-playing text.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation with saved state does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the running
        // one will broadcast its result. Only an expand in progress shows the refresh animation.
        if (Radio89956_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio89956_track_types,
                        R.array.Radio89956_track_files);
            if (Radio89956_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            // Expandable playlists go through the manager service and arrive later by broadcast;
            // others are built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio89956_track_types,
                    R.array.Radio89956_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start passes a 24-hour (86400000 ms) max age; with the info dialog
                // showing or pending, max age 0 is passed instead.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio89956/radio_playlist_151528_130378_89956";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio89956_track_files,
                        R.array.Radio89956_track_titles,
                        R.array.Radio89956_track_descriptions,
                        R.array.Radio89956_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                // Built synchronously, so refreshPlaylistUi can attach the adapter before onCreate
                // returns.
                playlist = loaded.build();
                refreshPlaylistUi();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColor take the text color from the toolbar theme rather than from a
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sends LOAD to the manager service with the playlist file name and the max age in
     * milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED, and on PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.action.LOAD", null, this,
                Radio89956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio89956_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE and registers the audio, ringtone and playlist
     * receivers. Every registration is guarded by a null field that onStop resets, so repeated
     * onStart calls never register a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the same value this activity writes to audioService.playerType and
            // to the PLAY intents elsewhere.
            audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Draws from the service's state right away when it is already connected; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    /**
     * Acts only when the service holds this playlist. It sets the time text and play/pause
     * buttons, and restarts the one-second progress loop while playing. removeCallbacks comes
     * first so two progress loops never run at once.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is refreshed only while trackTitleView is null; onStop and playTrack
                // clear that field, so the first refresh afterwards writes the service's
                // now-playing text.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Compares playlist ids through isSameAs, so a reloaded copy of this playlist still counts as
     * the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Besides the fields, it stores the live scroll offset of the open info dialog, read from its
     * scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground, and
     * clears the retain flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding it, cancels the cache sync, unbinds, and unregisters the three receivers. It
     * also stops the time blink and progress loop and clears cached views so they are looked up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio89956_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested covers a bind that has not connected yet, which still has to be
        // unbound.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is started again from onServiceConnected after the next bind.
        blinker.stop();
        // The blink may have left the time view invisible, so it is made visible again.
        if (timeView != null)
            timeView.setVisibility(View.VISIBLE);

        // Clearing these makes refreshPlaybackUi write the title again after the next start.
        trackTitleView = null;
        seekBar = null;
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);

        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio89956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // True when the shared helper finds the "material" theme on this activity.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
     * fetched. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear trackInfoShowing, so a later
                                    // recreation does not reopen the dialog.
                                    trackInfoShowing = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShowing = false;
                                }
                            })
                            .create();
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one and runs onPrepareDialog again.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return progDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Case 3 starts the fetch for pendingItem each time the progress dialog is shown. Case 2
     * copies the stored fields into the info dialog, hiding each section's heading, divider and
     * text when its value is empty.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get stream info from the URL unless that URL equals
                    // lastBadHtml, in which case the dialog opens at once with
                    // StreamMetadata.empty(), which setTrackInfoFields treats as no data.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio89956_StreamInfoListener(this, item));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.url);
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingItem = item;
                        MetadataListener callback = new Radio89956_MetadataTrackInfoListener(this, item);
                        // Asset items are read from the APK assets, with the playlist folder as
                        // prefix: folder "radio" and URL "a.mp3" open "radio/a.mp3". Other items
                        // are read remotely by RemoteInfoTask.
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(callback);
                            pendingTask = task;
                            AssetFileDescriptor assetFd = null;
                            try {
                                String name = item.url;
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder))
                                    name = subfolder + "/" + name;
                                assetFd = getAssets().openFd(name);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // an error runnable is posted so the progress dialog does not stay
                                // open.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio89956_AssetErrorTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // No pending item, for example when the dialog is shown again after recreation
                    // without one: an error runnable is posted and a diagnostic recorded.
                    if (handler != null) {
                        handler.post(new Radio89956_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case 2:
                // The title falls back to the track_has_no_title string; the artist, album, year,
                // Shoutcast and description sections follow the same show-or-hide pattern.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String value = trackInfoTitle;
                        if (value == null || value.length() == 0)
                            value = getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }
                    View lbl = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lbl != null)
                            lbl.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lbl != null)
                            lbl.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    lbl = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lbl != null)
                            lbl.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lbl != null)
                            lbl.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    lbl = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lbl != null)
                            lbl.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lbl != null)
                            lbl.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    lbl = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (lbl != null)
                            lbl.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lbl != null)
                            lbl.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    lbl = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (lbl != null)
                            lbl.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out;
                                // scrolling earlier would be clamped to an unmeasured view. The
                                // offset comes from trackInfoScrollY, restored from saved state or
                                // reset to 0 in showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (lbl != null)
                            lbl.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Cancels any track-info fetch still running and drops the pending item and service reference
     * before the superclass tears down.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The shuffle cases set the mode but leave handled false, so
     * they also go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio89956");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            // Share prefers the service's now-playing text, unless it equals the no_track string,
            // with the item URL appended when the item shows it. Without a current service track
            // it uses the playlist's current item, and as a last resort the accent color name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorNames.getName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            // Stop is sent to the service only when it is bound, but the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts the current
     * index, or 0 when there is no playlist. Previous and next go to the service only when it
     * holds this playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio89956");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective order from
                // getPlaylistOrder, so a stored preference wins over the playlist's own field.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Applies the order to the local playlist and to the service's playlist, which may be the same
     * object after onServiceConnected. It then stores PLAYLIST_MODE, which getPlaylistOrder reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null)
            playlist.shuffleMode = order;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and the local list, then stores REPEAT_MODE, which
     * PlaylistManagerReceiver applies to every newly loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * On connect it takes the service from the binder's reference, redraws, and starts the time
     * blink if this playlist is paused. It then reconciles playlists and runs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same id, the activity adopts the service's instance so both share
                    // one object and the adapter shows the service's index and state.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // Unlike refreshPlaylistUi, this path plays the requested track without checking
                // whether the service is stopped or paused.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared "audio_cache.dat" and then merges "Radio89956_cache.dat"
     * into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio89956_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and the cache status listener, but keeps the
            // service reference.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; startTimeBlink and
     * stopTimeBlink drive it, and the tick period is set inside PeriodicRunner.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private boolean timeBlinkVisible = false;

    /**
     * Updates the seek bar and time once, then posts itself again one second later while the
     * service is playing. It stops once playback ends, and refreshPlaybackUi or onStop restart or
     * remove it. -1 from getPosition shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) // May have changed
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) // May have changed
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Runs only with a time view. It makes the view visible, because the blink may have stopped on
     * its invisible phase.
     */
    private void stopTimeBlink() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * -1 means take the text color from the toolbar theme; any other value is used as is. The
     * chosen color tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        } else
            themeColor = color;

        toolbarTextColor = themeColor;

        // toolbarTextColor is derived from the themed context's active color for themeColor, and
        // stays equal to themeColor when no toolbar theme is set.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            toolbarTextColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrant color of -1 leaves the controls' background alone, but the text color is still
        // applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    /**
     * Reconciles cache records with the files on disk and with playback state, off the main
     * thread. It returns a Boolean saying whether anything changed, and onPostExecute redraws the
     * list only in that case and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio89956 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // Needs both the playlist and the cache service; the loops check isCancelled before
            // each track, so cancelling in onStop ends them early.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAvailable();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty();
                    // itemIsCurrent is only acted on together with isCurrent.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean itemIsCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged cached loses the flag when caching is
                                // unavailable or its file is gone. A DOWNLOADED record without the
                                // flag gets it when the file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resumed only when downloading is allowed,
                                // and never for live streams. Tracks marked PLAYING or STREAMING
                                // that the service is not on become STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !itemIsCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated taps update the message instead
     * of queuing new ones. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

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
     * Records the pending action and track, then checks storage permission. If it is not granted,
     * it shows a rationale dialog when the system asks for one, or requests the permission
     * directly. The request code is the context-menu group id, so onRequestPermissionsResult can
     * map it back.
     */
    private void requestStoragePermission(int permissionId, int position) {
		pendingPermissionType = permissionId;
		pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionType as the request code; it
                                        // equals permissionId unless the field changed while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio89956.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
                );
            } else {
                // Already granted: the sound is set now and the pending values are cleared.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionId);
            }
        } else {
            // Request ids 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (permissionId) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 become ringtone types 1, 2 and 4 for the stored track. An empty
     * grantResults array counts as denied. The pending values are cleared after every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 1);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 2);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Explains why write-settings access is needed, then opens the system screen for this package
	 * with request code 50; onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(final int permissionId, int position) {
		pendingPermissionType = permissionId;
		pendingPermissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * The result code is not read; canWriteSettings is checked directly. If access was granted and
	 * both pending values are still set, the chain continues to the storage step; otherwise the
	 * pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and so are
	 * ringtones (type 1) on a device without telephony. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type (1, 2 or 4).
	 */
	private void setAsSound(int position, int which) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && which == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For manager-backed playlists it checks the stored status: EXPANDED expands again, SAVED
     * reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio89956_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still has
     * the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(time);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; onReceive only compares the action and
     * changes no state.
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
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * buttons, blink and progress and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        break;
                    // Preparing shows the pause button and resets progress, so the time reads
                    // "0:00" until position updates arrive.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, which is
                    // left in place.
                    case Stopped:

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position2 = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position2);
                    setTimeText(TimeFormatter.format(position2));
                } else {
                    int position2 = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position2));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. With the service stopped, any other text
                // blanks the title, unless the title already reads no_track, in which case the new
                // text is shown.
                String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's current one, apply the stored
     * repeat mode and shuffle order, sync it with the service and redraw. LOADED also saves it;
     * EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding, and ERROR stops
     * the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, because it compares the service's list
                // with the old one. It stays false without a service, so the setPlaylist call
                // below is never reached with a null service.
                boolean changeService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    changeService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // A freshly loaded list starts with the stored repeat mode and the current shuffle
                // order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = getPlaylistOrder();

                // A null result leaves the current playlist and the service untouched.
                Playlist newList = Radio89956_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncPlaylist(playlist);
                    refreshPlaylistUi();
                    // Saving right after a load writes the stored repeat and shuffle modes back to
                    // the playlist file.
                    savePlaylist();

                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    changeService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = getPlaylistOrder();

                Playlist newList = Radio89956_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    syncPlaylist(playlist);
                    refreshPlaylistUi();

                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        // Only an expand error stops the animation; load and save errors are
                        // ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Gives the service a newly loaded list while keeping its place. If the service holds a
     * different object with the same id, the current track is located in the new list by item and
     * then by URL. For example, the service on "b.mp3" at index 4 and the new list holding it at 2
     * sets index 2.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // equals compares identity while isSameAs compares the playlist id. A reloaded copy of
                // this playlist is "same" but not "equal".
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's index is trusted only when its item matches the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(current.url);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's index as it
                    // is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service has a playlist, even from a list
                // with another id, but that case returns before this line.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes the current playlist as the manager's current one, then asks the service to write
     * it to Radio89956_playlist.json; the PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio89956.PlaylistManager.action.SAVE",
                null, this, Radio89956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio89956_playlist.json");
        Radio89956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local cursor even when nothing plays. The item comes from the adapter, and only
     * with a service is the playlist handed over and PLAY sent for the position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next refreshPlaybackUi write the new
                // now-playing text.
                trackTitleView = null;
                // Before the connection is up, the play intent doubles as the bind intent, and
                // onServiceConnected redraws; once bound, the redraw happens here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Valid types are 1, 2 and 4, matching setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        int resId = -1;
        switch (which) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(resId);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; play
     * shows otherwise. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
