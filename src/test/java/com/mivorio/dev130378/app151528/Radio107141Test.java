/*
 * Tests of the Radio107141 page and its PlaylistManager service that go beyond the shared per-page
 * checks. They reuse a RadioPagesTest instance for its helpers: binding the AudioService, running
 * started services by hand and clicking controls. The local station server is started and stopped
 * through RadioPagesTest's static methods. bindAudioService runs before each test so that playback
 * reaches the AudioService the assertions read. The last two tests call onHandleIntent directly to
 * drive the manager into its failure states, then read the stored status back through getStatus.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The controls beyond those RadioPagesTest tries on every page: previous and next, shuffle and
 * repeat, on Radio107141 and on a page that RadioPage runs; and Radio107141's PlaylistManager on a
 * playlist file that does not parse and on an EXPAND after a CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio107141Test {
    /**
     * The page number given here only builds the helper instance; it selects no test.
     */
    private final RadioPagesTest pages = new RadioPagesTest("107141");

    @BeforeClass
    public static void startStations() throws Exception {
        // RadioPagesTest's start tolerates a port that is already bound, so this works whether or
        // not a server is already up.
        RadioPagesTest.startStations();
    }

    @AfterClass
    public static void stopStations() {
        RadioPagesTest.stopStations();
    }

    @Before
    public void bindAudioService() {
        pages.bindAudioService();
    }

    /** The page plays its first station. */
    private void nextPlaysTheSecondStationAndPreviousTheFirst(Activity page, Class<? extends IntentService> manager)
            throws Exception {
        pages.click(page, R.id.next, manager);
        // The current title is passed as the assertion message, so a failure shows what is
        // actually playing.
        assertTrue(RadioPagesTest.nowPlaying(page), RadioPagesTest.nowPlaying(page).contains("City News Radio"));
        pages.click(page, R.id.prev, manager);
        assertTrue(RadioPagesTest.nowPlaying(page), RadioPagesTest.nowPlaying(page).contains("Jazz Lounge"));
    }

    @Test
    public void nextPreviousShuffleAndRepeatFollowTheControls() throws Exception {
        Radio107141 page = Robolectric.buildActivity(Radio107141.class).setup().get();
        // The first run handles the services the page started while it was being created, so the
        // list has rows before one is clicked.
        pages.runServices(Radio107141_PlaylistManager.class);
        RadioPagesTest.list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking a row starts services again, and this second run lets playback begin before
        // next and previous are tried.
        pages.runServices(Radio107141_PlaylistManager.class);
        nextPlaysTheSecondStationAndPreviousTheFirst(page, Radio107141_PlaylistManager.class);

        // Two shuffle clicks return shuffle to off, while one repeat click switches to repeating
        // the current song.
        pages.click(page, R.id.indicator_shuffle, Radio107141_PlaylistManager.class);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        pages.click(page, R.id.indicator_shuffle, Radio107141_PlaylistManager.class);
        assertEquals(page.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        pages.click(page, R.id.indicator_repeat, Radio107141_PlaylistManager.class);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Picking another station after setting repeat checks that ONE_TRACK carries into the
        // playlist the AudioService now holds.
        RadioPagesTest.list(page).findViewHolderForAdapterPosition(1).itemView.performClick();
        pages.runServices(Radio107141_PlaylistManager.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, pages.audio.getPlaylist().repeatMode);
    }

    @Test
    public void radioPageControlsMoveBetweenStationsAndShuffleKeepsPlaying() throws Exception {
        // Radio4952 goes through the same next and previous helper after play, so the controls are
        // tried on a second page class too.
        Radio4952 page = Robolectric.buildActivity(Radio4952.class).setup().get();
        pages.runServices(Radio4952_PlaylistManager.class);
        pages.click(page, R.id.play, Radio4952_PlaylistManager.class);
        nextPlaysTheSecondStationAndPreviousTheFirst(page, Radio4952_PlaylistManager.class);
        pages.click(page, R.id.indicator_shuffle, Radio4952_PlaylistManager.class);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle on must not interrupt the station that is playing.
        assertEquals(AudioService.PlaybackState.Playing, pages.audio.getState());
    }

    /** The loader fails without throwing; the stored status must not stay LOADING. */
    @Test
    public void aPlaylistFileThatDoesNotParseEndsInErrorLoading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file name written here is the one the load intent is then given; text that is not
        // JSON makes the loader fail.
        try (OutputStream out = app.openFileOutput("Radio107141_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent load = Radio107141_PlaylistManager.createLoadIntent(app, "Radio107141_playlist.json");
        // onHandleIntent runs on the test thread, so the status is already stored when it returns.
        Robolectric.buildIntentService(Radio107141_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio107141_PlaylistManager.getStatus(app));
    }

    /** A CANCEL reaches the instance before its EXPAND: one ERROR broadcast, and the status stays cancelled. */
    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = Radio107141_PlaylistManager.getActionPrefix();
        List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra key is spelled out in full; the receiver collects the status
                // name from each ERROR broadcast.
                errors.add(intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS"));
            }
        };
        // An intent matches only if the filter lists every category the intent carries, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it reach the receiver.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Radio107141_PlaylistManager.setCurrentPlaylist(new Playlist());

        Intent cancel = new Intent(prefix + "action.CANCEL", null, app, Radio107141_PlaylistManager.class);
        Radio107141_PlaylistManager manager =
                Robolectric.buildIntentService(Radio107141_PlaylistManager.class, cancel).create().get();
        // onStartCommand shows the CANCEL to this instance first. The EXPAND is then handed
        // straight to onHandleIntent on the same instance.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND", null, app, Radio107141_PlaylistManager.class));
        // LocalBroadcastManager delivers its broadcasts from the main looper, so the looper is
        // idled before the receiver is removed and the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one ERROR broadcast, carrying CANCELLED_EXPANDING, and the stored status matches
        // it.
        assertEquals(List.of(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio107141_PlaylistManager.getStatus(app));
    }
}
