/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is loaded, expanded from string-array resources or saved by starting
 * Radio194483_PlaylistManager, which exchanges playlists through its static current-playlist
 * accessors and reports back with local broadcasts. PlaylistManagerReceiver installs each result,
 * shares it with the service when the service holds the same playlist, and refreshes the list and
 * controls, while AudioServiceReceiver updates the controls only while the service plays this
 * playlist. onStart binds and registers receivers; onStop may save an expandable playlist, then
 * unbinds and unregisters. Context-menu choices open a track info dialog, share text, manage the
 * cache or set a ringtone after permission checks.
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

import com.mivorio.dev130378.app151528.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and both PlaylistAdapter callback
 * interfaces, so the adapter built in refreshList reports row taps to onItemClick and context-menu
 * requests to onItemContextMenu, each with the row position.
 */
@SuppressWarnings("deprecation")
public class Radio194483 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;

    /**
     * Becomes the folder of every playlist this activity builds; track-info lookups open asset
     * tracks at this folder plus "/" plus the item url, and ringtone requests pass the folder on
     * to SetRingtoneService.
     */
    private static final String PLAYLIST_ID = "Radio194483/radio_playlist_151528_130378_194483";
    /**
     * The one file name the playlist manager is told to load from, save to, and save into after
     * expansion; the cache autoplay path also builds its playlist reload intent from it.
     */
    private static final String PLAYLIST_FILENAME = "Radio194483_playlist.json";
    /**
     * Chosen as the active cache by cacheConnection as soon as the cache service connects, before
     * any other cache call.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Merged into the selected cache right after selectCache when the cache service connects.
     */
    private static final String CACHE_INFO_FILENAME = "Radio194483_cache.dat";

    /**
     * Actions for intents started on Radio194483_PlaylistManager: LOAD comes from loadPlaylist,
     * EXPAND from expandPlaylist and SAVE from savePlaylist.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.action.";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
            PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";

    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";

    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
            PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";

    /**
     * Outcome broadcasts from the playlist manager; all five make up the filter onStart registers
     * for PlaylistManagerReceiver, so an action added here also has to be added to that filter.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev130378.app151528.Radio194483.PlaylistManager.broadcast.";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * Extras for manager intents: the file name goes with load, expand and save requests, the
     * maximum age only with LOAD, the four array resource ids and the save flag only with EXPAND,
     * and STATUS comes back on ERROR broadcasts holding a PlaylistStatus constant name.
     */
    private static final String PLAYLIST_EXTRA_FILENAME =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS =
            "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";

    /**
     * START is the action of the bind intent in onStart and PLAY the action of the pending intent
     * built for play-after-caching; the two cache actions are used only when the cache service is
     * not bound and the request has to be started as an intent.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev130378.app151528.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev130378.app151528.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev130378.app151528.AudioCache.action.DELETE";

    /**
     * Broadcasts from the audio service, all registered in onStart for AudioServiceReceiver, which
     * acts on them only while the service plays this playlist.
     */
    private static final String STATE_CHANGED = "com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.mivorio.dev130378.app151528.broadcast.ERROR";

    /**
     * Extra keys shared with the audio and cache services; EXTRA_TRACK_INDEX carries a playlist
     * position and EXTRA_FROM_URI an item url.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev130378.app151528.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app151528.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev130378.app151528.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app151528.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev130378.app151528.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app151528.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev130378.app151528.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT";

    /**
     * The two broadcast actions are registered for SetRingtoneReceiver; the three extras describe
     * a request to SetRingtoneService as setRingtone builds it.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Context-menu group ids: every added item uses its group to name the action and its item id
     * to carry the row position, which onContextItemSelected splits apart again with getGroupId
     * and getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUTOPLAYINCACHE = 11;
    private static final int MENU_GROUP_ADDTOCACHE = 12;
    private static final int MENU_GROUP_CLEARFROMCACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_AUTOPLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_STOP_NOLIST = 18;
    private static final int MENU_GROUP_DELETEFROMCACHE = 19;

    // Permission request codes, mapped to ringtone types in setRingtoneWithPermission
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request held in pendingRequestCode and pendingRequestItem.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the material theme is applied.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * Up navigation to the parent is offered only when the material theme is active.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reuses one Toast, created on first use with empty text, so a new message replaces the text
     * of the toast already shown instead of queuing another; null or empty messages show nothing.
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
     * -1 means no color chosen yet; onCreate replaces it with ColorNames.getDefault, and both
     * share paths use its color name as fallback text when an item gives none.
     */
    int themeColor = -1;

    /**
     * Preferences holding REPEAT_MODE and PLAYLIST_MODE; a different store from the activity's own
     * getPreferences file that savePlaylistState writes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh
     * removes it; showRefreshAction and hideRefreshProgress skip the menu while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can show
     * it; saved in instance state as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true for expandable
     * playlists and saved in instance state.
     */
    private boolean needRefresh;

    /**
     * Each receiver is null while unregistered: onStart creates and registers only the null ones
     * and onStop unregisters and nulls them, so a repeated onStart cannot register a receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme, which onCreate calls, whenever it is given a color or the
     * toolbar theme attribute resolves.
     */
    private int toolbarColor = -536870913, toolbarTextColor = -536870913;
    private int swatchColor;

    /**
     * Describe a ringtone request waiting on a permission: the RC_ code and the playlist position,
     * -1 when none. They are set before any dialog or system request and saved in instance state,
     * so a result arriving after recreation still knows what to set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;

    /**
     * Applies the mode to the bound service and the local playlist, then stores its name under
     * REPEAT_MODE, which PlaylistManagerReceiver reads back on every load or expansion. The
     * options menu passes a null status, so it changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes before returning, unlike apply, so the stored mode is in place for
                // the next read.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE. getPlaylistMode reads the mode back from
     * those playlists, not from this preference.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * preferences; refreshList scrolls back to listIndex. With no layout manager yet nothing is
     * written, and a list with no fully visible row stores 0 instead of -1.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            SharedPreferences p;
            SharedPreferences.Editor editor;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                editor = p.edit();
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
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
     * this playlist. A service playing another playlist with isPlaying true therefore still shows
     * play here. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isReady = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isReady) {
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
            if (isReady)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, restores
     * the saved scroll position, then consumes any autoplay request. Autoplay waits until playlist
     * and service both exist; until then the flags stay set for playerConnection to act on.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        SharedPreferences p;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio194483));
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaylistState; 0 when nothing was saved yet.
        p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // An explicit autoPlayTrack wins over autoPlayPending, which plays track 0. Either starts
        // only when the service is stopped, or paused on a different playlist, so a paused session
        // of this playlist stays paused; the request is cleared in every case.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            boolean containsActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !containsActivePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (playlist != null && audioService != null && autoPlayPending) {
            boolean containsActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !containsActivePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the
    // current track if the service is already playing the same playlist.
    private void syncActivePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // Callers assign the new playlist to playlist before calling, so this asks whether
                // the service already holds an equal playlist; if so the index search is skipped
                // and only the state is copied.
                if (!activePlaylist.equals(playlist)) {
                    // The service is on some other playlist; it keeps that one and the new
                    // playlist is not handed over.
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Trusts the service's index only while the item there is still the service's
                    // current item; otherwise finds that item in the new playlist by identity,
                    // then by url. If index 4 no longer matches but the current item sits at 6 in
                    // the new playlist, 6 is used.
                    int activeTrack = activePlaylist.getCurrentIndex();
                    if (activeTrack == -1 ||
                            !AudioItem.areSame(activePlaylist.getItem(activeTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeTrack = newPlaylist.indexOf(currentItem);
                            if (activeTrack == -1) {
                                activeTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            activeTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(activeTrack)) {
                        newPlaylist.setCurrentIndex(activeTrack);
                    }
                }
                // Reached both for an equal playlist and for a matching one found above, so the
                // playback state is copied in either case.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, which then simply receives the
            // new one; playerType is set to 3 here as at every hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and RINGTONE_ERROR broadcasts that follow a
     * setRingtone request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            }
            else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager outcomes. A load or expansion installs the manager's current
     * playlist with the stored repeat mode, syncs it with the service and redraws; a failed load
     * falls back to expansion from resources; an expansion error only hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean containsActivePlaylist;
            Playlist p;

            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Measured against the old playlist before it is replaced: true when the service
                // is bound and holds either no playlist or the same playlist, in which case the
                // new one is handed over below without further checks.
                containsActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Every load takes the REPEAT_MODE preference written by setRepeatMode.
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // getPlaylistMode still sees the old playlist here, so the shuffle mode carries
                // over from the playlist being replaced rather than keeping the loaded playlist's
                // own mode.
                shuffleMode = getPlaylistMode();
                // The manager leaves its result in a static slot; when it is null nothing on
                // screen changes.
                p = Radio194483_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncActivePlaylist(playlist);
                    refreshList();
                    // Writes the playlist straight back through the manager; savePlaylist first
                    // publishes this playlist in the same static slot.
                    savePlaylist();
                    if (containsActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the hand-over the controls can show this playlist's state, and a
                    // paused session restarts the time blinker.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the track resources;
                // EXPANDED or ERROR follows.
                expandPlaylist();
            }
            else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same installation as a load, except nothing is saved here because expandPlaylist
                // asked the manager to save after expanding.
                containsActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getPlaylistMode();
                p = Radio194483_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncActivePlaylist(playlist);
                    refreshList();
                    if (containsActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hides refresh progress even when no playlist came back, so the indicator does
                // not stay on after an empty result.
                hideRefreshProgress();
            }
            else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                // A missing status is ignored; otherwise valueOf needs the exact name of a
                // PlaylistStatus constant.
                String s = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                PlaylistStatus status;
                if (s != null) {
                    status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error changes the screen, by hiding refresh progress;
                        // load and save errors leave it as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When true and no explicit track is requested, track 0 starts once service and playlist are
     * both ready; refreshList and playerConnection clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    /**
     * Flags that this instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist on screen. playerConnection may replace it with the service's own object when
     * both describe the same playlist, after which local changes such as previous or advance also
     * change the service's playlist.
     */
    private Playlist playlist;

    /**
     * View references looked up on first use; playTrack nulls titleView and onStop nulls titleView
     * and seekBar so they are found again, and a null titleView makes refreshPlaybackUi rewrite
     * the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTitleText; saved as StatusText and compared with the no_track string
     * to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in onStart; separate from the service's integer playerType
     * field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bind that was issued
     * but may not have connected yet. onStop unbinds when either is set, because a pending bind
     * also has to be released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Filled in by cacheConnection; cacheBound turns false on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheListeners cacheListeners;

    /**
     * Feature switches: each decides both whether onItemContextMenu adds its entry and whether
     * onContextItemSelected acts on it; showShareAction decides whether the toolbar keeps its
     * share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * True only when the service is bound and its playlist isSameAs this one, so a different
     * object describing the same playlist also counts. AudioServiceReceiver, refreshPlaybackUi and
     * the button state are all gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

    }

    /**
     * Below API 23 WRITE_SETTINGS needs no runtime grant, so writing is taken as allowed; from 23
     * on the system is asked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false. Ringtones are refused without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the playlist from string-array resources through the manager: an empty playlist
     * with the current shuffle mode is placed in the manager's static slot, the intent names the
     * four arrays and the file, and SAVE_AFTER_EXPANDING asks for a save once done. The result
     * comes back as EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null,
                getApplicationContext(), Radio194483_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // The receiver replaces this OFF with the stored REPEAT_MODE when the expansion arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the class name as id, as the resource-built playlist in onCreate does.
        expander.id = getClass().getName();

        Radio194483_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID,
                R.array.Radio194483_track_files);
        expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID,
                R.array.Radio194483_track_titles);
        expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Radio194483_track_descriptions);
        expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID,
                R.array.Radio194483_track_types);
        expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        // Expands the refresh action view now, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the playlist itself is published in the manager's
     * static slot before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null,
                this, Radio194483_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILENAME);

        Radio194483_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS; onCreate passes 24 * 60 * 60 * 1000 =
     * 86,400,000 ms, or 0 while track info is shown or being fetched, and onRestart passes the
     * 24-hour value. The reply is LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
                this, Radio194483_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    /**
     * Created with the instance on the main thread, so posted runnables run there; showTrackInfo
     * relies on this to touch views from a background callback.
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is dropped unless the
     * service plays this playlist, so playback started from another screen cannot move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;
            if (STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state name must match a PlaybackState constant exactly.
                PlaybackState s = PlaybackState.valueOf(state);
                switch (s) {
                // Preparing takes the title from the service, shows pause, stops the blinker and
                // forces the time view visible because a stopped blinker can leave it hidden, then
                // resets progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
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
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null && currentTimeView != null) {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused keeps the position and starts blinking the time view.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) titleBlinker.start();
                    break;
                // Stopped resets progress and shows play; the title is cleared unless it is the
                // no_track message, so a song title becomes empty while the no_track text stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null && currentTimeView != null) {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Redraws every row after any state change so the row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED.equals(action)) {
                // Position updates move both the seek bar and the time text.
                int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Empty text shows the no_track string; non-empty text is blanked while the
                // service is stopped and the title is not already no_track, matching what the
                // Stopped case does.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if (TRACK_CHANGED.equals(action)) {
            }
            else if (ERROR.equals(action)) {
                // Errors replace the title with the message; a null message changes nothing.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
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

    /**
     * Reconciles the cache service's entries with the files on disk and with the player state, off
     * the UI thread, and returns whether any entry changed so onPostExecute can redraw. It reads
     * everything through activity, which must be assigned before execute, and stops early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio194483 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemsUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String fromUri;
                // When isCacheAvailable is false no file is checked, so every flagged entry is
                // treated as missing; isDownloadAllowed gates queued downloads.
                boolean networkAvailable = NetworkState.isCacheAvailable();
                boolean wifiAvailable = NetworkState.isDownloadAllowed();
                File file;
                boolean fileExists;
                boolean isActivePlaylist;
                AudioItem activeItem;
                boolean isCurrentItem;

                if (activity.audioService != null) {

                    // Player states are applied only when the service plays this playlist;
                    // otherwise every playing or streaming entry is set to STOPPED.
                    isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Outside the active playlist, isCurrentItem is only ever read together with
                    // isActivePlaylist, so the empty item merely fills the comparison.
                    activeItem = isActivePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        fromUri = item.url;
                        isCurrentItem = item.isSameAs(activeItem);
                        if (activity.audioCacheService.hasCacheEntry(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A flagged entry whose file is missing loses its flag. An unflagged
                            // DOWNLOADED entry is flagged when its file exists and reset to NONE
                            // when it does not; both outcomes count as a change.
                            if (cacheItem.cached) {
                                fileExists = false;
                                if (networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    itemsUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = false;
                                if (networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }

                            // Queued items are only downloaded over Wifi.

                            if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                                if (wifiAvailable) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) {
                                // Only the current item of the active playlist
                                // may stay playing or streaming.

                                if (isActivePlaylist) {
                                    if (!isCurrentItem) {
                                        activity.audioCacheService.
                                                setItemStatus(fromUri,
                                                        CacheItem.CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }
                        }

                        // The current item of the active playlist takes the
                        // player's state.

                        if (isActivePlaylist && isCurrentItem) {
                            // A stopped player leaves the current entry as it is; only playing,
                            // streaming or paused states are written.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.
                                            setItemStatus(fromUri,
                                                    CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.
                                            setItemStatus(fromUri,
                                                    CacheItem.CacheState.PLAYING);
                                }
                                itemsUpdated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.
                                        setItemStatus(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                itemsUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run; no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        fromUri = item.url;
                        if (activity.audioCacheService.hasCacheEntry(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached) {
                                fileExists = false;
                                if (networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    itemsUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = false;
                                if (networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }
                        }
                    }
                }

            }
            // Boxed because the raw AsyncTask returns Object.
            return (Boolean) itemsUpdated;
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean itemsUpdated = (Boolean) result;

            if (!isCancelled()) {
                if (itemsUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask loadTask;

    /**
     * Unwraps the service from the binder's serviceRef, selects the cache file and then merges the
     * info file, before anything else can use audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_INFO_FILENAME);
        }

        // Clears cacheBound and cacheListeners; audioCacheService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListeners = null;
        }
    };

    /**
     * On connection the controls are refreshed and the two playlists reconciled: an empty or
     * absent service playlist receives ours, a same-identity one replaces ours so its current
     * index and state are kept, and a different one is left alone. Any autoplay request is then
     * started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter may not exist yet while the playlist is still loading.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Unlike refreshList, autoplay here starts without checking whether the service is
                // stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the binding lost; serviceStarting is not touched, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist's current index to position even without a service, then, when the
     * adapter yields an item and the service exists, hands the playlist over and starts the play
     * action, so position 3 sends EXTRA_TRACK_INDEX 3. It binds if not yet bound; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.
                    putExtra(EXTRA_TRACK_INDEX,
                            position);
            startService(serviceIntent);
            // Nulling titleView makes refreshPlaybackUi rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Collapses the refresh action view and forgets any deferred refresh.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * With the menu item present it expands at once and nothing stays deferred; without it
     * refreshInProgress makes onCreateOptionsMenu call back here later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * True when Playlist.isExpandable finds the track resources need expansion; then the playlist
     * goes through the manager's load, expand and save cycle, onRestart reloads it and onStop may
     * save it. Otherwise onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Track to start once service and playlist are ready, taken from the AutoPlayTrack extra on a
     * fresh start only; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; previous and next go through the service only when it plays
     * this playlist, otherwise they move the local index and redraw. Shuffle toggles and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.
                        putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(serviceIntent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio194483");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    // Not playing this playlist: only the selection moves and nothing starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap turns on
            // ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists reload on return: an EXPANDED status re-expands from resources and
     * SAVED loads with the 24-hour age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio194483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * textColor -1 means take the text color of the toolbar_theme attribute; any other value is
     * used directly. toolbarTextColor then becomes the theme's active color, defaulting to
     * toolbarColor. The play, pause and stop icons are tinted and the title and time texts colored
     * with toolbarColor, using fresh lookups rather than the cached fields.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
        }
        else {
            // If the attribute does not resolve, toolbarColor keeps its previous value.
            int theme = ThemeUtils.getThemeResId(Radio194483.this,
                    R.attr.toolbar_theme);

            if (theme != 0) {
                Context colorResId = ThemeUtils.createThemedContext(Radio194483.this, theme);

                toolbarColor = ThemeUtils.getTextColor(colorResId);
            }
        }
        toolbarTextColor = toolbarColor;
        int theme = ThemeUtils.getThemeResId(Radio194483.this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context colorResId = ThemeUtils.createThemedContext(Radio194483.this, theme);
            toolbarTextColor = ThemeUtils.getActiveColor(colorResId, toolbarColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pulls title, position and play state from the service and does nothing unless it plays this
     * playlist. The title is written only when titleView is null, so a title set by a broadcast is
     * not overwritten on every refresh.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            // -1 means no position is known, shown as 0:00.
            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before posting keeps this view from holding two pending ticks
                    // however often the method runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Looks the view up on first use; when it cannot be found the text is dropped.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is not found, so saved state and the stop logic
     * still see it.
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
     * Saves scroll position and selection on every pause so refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retaining = false;
    }

    /**
     * Asks SetRingtoneService to set playlist item id as the ringtone, notification or alarm sound
     * named by type. It needs mounted external storage, a valid index, a non-live item and, for
     * TYPE_RINGTONE only, telephony; each failure shows its own toast instead. The outcome returns
     * as a ringtone broadcast.
     */
    private void setRingtone(int id, int type) {

        if (Environment.MEDIA_MOUNTED.
                equals(Environment.getExternalStorageState())) {
            AudioItem item;

            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                } else {
                    item = null;
                }
                if (item != null) {
                    String s;
                    if (item.type.isLiveStream()) {
                        s = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).
                                show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.
                                makeText(this,
                                        R.string.
                                                unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).
                                show();
                    } else {
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.
                                putExtra(EXTRA_AUDIO_ITEM, item);
                        serviceIntent.
                                putExtra(EXTRA_AUDIO_FOLDER,
                                        playlist.folder);
                        serviceIntent.
                                putExtra(EXTRA_RINGTONE_TYPE,
                                        type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.
                            makeText(this, R.string.
                                            error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                        show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Records the request first, so the permission callbacks know what to set, then checks
     * WRITE_EXTERNAL_STORAGE. Missing permission leads to a rationale dialog or straight to the
     * system request, and onRequestPermissionsResult continues; granted permission sets the sound
     * at once, for example RC_SET_ALARM_SOUND with TYPE_ALARM, and clears the pending request.
     */
    private void setRingtoneWithPermission(int requestCode, final int position) {
        int permissionCheck;
        pendingRequestCode = requestCode;
        pendingRequestItem = position;
        permissionCheck = ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.
                                OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.
                                                requestPermissions(Radio194483.this,
                                                        new String[] { Manifest.
                                                                        permission.
                                                                WRITE_EXTERNAL_STORAGE },
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request; the cancel
                                        // listener does the same for back or an outside tap.
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        });
            }
            else {
                // The request code is the RC_ value, so onRequestPermissionsResult can map it back
                // to a ringtone type.
                ActivityCompat.
                        requestPermissions(this,
                                new String[] { Manifest.
                                        permission.
                                        WRITE_EXTERNAL_STORAGE },
                                requestCode);
            }
        }
        else {
            switch (requestCode) {
                case RC_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown code sets nothing but still clears the pending request.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Confirms with the user, then opens the system write-settings screen for this package with
     * RC_WRITE_SETTINGS; onActivityResult rechecks and resumes through setRingtoneWithPermission,
     * which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestItem = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.
                        OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * The result code is ignored because canWriteSettings is checked again, so only the actual
     * grant matters. Both pending values must still be set to resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RC_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestItem);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first grant result decides; an empty array, as after an interrupted request, sets
     * nothing. The pending request is cleared afterwards whatever the code, including codes passed
     * on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Names the sound type for error toasts; any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(
            int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Menu actions. Repeat items need a playlist; shuffle items apply without one but leave
     * handled false, so super also sees them. Refresh re-expands from resources after saving the
     * scroll position.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio194483");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            // Share text prefers the service's now-playing text wrapped in listening_to, skipping
            // empty or no_track text, with the item url appended after a space when the item shows
            // its url. Without a service track it uses the playlist's current item; with nothing
            // it falls back to listening_to and the theme color name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // For service text "Song" with a shown url, the result is the listening_to text
                // for "Song", a space, then the url.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to,
                        ColorNames.getName(this, themeColor)) : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.
                        makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                        show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls, wires buttons and list, restores track-info, refresh and
     * permission state, reads the autoplay extra, then obtains the playlist: it waits if the
     * manager is already loading or expanding, asks it to load when the playlist is expandable,
     * and otherwise builds it from resources right away and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStub stub;
        Intent intent;
        Display display;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194483_activity_title);
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }
        boolean gettingTrackInfo;
        // A non-null GettingTrackInfo item means the progress dialog was open; together with
        // ShowingTrackInfo it makes a load started here use age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestItem = savedInstanceState.getInt("PendingRequestItem", -1);
        }
        else {
            gettingTrackInfo = false;
        }

        intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        boolean loadingOrExpandingPlaylist = Radio194483_PlaylistManager.
                isLoadingOrExpanding(this);

        // The manager is already busy, so no second request is sent; a fresh instance works out
        // expandability, a restored one keeps its saved value, and an expansion in progress shows
        // the refresh indicator.
        if (loadingOrExpandingPlaylist) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194483_track_types,
                        R.array.Radio194483_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio194483_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194483_track_types,
                    R.array.Radio194483_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age is 86,400,000 ms, one day, unless track info is on screen or being
                // fetched, which passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Not expandable: the playlist is built synchronously from the four arrays and
                // shown, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio194483_track_files,
                        R.array.Radio194483_track_titles,
                        R.array.Radio194483_track_descriptions,
                        R.array.Radio194483_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its color from the theme.
        int appColor = -1;
        applyToolbarTheme(appColor);
    }

    private int initialRotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Counterpart of the restore block in onCreate; the keys must match there. The dialog scroll
     * position is captured only while the track info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestItem", pendingRequestItem);
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener covers
     * dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, buttonListener).
                setNegativeButton(android.R.string.cancel, buttonListener).
                setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Binds the audio service with the START action unless bound or already binding;
     * BIND_AUTO_CREATE creates it if needed. The three receivers go to LocalBroadcastManager, so
     * only broadcasts sent through it in this process reach them. refreshPlaybackUi has an effect
     * here only if the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter audioServiceFilter,
                ringtoneFilter,
                playlistFilter;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(ACTION_AUDIO_START,
                    null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            audioServiceFilter = new IntentFilter(STATE_CHANGED);
            audioServiceFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(POSITION_CHANGED);
            audioServiceFilter.addAction(TRACK_CHANGED);
            audioServiceFilter.addAction(ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction(RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            playlistFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds, unregisters every receiver, stops the progress tick on both views it may be
     * posted to, drops cached views, stops the blinker with the time view made visible, and
     * collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expansion saves on its own because expandPlaylist sets SAVE_AFTER_EXPANDING.
            if (!Radio194483_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        titleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Loads the content ad into the same container once the delayed load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Vertical scroll of the track info dialog, saved with instance state and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A body color other than -1 paints the controls bar; the title color then goes to
     * applyToolbarTheme, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor,
									int titleTextColor) {
    	if (bodyTextColor != -1) {
    		swatchColor = bodyTextColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
    	}
        applyToolbarTheme(titleTextColor);
    }

    /**
     * Pins share with its icon when shown; keeps refresh only when needRefresh is set, and then
     * shows any refresh that began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,
                menu);
        MenuItem shareItem;

        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase()
                + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play",
                "Radio194483");

    }

    /**
     * Shuffle mode from the local playlist first, then the bound service, otherwise SEQUENTIAL; a
     * local playlist whose mode is null yields null. The PLAYLIST_MODE preference is not
     * consulted.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode =
                null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Item ids carry the row position for onContextItemSelected. Track info is offered only for an
     * existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.
                        audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.
                                audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE,
                        R.string.
                                audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * With title "Song", album "A", artist "B" and year "1999" this gives "Song (A, B, 1999)";
     * with only a year, "Song (1999)". The uri follows after a space when the item has a url, and
     * stands alone when there is no title. A non-empty result goes through listening_to; an empty
     * one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String title;
        String album;
        String artist;
        String year;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else {
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Splits a context choice into action (group) and playlist position (item id). Handled groups
     * end by returning true, including ones whose preconditions fail and do nothing; unknown
     * groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent serviceIntent = null;

        AudioItem audioItem;

        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case MENU_GROUP_PLAY:
            case MENU_GROUP_AUTOPLAY:

                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play",
                        "Radio194483");

                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog reads pendingItem to decide how to fetch, so it is set
                        // before showDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Ringtone requests pass the write-settings check first and then the storage
                    // permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_SET_RINGTONE,
                                id);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_SET_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_SET_ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_ALARM_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    int errorResId;
                    if (playlist == null) {
                        errorResId = R.string.error_no_playlist;
                        Toast.
                                makeText(this, errorResId, Toast.LENGTH_LONG).
                                show();
                    } else {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Same fallback as the toolbar share when the item gives no text.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ColorNames.getName(this,
                                                themeColor));
                            }
                            serviceIntent = new Intent(Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.
                                    makeText(this, errorResId, Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the current row of the playlist the service plays;
                // other rows return true with nothing done.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            // Resets saved progress: the current row of the active playlist also rewinds the
            // player, while other rows only reset cached progress, which needs the cache service.
            case MENU_GROUP_STOP_NOLIST:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        update = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes directly when the cache service is bound; otherwise the request is started
            // as ACTION_CACHE_DELETE.
            case MENU_GROUP_DELETEFROMCACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(ACTION_CACHE_DELETE,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_CLEARFROMCACHE:
                // Cancelling a download needs the bound service; there is no intent path here.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Only downloadable, non-live items are cached; without the bound service the request
            // goes as ACTION_CACHE_DOWNLOAD with autoplay off.
            case MENU_GROUP_ADDTOCACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.
                                    download(audioItem.url);
                            return true;
                        }
                        serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.
                                putExtra(EXTRA_FROM_URI,
                                        audioItem.url);
                        serviceIntent.
                                putExtra(EXTRA_AUTOPLAY,
                                        false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Caches the item and plays it afterwards. A PLAY intent for AudioService names the
            // track, player type, playlist id, manager prefix and title, and carries a pending
            // intent that reloads the playlist file; the cache side receives the outer pending
            // intent.
            case MENU_GROUP_AUTOPLAYINCACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct: with equal
                        // intents, flags 0 and the same code, getService would return the existing
                        // one with its earlier extras.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoplayIntent = new Intent(ACTION_AUDIO_PLAY,
                                null, this,
                                AudioService.class);
                        autoplayIntent.
                                putExtra(EXTRA_TRACK_INDEX,
                                        id);
                        autoplayIntent.
                                putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (cachePlaylist != null) {
                            autoplayIntent.putExtra(EXTRA_PLAYLIST_ID, cachePlaylist.id);
                        }
                        autoplayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio194483_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra(EXTRA_TITLE, title);
                        }

                        Intent playlistLoadIntent = Radio194483_PlaylistManager.
                                newLoadIntent(this, PLAYLIST_FILENAME);

                        autoplayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.
                                getService(this, requestCode,
                                        autoplayIntent, 0);

                        // A null pending intent ends the action with an error toast.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Bound: the download starts directly with the pending intent attached;
                        // unbound: the same request goes as ACTION_CACHE_DOWNLOAD with
                        // EXTRA_AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.
                                    startDownload(audioItem.url, false,
                                            true, autoPlayIntent);
                        } else {
                            serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.
                                    putExtra(EXTRA_FROM_URI,
                                            audioItem.url);
                            serviceIntent.
                                    putExtra(EXTRA_AUTOPLAY,
                                            true);
                            serviceIntent.
                                    putExtra(EXTRA_AUTOPLAY_INTENT,
                                            autoPlayIntent);
                            startService(serviceIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play",
                                "Radio194483");
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Track info state: pendingItem is the item being fetched, activeTask the cancelable fetch,
     * and the track fields hold the text the dialog shows; the item, flags and texts are saved in
     * instance state.
     */
    AudioItem pendingItem;
    Cancelable activeTask;
    /**
     * volatile, so a write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist, trackAlbum, trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;

    /**
     * Each dialog is created once and reused until removeDialog, with its content filled in
     * onPrepareDialog. Closing the info dialog clears showingTrackInfo so it is not restored;
     * cancelling the progress dialog cancels the fetch and removes the dialog so it is built fresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows or hides a heading/line/text group of the track info dialog.
    private void showTrackInfoField(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackArtist);
                showTrackInfoField(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackAlbum);
                showTrackInfoField(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackYear);
                showTrackInfoField(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackShoutcast);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showTrackInfoField(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackDescription);
                if (trackDescription != null && trackDescription.length() > 0 && descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog's views have been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks how to fetch: a live stream whose url differs from lastBadHtml gets a
            // StreamInfoTask, any other live stream shows at once with empty metadata, an asset
            // item reads metadata from the asset file, and anything else gets a RemoteInfoTask on
            // its url.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio194483_StreamInfoListener(this, item));
                        activeTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                Radio194483_MetadataTrackInfoListener listener = new Radio194483_MetadataTrackInfoListener(this, item);
                if (item.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(listener);
                    activeTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // For folder "f" and url "a.mp3" the path is "f/a.mp3"; with no folder or
                        // an empty one the url is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws when the asset is absent or stored compressed; the
                        // progress dialog then gives way to the item's own info.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        activeTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio194483_AssetErrorTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                activeTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // No pending item: the progress dialog is removed in a posted runnable, after this
            // preparation returns, and a diagnostic is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Blinks the time view while paused by flipping its visibility on each tick; callers that stop
     * it set the view visible again because a tick may leave it hidden.
     */
    private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Starts false, and each tick applies the current value before flipping it, so the first tick
     * hides the view and the second shows it; it is not reset on start, so the phase carries on
     * from the last tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Updates the position once per second while playing: each run reads the position, writes seek
     * bar and time, and reposts itself only if still playing, so pausing ends the chain. It posts
     * on the seek bar when one exists, otherwise on the time view; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a url that is non-null and differs from lastBadHtml; null gives false.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state and posts the dialog work to the main thread, so it can be called
     * from a background task. The title gains two line separators and the stream's song title when
     * the metadata has one, and the stream block lists status, listeners, peak, maximum and
     * bitrate on separate lines; empty metadata gives just the title.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String separator = System.
                            getProperty("line.separator");
                    String title;
                    String shoutcast;

                    boolean validHtmlFile;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty means null or the exact StreamMetadata.empty() instance.
                    if (metadata == null ||
                            metadata == StreamMetadata.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String metadataString = metadata.getSongTitle();
                        if (metadataString.length() > 0) {
                            title = item.title + separator + separator +
                                    metadataString;
                        } else {
                            title = item.title;
                        }
                        // Any non-zero status reads as online.
                        shoutcast = getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    // Artist, album and year are cleared so details from an earlier item are not
                    // shown.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    validHtmlFile = isNewTrackInfoHtml(item.url);
                    Analytics.trackDiagnostic("Radio", "Show Track Info",
                            validHtmlFile ? "Valid 7.html" :
                                    "Invalid 7.html");

                }
            });
        }
    }

}
