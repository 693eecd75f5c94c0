package com.mivorio.dev130378.app151528;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio107141Test {
    private static final String STATIONS = "http://127.0.0.1:" + StationServer.PORT + "/";
    private static StationServer server;
    private Application app;
    private AudioService audio;

    @BeforeClass
    public static void startStations() throws Exception {
        server = StationServer.start(StationServer.PORT);
    }

    @AfterClass
    public static void stopStations() {
        server.stop();
    }

    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        for (String stream : new String[]{"jazz/", "news/", "rock/"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS + stream),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /**
     * The host's part: hands each intent the page started to its service, as Android would, with
     * one AudioService instance, and delivers the broadcasts that follow.
     */
    private void runServices() {
        ShadowApplication host = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
            if (Radio107141_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(Radio107141_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Radio107141 open() {
        Radio107141 page = Robolectric.buildActivity(Radio107141.class).setup().get();
        runServices();
        return page;
    }

    private static RecyclerView list(Radio107141 page) {
        RecyclerView list = page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String rowTitle(Radio107141 page, int position) {
        View row = list(page).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static String nowPlaying(Radio107141 page) {
        return ((TextView) page.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(Radio107141 page, int id) {
        page.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void listShowsTheStations() {
        Radio107141 page = open();
        assertEquals(3, list(page).getAdapter().getItemCount());
        assertEquals("Jazz Lounge", rowTitle(page, 0));
        assertEquals("City News Radio", rowTitle(page, 1));
        assertEquals("Rock Garage", rowTitle(page, 2));
        assertEquals(PlaylistStatus.SAVED, Radio107141_PlaylistManager.getStatus(page));
    }

    @Test
    public void controlsChangeWhatShows() {
        Radio107141 page = open();
        list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertTrue(nowPlaying(page), nowPlaying(page).contains("Jazz Lounge"));

        click(page, R.id.next);
        assertTrue(nowPlaying(page), nowPlaying(page).contains("City News Radio"));
        click(page, R.id.prev);
        assertTrue(nowPlaying(page), nowPlaying(page).contains("Jazz Lounge"));

        click(page, R.id.pause);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());

        click(page, R.id.stop);
        assertEquals("", nowPlaying(page));
        click(page, R.id.play);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertTrue(nowPlaying(page), nowPlaying(page).contains("Jazz Lounge"));
    }

    @Test
    public void trackInfoShowsTheStationStatus() throws Exception {
        Radio107141 page = open();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        page.onContextItemSelected(trackInfo);
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();

        String[] status;
        try (InputStream in = new URL(STATIONS + "jazz/7.html").openStream()) {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            status = html.replaceAll("<[^>]*>", "").split(",", 7);
        }
        assertTrue(station, station.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(station, station.contains(app.getString(R.string.metadata_current_listeners,
                Integer.parseInt(status[0]), Integer.parseInt(status[4]))));
        assertTrue(title, title.startsWith("Jazz Lounge") && title.endsWith(status[6]));
    }

    @Test
    public void refreshReloadsThePlaylist() {
        Radio107141 page = open();
        Object before = list(page).getAdapter() instanceof PlaylistAdapter
                ? ((PlaylistAdapter) list(page).getAdapter()).getItem(2) : null;
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices();
        Object after = ((PlaylistAdapter) list(page).getAdapter()).getItem(2);
        assertNotSame(before, after);
        assertTrue(((AudioItem) after).url.startsWith(STATIONS + "rock"));
        assertEquals(PlaylistStatus.SAVED, Radio107141_PlaylistManager.getStatus(page));
    }

    @Test
    public void shuffleAndRepeatChangeAndShow() {
        Radio107141 page = open();
        click(page, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(page, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(page, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list(page).findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }
}
