/*
 * Runs a radio-station screen that shows a playlist in a RecyclerView and hands playback to a
 * bound AudioService, mirroring the service's state in the play, pause and time controls. onStart
 * binds the player service and registers three local broadcast receivers; onStop saves an
 * expandable playlist, unbinds and unregisters them. The playlist is either built directly from
 * four resource arrays or requested from Radio54649_PlaylistManager, which parks its result in a
 * static slot and announces it with LOADED, EXPANDED or NOT_LOADED broadcasts that replace the
 * playlist field and pass it to the service. Context menu commands set a track as a system sound
 * behind write-settings and storage permission prompts, share the track text, drive cache
 * downloads, or open a track info dialog filled by a background metadata task.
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

import java.io.File;
import java.io.IOException;

public class Radio54649 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * both switch on these values, so they must stay distinct from each other and from ids the
     * base activity handles.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * File name the playlist manager service loads from and saves to. loadPlaylist,
     * refreshPlaylist, savePlaylist and the download-and-play load intent all pass the same name,
     * so they read and write one shared cached playlist.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Radio54649_playlist.json";
    /**
     * Folder assigned to every expander this class builds, both in onCreate and in
     * refreshPlaylist, so rebuilt playlists keep the same folder.
     */
    private static final String PLAYLIST_LONG_ID = "Radio54649/radio_playlist_151528_130378_54649";
    /**
     * SharedPreferences file for the PLAYLIST_MODE and REPEAT_MODE keys, opened through
     * getAudioPreferences. The list scroll row and player state go to the per-activity
     * getPreferences(0) file instead, so the two sets are kept apart.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.AudioActivity";
    /**
     * cacheConnection selects the first name as the active cache database and then merges the
     * second, station-specific file into it; selecting has to happen first so the merge has a
     * target.
     */
    private static final String CACHE_DATABASE_NAME = "audio_cache.dat";
    private static final String MERGE_CACHE_DATABASE_NAME = "Radio54649_cache.dat";

    /**
     * Background pass over the playlist that reconciles each item's cache entry with the files on
     * disk and with the player service, returning whether any entry was rewritten. All state is
     * read through the radio field, so radio has to be assigned before execute is called; the loop
     * itself runs off the main thread while onPostExecute runs on it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio54649 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            // The local copy is only used for the null test; the loops read radio.playlist
            // directly.
            Playlist playlist = radio.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task returns false so no redraw happens.
            if (playlist != null && radio.audioCacheService != null) {
                // Two separate gates: the first decides whether a cached file may be counted as
                // present, the second whether QUEUED entries may be restarted with a new download.
                boolean wifiAvailable = NetworkState.isCacheAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                // With the player service bound, the pass also stamps the live playback state onto
                // the entry of the item the service is currently playing.
                if (radio.audioService != null) {
                    // When the service holds another playlist, playingItem falls back to the empty
                    // item; isPlayingItem is only acted on together with playlistPlaying further
                    // down, so in that case no entry is stamped as playing.
                    boolean playlistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so cancelling in onStop stops
                    // it at the next item; writes already made to the cache service are not rolled
                    // back.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the item's url, which is passed wherever
                            // the cache service asks for a file name.
                            String filename = item.url;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (radio.audioCacheService.hasCacheEntry(filename)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
                                // A flagged entry is unflagged when the file gate is closed or its
                                // file is missing from the cache path, and the change is counted.
                                if (cacheItem.cached) {
                                    // Un-flag the item unless its cached file can be found
                                    if (!(wifiAvailable && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the file exists, then flag it permanently
                                    if (wifiAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        // A DOWNLOADED entry whose file cannot be confirmed drops
                                        // back to NONE; in both branches the list needs a redraw,
                                        // hence changed.
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Restart the items that are still QUEUED
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: a QUEUED entry for a downloadable, non-live item with
                                // the download gate open is handed to download again; with the
                                // gate closed it stays QUEUED untouched.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams and non-downloadable items stay QUEUED without
                                    // a restart.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !isPlayingItem)) {
                                    // Fix the items that got left in the PLAYING or STREAMING states
                                    radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is moved to STOPPED, since
                                    // nothing is playing it.
                                    changed = true;
                                }
                            }
                            // The service's current item gets a status from the live state:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (playlistPlaying && isPlayingItem) {
                                CacheItem.CacheState playingState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped: continue
                                    // leaves the entry as it is and does not mark a change.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                // This write runs after the STOPPED fix above, but that fix is
                                // skipped for the current item, so the two never compete for the
                                // same entry.
                                radio.audioCacheService.setItemStatus(filename, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only file-presence reconciliation runs; QUEUED
                    // entries are not restarted and PLAYING or STREAMING leftovers keep their
                    // state.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.url;
                            if (radio.audioCacheService.hasCacheEntry(filename)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // A flagged entry whose file is still present needs no change,
                                    // so continue skips the changed mark.
                                    if (wifiAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    // Among unflagged entries only DOWNLOADED ones are touched;
                                    // every other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status write in one of the two
                                // branches above, so changed marks a real update.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            // The raw AsyncTask type passes results as Object, so the flag is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast assumes doInBackground's Boolean result, which every path of doInBackground
            // returns.
            boolean changed = ((Boolean) result).booleanValue();
            // No redraw when cancelled, when nothing changed, or when the list view is gone.
            // notifyDataSetChanged redraws all rows because the pass does not record which indices
            // changed.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether this activity carries the
     * "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so at most one registration of each exists per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled from the service binders in the two ServiceConnections and null until they fire; uses
     * test for null directly or go through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Both start at the same fixed value and are replaced by applyTheme once a toolbar swatch or
     * theme colour is known.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Index handed to ColorNames.getName for the fallback share text when a track yields no text
     * of its own.
     */
    int stationNameId = -1;
    private String statusText;
    /**
     * Read from PodcastPreferences in onStart; the player type value this class sends to the
     * service in intents and fields is 3 in every place it is set.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceStarting covers the time between bindService and onServiceConnected. onStart binds
     * only when neither flag is set; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean shareMenuVisible = true;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist can be expanded and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * These flags gate both the context menu entries offered and the commands accepted; with these
     * values only the share entry is added and acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean retainingInstance;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu replays
     * it once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand;
     * decides between the load path and the direct build in onCreate, and whether onStop and
     * onRestart touch the cached file.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both available;
     * onServiceConnected and updatePlaylistView clear it after acting on it.
     */
    private boolean playFirstOnConnect;
    private Playlist playlist;
    private CacheListeners loadTask;
    /**
     * Cancelled and dropped in onStop so a running pass stops at its next item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A sound request parked while a permission dialog or the system settings screen is open; -1
     * in either field means no request. Both are saved in the instance state so a result that
     * arrives after recreation can still find them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the shown toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    private int initialRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
     * and updatePlaylistView consume it and reset it to -1, whichever first sees both a playlist
     * and a bound service.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Text for the track info dialog, written by setTrackInfo and saved and restored with the
     * instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. It is saved in the instance state, and onCreate
     * treats a restored value as a fetch still under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    Cancelable trackInfoTask;
    /**
     * Url of the live stream whose info page was last recorded as unusable; isNewTrackInfoHtml
     * compares against it. volatile makes a write from another thread visible to the main thread's
     * checks.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread, so the runnables posted to it touch views and dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * On connect it stores the service, refreshes the controls, then reconciles playlists: a
     * matching service playlist replaces ours so both share one object, and an empty service
     * receives ours. Pending autoplay runs last, once the service has a playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            syncPlaybackUi();

            // Restores the blinking time display when the screen comes back to a playlist the
            // service holds paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If there's already a playlist on the service and it's compatible
            // with ours, use it instead.
            if (playlist != null && audioService != null) {
                // Reached only with both a playlist and a service; a null playlist here skips
                // reconciliation and any autoplay.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours below; a non-empty one
                // that is not the same as ours is left in place, and the autoplay steps still run.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means index and player state changes made
                        // by the service show up in this screen's list directly.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        // recyclerView is assigned in onCreate, which runs before onStart binds
                        // the service, so it is set by the time this callback arrives.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it is given ours together with player
                    // type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                // An explicit autoplay index wins over playFirstOnConnect, and both are cleared so
                // a later reconnect does not start playback again.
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service arrives through the same binder type as the player service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache database must be selected before merging the station file into it, so this
            // order matters.
            audioCacheService.selectCache(CACHE_DATABASE_NAME);
            audioCacheService.loadAndMerge(MERGE_CACHE_DATABASE_NAME);
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
            isCachingEnabled();
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        // Each tick flips the time view between visible and invisible; stopBlinking restores
        // VISIBLE whichever phase the blinker stopped in.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and schedules itself again one second later while the service
     * reports playing. Once isPlaying is false the chain ends, so it has to be posted again when
     * playback resumes, which syncPlaybackUi does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek = audioService.getPosition();
                    // -1 means the service has no position yet; the time text falls back to 0:00.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setTimeText(formatTime(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setTimeText("0:00");
                    }
                    // The repost goes through the seek bar's message queue when one exists,
                    // through the time view otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // With no seek bar the time view is the only display; setTimeText looks
                // timeCurrentView up if needed before it is used for the repost below.
                hasTimeDisplay();
                int seek = audioService.getPosition();
                if (seek != -1) {
                    setTimeText(formatTime(seek));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * These fixed answers configure this screen: no seek bar, time display and now-playing text
     * shown, caching off.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share or status line inside the listening_to string. Title "Song" with album "A",
     * artist "B" and year "1999" gives "Song (A, B, 1999)"; with only a year it gives "Song
     * (1999)". A shareable URL is appended after a space. With no title the URL is used alone, and
     * with neither the text is empty.
     */
    private String getNowPlayingText(AudioItem t) {
        String status = "";
        if (t != null) {
            String title = t.title;
            if (title != null && title.length() > 0) {
                String album = t.album;
                String artist = t.artist;
                String year = t.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", ";
                    }
                    if (hasArtist) title = title + artist;
                    if (hasAlbum || hasArtist) {
                        if (hasYear) {
                            title += ", ";
                        }
                    }
                    if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // With a title the url is appended only for items whose showsUrl is true; the
                // untitled branch below uses the url whatever showsUrl says.
                if (t.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += t.url;
                }
                status = title;
            } else {
                String source = t.url;
                if (source != null && source.length() > 0) {
                    status = t.url;
                }
            }
        }

        // An empty status gives an empty string rather than a bare listening_to text, so callers
        // can test the length and fall back to the station name.
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    /**
     * The text is kept in statusText even when no view is found, so the saved state and the
     * Stopped and NOW_PLAYING_TEXT handling can compare against it.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use; onStop clears trackTitleView and seekBar but keeps this
     * reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Brings the title, elapsed time and buttons in line with the service, but only while the
     * service holds our playlist; otherwise the UI is left as it is.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        // Without a track there is nothing to show but a zero time.
        if (audioService.hasTrack()) {
            // The title is written only when trackTitleView is null, as after onStop or playTrack
            // cleared it; otherwise the NOW_PLAYING_TEXT broadcast keeps it current.
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }

            int seek = audioService.getPosition();
            setTimeText(seek != -1 ? TimeFormatter.format(seek) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps one updater chain running however often this
                // method is called.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        // Runs in both branches, so the buttons follow the service even when it has no track.
        updateControls(audioService.isPlaying());
    }

    /**
     * Shows pause while our playlist is playing and play otherwise; the service playing a
     * different playlist counts as not playing here.
     */
    private void updateControls(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the service is unbound or no playlist is loaded yet; otherwise compared with
     * isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The blinker toggles the time view; see the runnable above.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time view visible so stopping in the hidden phase does not leave it blank;
     * nothing happens until timeCurrentView has been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar if the layout has one and sets the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False for a null or empty name or without a cache service; otherwise the file system is
     * asked whether the cache path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio54649_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * The parent activity is reachable only when the theme checker finds the "material" theme on
     * this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the parked sound
     * request when it sees this code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws, so
     * callers pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false, which hides the ringtone entry and blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no runtime check
     * applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this app;
     * onActivityResult picks the parked request up. Cancel, back or any other button clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings page of this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    // The negative button and any other value fall through to the same reset.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS :
                // Example: type 2 parked for row 5 and the permission now granted leads to
                // checkStoragePermissionAndSet(2, 5).
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a phone radio; each failure shows a toast and stops. Passing all of them
     * starts SetRingtoneService with the item, folder and sound type, whose broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Are we ready to save a ringtone?
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // First get the selected item
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an out-of-range index ends in the item-missing toast
        // rather than an exception here.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no finite file to save as a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only ringtones need it.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item travels as an intent extra, so AudioItem must be parcelable or serializable for
        // putExtra.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // The request type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code
    private void checkStoragePermissionAndSet(final int type, final int index) {
        // Parked first so the permission callbacks and a recreation in between can find the
        // request.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Granted: set the sound at once and clear the request. Refused before: explain in a
        // dialog, then ask. Otherwise ask directly; onRequestPermissionsResult finishes both
        // requests.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type serves as request code, so the result switch
                                // knows which sound to set.
                                ActivityCompat.requestPermissions(Radio54649.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                // Returns with the request still parked; the permission callback clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the request.
            switch (type) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back and
        // outside touches go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Runs after every case, so a refused permission also drops the request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the cached playlist file with maxAgeMillis as its
     * age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * NOT_LOADED triggers a full refresh.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.LOAD",
                null,
                this,
                Radio54649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        // onCreate passes one day here, or 0 while track info is showing or being fetched.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a template playlist without resources and parks it in the manager before starting the
     * EXPAND action, which receives the four track resource arrays and saves the result. Progress
     * shows until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio54649_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_LONG_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts as OFF here; the receiver replaces it with the stored repeat mode when the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template travels through the manager's static slot, not the intent, so it has to be
        // set before startService.
        Radio54649_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio54649_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio54649_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio54649_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio54649_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress at once when the menu exists, otherwise the request waits for
        // onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Asks the manager service to write the current playlist to the shared cache file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.action.SAVE",
                null,
                this,
                Radio54649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        // The playlist is handed over through the static slot, so it has to be set before the SAVE
        // intent starts the service.
        Radio54649_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the row as current in our playlist, gives the playlist to the service and starts its
     * play action for that row. Nothing more happens when the adapter has no item there or no
     * service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, so it is set for any call that comes from the list
        // or the service callbacks.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Tell the service to use our playlist
            audioService.setPlaylist(playlist);
            // Autoplay off: an explicit play starts only the chosen row.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Starting the service, and not only binding it, keeps playback running after onStop
            // unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes syncPlaybackUi write the new track's title.
            trackTitleView = null;

            // After a disconnect the service is bound again; onServiceConnected then refreshes the
            // controls, so syncPlaybackUi is skipped here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Null or empty text shows nothing.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order of precedence: stored preference, then our playlist's mode, then the service's, then
     * SEQUENTIAL. Example: nothing stored, no playlist and a service in SHUFFLE gives SHUFFLE. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Writes the mode to our playlist and to the service's playlist, which may be the same object,
     * then stores it so getPlaylistMode returns it on later starts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setRepeatMode, then is copied to
     * our playlist and stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Creates the adapter on the first call and swaps the playlist on later ones, restores the
     * saved scroll row, then starts any pending autoplay. Playback starts only if the service is
     * stopped, or paused on a different playlist. Example: paused on this same playlist makes the
     * test false, so nothing plays, yet autoPlayTrack is still reset.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // This activity serves as context, context-menu listener and item-click listener for the
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio54649));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackState; 0 when nothing has been saved.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Start any requested playback
        if (playlist != null && audioService != null) {
            // An autoplay index is consumed here even when the service is busy and the track does
            // not start.
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused while holding another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here and playFirstOnConnect keeps its
                // value.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
                    playTrack(0);
                }
            }
            // Cleared once a service and playlist were both present, whether or not playback
            // started.
            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * -1 asks for the toolbar theme's text colour; any other value is used as given. When -1 is
     * passed and the theme attribute resolves to 0, primaryColor keeps its earlier value. The
     * primary colour tints the play, pause and stop buttons and both text views.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        // The accent defaults to the primary colour and is replaced by the theme's active colour
        // when a toolbar theme is set.
        accentColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // Only the primary colour is applied to the controls below.
        int tintColor = primaryColor;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Paints the control bar with the swatch colour unless it is -1, then tints the controls; a
     * tint of -1 falls back to the toolbar theme inside applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tint) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs for a -1 swatch as well, so the tint is applied either way.
        applyTheme(tint);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean needProgress;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        } else {
            needProgress = true;
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Also drops any deferred request, so a later menu creation does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The menu group id doubles as the command (6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row index, which onContextItemSelected reads back. An
     * invalid row gets no menu entries at all.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int selection) {
        if (playlist != null && playlist.isValidIndex(selection)) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selection, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, selection, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, selection, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, selection, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, selection, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and dispatches on the group id: 6 opens track info, 1 to 4
     * handle this screen's menu, and inner groups 11 to 19 cover download, play, pause, stop,
     * position reset and cache delete. An item id of -1 goes to the base class, as do unknown
     * inner groups.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int selection = item.getItemId();
        if (selection != -1) {
            int groupId = item.getGroupId();
            // Group 6 skips the switch and goes to the track info branch at the end.
            if (groupId != 6) {
                // The groups label lets inner cases leave both switches with break groups,
                // skipping the analytics tail. A plain break, as in cases 14 and 15 or after a
                // started download in case 11, ends only the inner switch and records a play event
                // before returning true.
                groups:
                switch (groupId) {
                    case 1 :
                        // A disabled entry just breaks out; the item still counts as handled by
                        // the return true at the end.
                        if (ringtoneAllowed) {
                            // Write-settings permission is secured first, then storage; both
                            // routes park the request.
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(1, selection);
                                return true;
                            } else {
                                requestWriteSettingsPermission(1, selection);
                                return true;
                            }
                        }
                        break;
                    case 2 :
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(2, selection);
                                return true;
                            } else {
                                requestWriteSettingsPermission(2, selection);
                                return true;
                            }
                        }
                        break;
                    case 3 :
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(3, selection);
                                return true;
                            } else {
                                requestWriteSettingsPermission(3, selection);
                                return true;
                            }
                        }
                        break;
                    case 4 :
                        if (shareAllowed) {
                            // intent stays null on either error, and the error toast is then the
                            // only response.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selection);
                                if (audioItem != null) {
                                    String text = getNowPlayingText(audioItem);
                                    // No title and no url: the station name fills in, as in the
                                    // toolbar share action.
                                    if (text.length() == 0) {
                                        String shortName = ColorNames.getName(this, stationNameId);
                                        text = getString(R.string.listening_to, shortName);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default :
                        switch (groupId) {
                            // Cases 11 to 19 work on the same row index from the item id.
                            case 11 :
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(selection);
                                    // Download-and-play is offered only for downloadable, non-live
                                    // items; anything else ends in break groups with no action.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent here gets its own request code from
                                        // RequestCodes.next, so a new one does not replace an
                                        // earlier pending intent with a matching intent.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", selection);
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio54649_PlaylistManager.prefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                                        }
                                        // The play intent also carries a pending load intent for
                                        // the shared cache file, next to the playlist id and the
                                        // manager prefix.
                                        Intent loadIntent = Radio54649_PlaylistManager.createLoadIntent(this,
                                                PLAYLIST_CACHE_FILENAME);
                                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        // The pending play intent goes to the cache service on
                                        // both routes: directly through startDownload when bound,
                                        // or as an AUTOPLAY_INTENT extra on a DOWNLOAD intent
                                        // otherwise.
                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlay != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.url, false, true, pendingPlay);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingPlay);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no pending play intent could be made.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Rows that fail the checks leave without the analytics tail.
                                break groups;
                            // Download only: the same item checks, but no play intent, and
                            // AUTOPLAY is false on the unbound route.
                            case 12 :
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(selection);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling a download needs a bound cache service; there is no
                            // intent-based route here.
                            case 13 :
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(selection);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.url);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups play the row through playTrack, then fall through to the
                            // analytics tail.
                            case 14 :
                            case 15 :
                                playTrack(selection);
                                break;
                            // Pause and stop act only when the row is the service's current track
                            // on our playlist; otherwise break groups ends with no action.
                            case 16 :
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17 :
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets the saved position: in the service when the row is the
                            // current one, and in the cache record whenever a cache service is
                            // bound. The list is redrawn so the reset shows.
                            case 18 :
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    // Example: current row with no cache service resets only the
                                    // service; another row with a cache service resets only the
                                    // cache record; another row without one changes nothing.
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(selection), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(selection), 0);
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
                                break groups;
                            // Delete works with or without a bound cache service, the second
                            // through a DELETE intent.
                            case 19 :
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(selection);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Unknown inner groups are passed to the base class.
                            default :
                                return super.onContextItemSelected(item);
                        }
                        // Shared tail for the plain breaks above: records a play event and reports
                        // the item as handled.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio54649");
                        return true;
                }
            } else if (playlist != null) {
                // Track info parks the item and shows the progress dialog; onPrepareDialog starts
                // the fetch for pendingItem.
                AudioItem audioItem = playlist.getItem(selection);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            // Any group reaching here counts as handled, even when its entry was disabled or its
            // checks failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control stub, wires the buttons and list, restores the saved state, then loads
     * the cached playlist, builds it directly from resources, or waits for a manager job already
     * running. Binding to the player service waits until onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Used by onStart and onStop to register and unregister the receivers, so it must exist
        // before onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio54649_activity_title);

        // The stub is looked up by the same id the inflated control bar is later found by in
        // onToolbarSwatchReady.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set on
            // the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found after inflation, since they live in the stub's layout.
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

        // The list has to exist before the playlist view is updated below and before
        // onServiceConnected reads its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the page name as unset; the shared text falls back to it.
        if (stationNameId == -1)
            stationNameId = ColorNames.getDefault(this);
        // True when track info was showing or being fetched before recreation; it forces a fresh
        // playlist load below.
        boolean gettingTrackInfo;
        if (bundle != null) {
            // The keys read here must match those written in onSaveInstanceState.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");

            // If we have a pending item, we may have to restart it again
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A restored item means a fetch was under way; it is restarted when the progress
            // dialog is prepared again.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Track info data
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // 0 when no scroll offset was saved, which happens whenever the dialog was not
            // showing.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Restores a sound request that was waiting on a permission result.
            pendingRingtoneType = bundle.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restored so the menu, once created, can show progress for a refresh still running.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation autoPlayTrack stays -1
        // and the track is not started again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If true, we'll want to try to start the player as soon as the service is bound
        playFirstOnConnect = false;

        // Load or build the playlist unless the playlist manager already holds it
        if (!Radio54649_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio54649_track_types,
                    R.array.Radio54649_track_files);
            // Expandable playlists are loaded asynchronously; the list fills in when the LOADED or
            // EXPANDED broadcast arrives after onStart registers the receiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 gives 86,400,000 ms, one day; 0 is passed while track info was
                // showing or being fetched before recreation.
                long maxAgeMilliSeconds = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeMilliSeconds);
            } else {
                // A playlist that needs no expansion is built synchronously from the four arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_LONG_ID;
                expander = expander.withResources(this,
                        R.array.Radio54649_track_files,
                        R.array.Radio54649_track_titles,
                        R.array.Radio54649_track_descriptions,
                        R.array.Radio54649_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                // The service is not bound yet in onCreate, so autoplay waits for
                // onServiceConnected.
                updatePlaylistView();
            }
        } else {
            // After recreation playlistExpandable and needRefreshAction already came from the
            // bundle, so they are only computed on a fresh start.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio54649_track_types,
                        R.array.Radio54649_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the progress indicator while the playlist manager is still working
            if (Radio54649_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the refresh progress, deferred until the menu
                // exists.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The rotation at creation is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 takes the toolbar colour from the theme until a swatch arrives.
        applyTheme(-1);
    }

    /**
     * Share builds the text from the service's now-playing text, then the current item's url if
     * shown; with no service track it uses our playlist's current item, and finally the station
     * name. Refresh saves the scroll row before starting an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    // The url is appended even when the title was rejected, in which case it is
                    // the only text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached when the service has no track but our playlist has a current row.
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getNowPlayingText(item2);
                }
                // Example: no service track and no current row leaves text empty, so the station
                // name is shared.
                if (text.length() == 0) {
                    String shortName = ColorNames.getName(this, stationNameId);
                    text = getString(R.string.listening_to, shortName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving first keeps the scroll row across the list being replaced by the expanded
                // playlist.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio54649");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;
            // The shuffle items set handled to false, so they are also offered to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are handled only with a playlist; without one they pass to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            // This item shows the no-current-track toast whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not handled here are offered to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Play hands our playlist to the service and starts from its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds our playlist and otherwise move
     * the local selection only.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a playlist, a current index of -1 is passed as is.
                    int item = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", item);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio54649");
                }
                break;
            // Pause and stop go to the service whatever playlist it holds.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlayingCurrentPlaylist has already tested audioService for null, so it can be
                // used directly.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without our playlist in the service only the local current index moves, and
                    // the list is redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes and announces the new one in a toast.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: {
                // The mode is read from preferences, not from the playlist, and cycles OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.RepeatMode mode = getRepeatMode();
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
                break;
            }
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs on
     * every show and fills in or starts the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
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
            // The progress dialog stays up while the fetch started in onPrepareDialog runs.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // new one; with no task running it is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
        }
        // Other ids are left to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog it shows each section (artist, album, year, status, description) only
     * when its text is non-empty, hiding the heading, divider and text together otherwise. For the
     * progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are filled only while showingTrackInfo is set; showTrackInfo sets it
                // before showing the dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String title = "";
                        // An empty or missing title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleView.setText(title);
                    }
                    // Each missing view is tolerated, so a layout without some headings or
                    // dividers still works.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // The status section holds the stream status lines written by setTrackInfo,
                    // empty for non-live items.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is only needed where long text can scroll, the
                            // description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the new text has been laid
                                // out, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // The fetch starts here rather than in onCreateDialog because prepare runs on every
            // show, including the re-show after recreation with a restored pendingItem.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query their stream info unless the url is the last one recorded
                    // as bad; a known-bad url shows the dialog at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio54649_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{ item.url });
                            return;
                        }
                        // showTrackInfo clears the task and item, then opens the info dialog
                        // through the handler.
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    // Set again because the fetch callbacks read it back through the activity.
                    pendingItem = item;
                    MetadataListener callback = new Radio54649_MetadataTrackInfoListener(this, item);
                    // Bundled assets are opened as file descriptors; other items are fetched
                    // remotely by url.
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "a" and url "b.mp3" open asset "a/b.mp3"; a null or
                            // empty folder leaves the url as the asset path.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                            params[0] = afd;
                            task.execute(params);
                        } catch (IOException exception) {
                            // A missing asset clears the fetch state and posts an error runnable
                            // to the handler, while the progress dialog is still up.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio54649_AssetErrorTrackInfoRunnable(this, item));
                            }
                        }
                        return;
                    }
                    // Non-asset items read their metadata from the url.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] { item.url });
                    return;
                }
                // No pending item, for example cleared by a cancel, reports that no info is
                // available.
                if (handler != null) {
                    handler.post(new Radio54649_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    /**
     * True for any non-null url other than the one stored in lastBadHtml; with lastBadHtml null
     * every non-null url counts as new.
     */
    boolean isNewTrackInfoHtml(String url) {
        return  url != null && !url.equals(lastBadHtml);
    }

    /**
     * With usable metadata the title gets the current song after a blank line, and the status text
     * lists online state, listeners, peak, maximum and bitrate on separate lines. Otherwise only
     * the item title is used. Artist, album and year are cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String status;
        // Metadata that is null or the object empty() returns takes the plain title path.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + eol + eol + metadata.getSongTitle() :
                    item.title;
            // status 0 reads as offline, any other value as online.
            status = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    eol +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    eol +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    eol +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    eol +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            // Without metadata the status section is emptied so it stays hidden.
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is the item's own, whichever branch ran.
        trackInfoDescription = item.description;
    }

    /**
     * Negative indices, such as a row no longer in the adapter, are ignored.
     */
    @Override public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio54649");
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting lets callbacks on other threads use this; the dialog work then runs on the
            // main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.trackDiagnostic("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The share item is pinned as an always-shown action with an icon, or removed when disabled.
     * The refresh item is kept only when needRefreshAction is set, and a deferred progress request
     * is replayed once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // refreshMenuItem is stored so showRefreshProgress and hideRefreshProgress can expand and
        // collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and a true flag through its three-argument
        // overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the background with an expandable playlist resumes per the manager's
     * status: EXPANDED runs the expansion again, SAVED reloads the cache with a one-day limit
     * (86,400,000 ms); other states do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad helper is reset only on this path.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio54649_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll row is saved on every pause, so a later updatePlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only written while a fetch is under way, so a restored value means the fetch should be
        // restarted.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Written even when null, so the restored dialog shows the same sections as before.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh state survives recreation so the new menu can show progress for a job still
        // running.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRingtoneType", pendingRingtoneType);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player service with its START action and player type 3, registers the three
     * receivers if not yet registered, then syncs the controls, which returns early until the
     * service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting prevents a second bind while the first one is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Binding alone, with BIND_AUTO_CREATE, creates the service if needed; the start
            // action travels in the bind intent.
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver hears state, text, position, track and error broadcasts.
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
        // The ringtone receiver hears the success and error broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist receiver hears the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Covers a service that is already bound from before the stop.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters all receivers, drops cached views, stops the position
     * updater and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy with the same file, so two jobs do not write it at
        // once.
        if (playlistExpandable && !Radio54649_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding ends the connection only; a service started through startService keeps
        // running.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // trackTitleView is cleared so syncPlaybackUi writes the title again on the next start.
        trackTitleView = null;
        seekBar = null;
        // The updater chain is removed through the view it was posted to, the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Also clears a deferred progress request.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops any running track info fetch and the blinker before the activity goes away; the
     * reference to the service is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // audioService is kept after onStop unbinding and is only dropped here.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Mirrors player broadcasts in the controls, but only while the service holds our playlist;
     * broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action is looked at, so errors and text changes of another
            // playlist are ignored too.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zero time, and stops
                    // any blinking.
                    case Preparing :
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows the play button and stops blinking.
                    case Stopped :
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Clear the status text unless it is the "no track" text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing restarts the position updater through syncPlaybackUi.
                    case Playing :
                        hasSeekBar();
                        hasTimeDisplay();
                        syncPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused :
                        updateControls(false);
                        startBlinking();
                        break;
                    default :
                        break;
                }

                // refresh current track indicator list item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the current-track indicator follows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track text.
                hasNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, non-empty text is blanked unless the status already shows
                    // no_track. Example: stopped with status "Song" sets ""; stopped with status
                    // no_track sets the new text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; its message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist the manager parked in its static slot, restores the stored repeat and
     * shuffle modes, reconciles it with the service and redraws the list. NOT_LOADED starts a full
     * refresh, and errors in expansion hide the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result also saves the list back through the manager and syncs the controls.
            if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no playlist or
                // one matching the previous list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // null here leaves the current playlist in place.
                Playlist loadedPlaylist = Radio54649_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat and shuffle come from the stored preferences, not from the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run after playlist is replaced, so that playlist and the argument are
                    // the same object inside applyLoadedPlaylist.
                    applyLoadedPlaylist(playlist);
                    updatePlaylistView();

                    savePlaylist();

                    // A service that held our previous list or none gets the new one with player
                    // type 3.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlaybackUi();
                    // Restores blinking when the reloaded playlist is paused in the service.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist: expand from the resource arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED, without the save and the control sync.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio54649_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    updatePlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Progress is hidden even when no expanded playlist was parked.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app151528.Radio54649.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS is only present on some errors; only ERROR_EXPANDING changes the screen
                // by hiding the progress.
                String result = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

        /**
         * Hands the new list to the service, carrying over the service's current track and player
         * state. If the service holds a list that neither equals ours nor isSameAs the new one, it
         * returns and the service keeps its list.
         */
        private void applyLoadedPlaylist(Playlist lPlaylist) {
            if (audioService != null && lPlaylist != null) {
                Playlist nPlaylist = audioService.getPlaylist();
                // A service without a playlist skips the carry-over and just receives the new list
                // below.
                if (nPlaylist != null) {
                    // A service list equal to ours needs no index carry-over; only the state is
                    // copied.
                    if (!nPlaylist.equals(playlist)) {
                        if (!nPlaylist.isSameAs(lPlaylist)) {
                            return;
                        }
                        // Keep the service's current track selected in the new playlist
                        int i = nPlaylist.getCurrentIndex();
                        // The service list's index is trusted when it points at the playing item;
                        // otherwise the playing item is looked up in the new list, first as an
                        // item and then by url. Example: index 2 holds another item, so indexOf is
                        // tried, then indexOfUrl, and -1 leaves the new list's index unchanged.
                        if (i == -1 || !AudioItem.areSame(nPlaylist.getItem(i), audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                i = lPlaylist.indexOf(playingItem);
                                if (i == -1) {
                                    i = lPlaylist.indexOfUrl(playingItem.url);
                                }
                            } else {
                                i = -1;
                            }
                        }
                        // An invalid index, such as -1, leaves the new list's current index as it
                        // was.
                        if (lPlaylist.isValidIndex(i)) {
                            lPlaylist.setCurrentIndex(i);
                        }
                    }
                    // The new list takes over the service's current playback state.
                    lPlaylist.playerState = audioService.getState();
                }
                // Reached with or without the carry-over, so a bound service ends up holding the
                // new list with player type 3.
                audioService.setPlaylist(lPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Static bridges taking the activity as an explicit argument; they give other classes in the
     * package access to the private showTrackInfo and to the track-info fields.
     */
    static void showStreamInfo(Radio54649 radio, AudioItem item, StreamMetadata metadata) { radio.showTrackInfo(item, metadata); }
    static void resetTrackInfoScroll(Radio54649 radio) { radio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Radio54649 radio) { radio.trackInfoTask = null; }
    static void clearTrackInfoItem(Radio54649 radio) { radio.pendingItem = null; }
}
