/*
 * Robolectric tests of AudioService, driven by handing intents straight to onStartCommand and
 * idling the main looper after each. ShadowMediaPlayer gives every data source a 10 s duration, so
 * playback and track ends can be timed by advancing the looper clock. STATE_CHANGED and ERROR
 * local broadcasts are recorded in order, and the state checks read the newest one that carries a
 * STATE extra.
 */
package com.mivorio.dev130378.app151528;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key the service is sent or broadcasts in these tests.
     */
    private static final String EXTRA = "com.mivorio.dev130378.app151528.extra.";
    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 10 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Three tracks, titled Track A, B and C by the helper, with auto play turned off.
        playlist = playlist("com.example.Page", "http://127.0.0.1/a", "http://127.0.0.1/b", "http://127.0.0.1/c");
        service.setPlaylist(playlist);
        service.setAutoPlay(false);
        IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Titles come from 'A' plus the index, so three URLs give Track A, Track B and Track C; every
     * type is FILE and the third array is empty.
     */
    private static Playlist playlist(String id, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + (char) ('A' + i);
            types[i] = "FILE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List");
        return expander.addTracks(urls, titles, new String[0], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Start id 1 and no flags; idling runs what the command posted, including the local
        // broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        // Walks back from the newest broadcast, skipping those without a STATE extra, and gives
        // null when none has one.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            String state = broadcasts.get(i).getStringExtra(EXTRA + "STATE");
            if (state != null) {
                return state;
            }
        }
        return null;
    }

    @Test
    public void controlsDriveThePlaylistAndReportState() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track B", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Playing", lastState());
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        // Actions that name no track are sent with index -1.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        // Next from B (index 1) goes to C (index 2); two previous steps then go from 2 to 1 to 0,
        // which is Track A.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track C", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Track A", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the text falls back to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void endOfTrackStopsUnlessTheListRepeats() {
        send(service.getPlayAction(), 0);
        // Advancing 11 s passes the end of the 10 s track; before a repeat mode is set, playback
        // stops and the index stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 2) wraps to index 0 and playback goes
        // on.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableTrackStopsWithAnError() {
        // Setting B's URL as the data source throws this IOException, so playing index 1 fails and
        // the error message names Track B.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/b"), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getString(R.string.error_unable_to_play, "Track B"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        send(service.getPlayAction(), 0);
        // Playing requested audio focus; the listener is taken from that last request so focus
        // changes can be sent by hand.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the gain that follows resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnUnloadedPlaylistWaitsForItsManager() {
        Intent load = new Intent("LOAD", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "com.example.Other");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // The play intent names a playlist the service does not hold and carries a PendingIntent
        // to load it; the service fires that intent, seen as a started LOAD service, and stays
        // stopped meanwhile.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = playlist("com.example.Other", "http://127.0.0.1/x", "http://127.0.0.1/y");
        // Once the manager hands the playlist over, the pending play goes ahead at index 1 of the
        // new list, which is Track B.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Track B", service.getNowPlayingText());
    }

    @Test
    public void expandedPlaylistReplacesOnlyAStoppedCopy() {
        // While stopped, an expanded copy with the same id and no tracks takes the place of the
        // current list, after which getPlaylist is null.
        AudioService.onPlaylistExpanded(playlist("com.example.Page"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());

        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // While playing, the expanded copy is ignored and the original list stays.
        AudioService.onPlaylistExpanded(playlist("com.example.Page"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
    }
}
