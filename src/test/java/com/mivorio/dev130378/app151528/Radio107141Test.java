package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.app.IntentService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The controls beyond those RadioPagesTest tries on every page: previous and next, shuffle and
 * repeat, on Radio107141 and on a page that RadioPage runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio107141Test {
    private final RadioPagesTest pages = new RadioPagesTest("107141");

    @BeforeClass
    public static void startStations() throws Exception {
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
        assertTrue(RadioPagesTest.nowPlaying(page), RadioPagesTest.nowPlaying(page).contains("City News Radio"));
        pages.click(page, R.id.prev, manager);
        assertTrue(RadioPagesTest.nowPlaying(page), RadioPagesTest.nowPlaying(page).contains("Jazz Lounge"));
    }

    @Test
    public void nextPreviousShuffleAndRepeatFollowTheControls() throws Exception {
        Radio107141 page = Robolectric.buildActivity(Radio107141.class).setup().get();
        pages.runServices(Radio107141_PlaylistManager.class);
        RadioPagesTest.list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        pages.runServices(Radio107141_PlaylistManager.class);
        nextPlaysTheSecondStationAndPreviousTheFirst(page, Radio107141_PlaylistManager.class);

        pages.click(page, R.id.indicator_shuffle, Radio107141_PlaylistManager.class);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        pages.click(page, R.id.indicator_shuffle, Radio107141_PlaylistManager.class);
        assertEquals(page.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        pages.click(page, R.id.indicator_repeat, Radio107141_PlaylistManager.class);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        RadioPagesTest.list(page).findViewHolderForAdapterPosition(1).itemView.performClick();
        pages.runServices(Radio107141_PlaylistManager.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, pages.audio.getPlaylist().repeatMode);
    }

    @Test
    public void radioPageControlsMoveBetweenStationsAndShuffleKeepsPlaying() throws Exception {
        Radio4952 page = Robolectric.buildActivity(Radio4952.class).setup().get();
        pages.runServices(Radio4952_PlaylistManager.class);
        pages.click(page, R.id.play, Radio4952_PlaylistManager.class);
        nextPlaysTheSecondStationAndPreviousTheFirst(page, Radio4952_PlaylistManager.class);
        pages.click(page, R.id.indicator_shuffle, Radio4952_PlaylistManager.class);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(AudioService.PlaybackState.Playing, pages.audio.getState());
    }
}
