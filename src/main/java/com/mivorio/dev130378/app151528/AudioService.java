/*
 * Drives one MediaPlayer through the PlaybackState values in response to start commands and player
 * callbacks; setState is the single place that records a state, mirrors it into the playlist,
 * broadcasts it and rebuilds the notification. A PLAY for a list the service lacks is parked in
 * the pending fields while a PendingIntent asks that list's manager to load it, and the static
 * onPlaylistLoaded notice later completes it on the main thread. Every new track releases the old
 * player first, and callbacks from a replaced player are ignored. Bound pages read state through
 * the getters and set auto-play and repeat mode directly.
 */
package com.mivorio.dev130378.app151528;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the pages' playlists with MediaPlayer. Pages bind to it for its state and send it the
 * actions below through startService; it reports through local broadcasts, shows a notification
 * while it has a track, and takes audio focus through AudioFocusHelper.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is also entered when focus is
     * refused in onPrepared, so a prepared track can be paused without ever having played.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions handled in onStartCommand; the notification's buttons send PAUSE, PLAY and STOP back
     * to this service, and bound pages get the strings through the get...Action methods.
     */
    static final String ACTION_START = "com.mivorio.dev130378.app151528.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev130378.app151528.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev130378.app151528.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev130378.app151528.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev130378.app151528.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev130378.app151528.audio.action.PREVIOUS";

    /**
     * Prefixes: every extra name and broadcast action is built by appending a suffix, for example
     * EXTRA + "TRACK_INDEX" or BROADCAST + "STATE_CHANGED".
     */
    private static final String EXTRA = "com.mivorio.dev130378.app151528.extra.";
    private static final String BROADCAST = "com.mivorio.dev130378.app151528.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running instance, for the PlaylistManagers' static notices; they arrive on worker
     * threads and are handed on to the main thread.
     */
    private static AudioService instance;
    /**
     * Bound to the main looper so the static notices, whatever thread calls them, change service
     * fields only on the main thread, where start commands also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The client's player type, sent back with every state change.
     */
    public int playerType;

    /**
     * The list being played; pages can replace it through setPlaylist, and the static notices may
     * swap it for a fresh copy or drop it.
     */
    private Playlist playlist;
    /**
     * Kept apart from playlist.getCurrentItem() so play can tell whether the paused player still
     * holds the track the playlist now points at.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioFocusHelper focusHelper;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * When false, a track that ends stops playback unless the playlist repeats.
     */
    private boolean autoPlay = true;
    /**
     * Set only when a focus loss paused playback, so onFocusGained resumes that pause but not one
     * the user chose; releasePlayer clears it.
     */
    private boolean pausedByFocusLoss;
    private String nowPlayingText = "";

    /**
     * A PLAY that names a playlist the service does not hold waits here until the playlist's
     * manager has loaded it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no specific track, which play treats as resume or advance.
     */
    private int pendingTrackIndex = -1;
    /**
     * Registered only while a play is pending and a manager prefix was given; clearPendingPlay
     * unregisters it.
     */
    private BroadcastReceiver pendingLoadReceiver;

    /**
     * Reads instance inside the posted runnable rather than before posting, so a service destroyed
     * in the meantime is skipped.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Told with the playlist as it was before expanding. A stopped service drops its copy of that
     * list, so the next page to bind hands it the expanded one instead of taking the old one.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service with no play waiting drops its list; a list in use or
                // about to be used is kept.
                if (service != null && service.playlist != null && service.playlist.isSameAs(source)
                        && service.state == PlaybackState.Stopped && service.pendingPlaylistId == null) {
                    service.playlist = null;
                }
            }
        });
    }

    /**
     * The awaited list is installed and the parked index played; for example a PLAY with index 3
     * waiting on that id plays track 3 of the loaded copy. Otherwise a stopped service already
     * holding the same list swaps in the fresh copy, carrying its current index over so the next
     * play starts where it was.
     */
    private void playlistLoaded(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            // Read before clearPendingPlay, which resets pendingTrackIndex to -1.
            int index = pendingTrackIndex;
            clearPendingPlay();
            setPlaylist(loaded);
            play(index);
        } else if (playlist != null && playlist.isSameAs(loaded) && state == PlaybackState.Stopped) {
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so notices posted after creation can find this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; on older systems the channel id given to the
        // compat builder is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action, including a null one, change nothing; START_NOT_STICKY on every
        // path means a killed service is not recreated just to receive a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Kept only when the extra is present, so commands without it, such as the notification's
        // buttons, leave the client's type unchanged.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loading is needed only when the request names a playlist, carries a way to load it,
            // and the service holds no list or a different one; otherwise the index applies to the
            // list already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
                        intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // startTrack runs only when the playlist reports that it moved.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending receiver so the broadcast manager stops holding it once the
        // service is gone.
        clearPendingPlay();
        releasePlayer();
        focusHelper.abandonFocus();
        notificationManager.cancel(R.id.audio_player_notification);
        // Cleared only if it still points here, in case a newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index. -1 resumes a paused track, or starts the current one, or the
     * first in play order when there is none.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Resumes only when the paused player still holds the very item the playlist points at for
        // this index; a PLAY for another index, or after the list was replaced, starts a new track
        // from its beginning.
        if (state == PlaybackState.Paused && player != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            resume();
            return;
        }
        if (index == -1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.setCurrentIndex(index);
        }
        startTrack(playlist.getCurrentItem());
    }

    private void startTrack(AudioItem item) {
        // The old player is released before a new one is made, and any of its callbacks still
        // queued then fail the mp != player checks.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The title is shown when present, else the address; for example an item with an empty
        // title and url song.mp3 shows song.mp3.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets are opened relative to the playlist's folder: url intro.mp3 in folder music
            // opens music/intro.mp3.
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Asynchronous, so the service stays in Preparing until onPrepared or onError arrives
            // for this player.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failTrack();
            return;
        }
        // Announced only after the source was accepted; a failed start reports an error instead.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // If focus is refused the track stays paused and no state change is broadcast.
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            pausedByFocusLoss = false;
            // Undoes any ducking left from a transient focus loss.
            player.setVolume(1.0f, 1.0f);
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        clearPendingPlay();
        releasePlayer();
        focusHelper.abandonFocus();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops the current track, so the next play starts it from its beginning.
     */
    public void resetPosition() {
        // Listeners are told position 0 explicitly, since after stop getPosition returns -1 rather
        // than a position.
        stop();
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", 0);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a late callback from a player that startTrack already released and replaced.
        if (mp != player) {
            return;
        }
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Without focus the prepared track waits as Paused, so a later play with the same
            // index resumes it.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * A finished track moves on in play order: always when the playlist repeats, otherwise only
     * with auto-play on. At the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // For example with auto-play off and repeat OFF, a finished track stops the service; with
        // repeat on it advances even with auto-play off, and stops only when advance reports no
        // next track.
        if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failTrack();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void failTrack() {
        // Falls back from title to url to an empty name for the error message.
        String name = currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : (currentItem != null ? currentItem.url : "");
        stop();
        broadcastError(getString(R.string.error_unable_to_play, name));
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Focus changes matter only while playing; a paused or preparing track is left alone.
        if (state != PlaybackState.Playing) {
            return;
        }
        if (canDuck) {
            // Ducking lowers the volume to a fifth; onFocusGained or resume restores full volume.
            player.setVolume(0.2f, 0.2f);
        } else {
            pause();
            // Set after pause, which does not touch the flag itself.
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        // Focus can return after the player was released; then there is nothing to restore.
        if (player == null) {
            return;
        }
        player.setVolume(1.0f, 1.0f);
        if (state == PlaybackState.Paused && pausedByFocusLoss) {
            resume();
        }
    }

    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix,
                                 PendingIntent loadIntent) {
        // Stops the current track first, which also clears any earlier pending play, so only the
        // latest request waits.
        stop();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a prefix no failure broadcast is heard, so the wait ends only when the playlist
        // arrives or another play or stop clears it.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checked because a failure broadcast can still arrive after the pending play
                    // was satisfied or replaced.
                    if (pendingPlaylistId != null) {
                        clearPendingPlay();
                        broadcastError(getString(R.string.error_playlist_not_loaded));
                    }
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        // Broadcasts the requested list's title while it loads; getNowPlayingText still reports no
        // track, because the state stays Stopped.
        if (title != null) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so a later focus gain does not resume a track that was
        // replaced or stopped.
        pausedByFocusLoss = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so holders of the playlist can read the player state from it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground with an ongoing notification while a track plays or prepares; a paused track
     * keeps a notification that can be swiped away; a stopped service shows none.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
            return;
        }
        // FLAG_IMMUTABLE exists from API 23, so older systems get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The playlist's id is used as the page's class name, so the notification opens the page
        // that owns the list; without one it opens the app's launch activity.
        Intent pageIntent = playlist != null && playlist.id != null
                ? new Intent().setClassName(this, playlist.id) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        pageIntent.putExtra("fromNotification", true);
        // Preparing counts as playing here, so the notification shows a pause action and stays
        // ongoing while a track loads.
        boolean playing = state != PlaybackState.Paused;
        // The PLAY sent while paused carries no extras, so it reaches play(-1), which resumes the
        // paused track.
        Intent toggle = new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setContentIntent(PendingIntent.getActivity(this, 0, pageIntent, flags))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.control_pause : R.string.control_play),
                        PendingIntent.getService(this, 1, toggle, flags))
                .addAction(android.R.drawable.ic_delete, getString(R.string.control_stop),
                        PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class), flags))
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .build();
        // stopForeground(false) leaves the notification in place, and notify under the same id
        // replaces it with the paused version.
        if (playing) {
            startForeground(R.id.audio_player_notification, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, notification);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the service's current state into the new list so the two agree from the start.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The track last started, or null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the app's files.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isDownloadable();
    }

    public String getNowPlayingText() {
        // A stopped service reports the no-track string whatever text was last set.
        return hasTrack() ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * The position in milliseconds, or -1 without a prepared track.
     */
    public int getPosition() {
        // Preparing and stopped states return -1 without asking MediaPlayer.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not kept for a later list.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
