package com.mivorio.dev130378.app151528;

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
 * The controls that Radio107141 has beyond those RadioPagesTest tries on every page: previous and
 * next, shuffle and repeat.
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

    @Test
    public void nextPreviousShuffleAndRepeatFollowTheControls() throws Exception {
        Radio107141 page = Robolectric.buildActivity(Radio107141.class).setup().get();
        pages.runServices(Radio107141_PlaylistManager.class);
        RadioPagesTest.list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        pages.runServices(Radio107141_PlaylistManager.class);
        pages.click(page, R.id.next, Radio107141_PlaylistManager.class);
        assertTrue(RadioPagesTest.nowPlaying(page), RadioPagesTest.nowPlaying(page).contains("City News Radio"));
        pages.click(page, R.id.prev, Radio107141_PlaylistManager.class);
        assertTrue(RadioPagesTest.nowPlaying(page), RadioPagesTest.nowPlaying(page).contains("Jazz Lounge"));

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
}
