package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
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
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each radio page of issue 9, opened as the launcher opens it: its title and stations listed,
 * play, pause and stop, track info of a station on the running stand-in, refresh through its
 * PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioBatch4PagesTest {
    private static final String STATIONS = "http://127.0.0.1:" + StationServer.PORT + "/";
    private static StationServer server;

    private Application app;
    private AudioService audio;

    @BeforeClass
    public static void startStations() throws Exception {
        try {
            server = StationServer.start(StationServer.PORT);
        } catch (java.net.BindException alreadyRunning) {
            // The README's stand-in is up already: the pages use that one.
        }
    }

    @AfterClass
    public static void stopStations() {
        if (server != null) {
            server.stop();
        }
    }

    /** The host's part: hands each started intent to its service and delivers what follows. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        ShadowApplication host = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                IntentService manager = Robolectric.buildIntentService(
                        (Class<IntentService>) Class.forName(name), intent).create().get();
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } else if (AudioService.class.getName().equals(name)) {
                audio.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private AudioItem row(Activity activity, int position) {
        return (AudioItem) ((PlaylistAdapter) list(activity).getAdapter()).getItem(position);
    }

    private String nowPlaying(Activity activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void radio163466() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio163466");
    }

    @Test
    public void radio164217() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio164217");
    }

    @Test
    public void radio164218() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio164218");
    }

    @Test
    public void radio165444() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio165444");
    }

    @Test
    public void radio167301() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio167301");
    }

    @Test
    public void radio191907() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio191907");
    }

    @Test
    public void radio194477() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio194477");
    }

    @Test
    public void radio194483() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio194483");
    }

    @Test
    public void radio194485() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio194485");
    }

    @Test
    public void radio194487() throws Exception {
        listsPlaysShowsTrackInfoAndRefreshes("Radio194487");
    }

    @SuppressWarnings("unchecked")
    private void listsPlaysShowsTrackInfoAndRefreshes(String page) throws Exception {
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        for (String stream : new String[]{"jazz/", "news/", "rock/"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS + stream),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        String className = "com.mivorio.dev130378.app151528." + page;
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).contains(className));
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(className)).setup().get();
        runServices();

        assertEquals(app.getString(app.getResources().getIdentifier(page + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Jazz Lounge", row(activity, 0).title);

        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(nowPlaying(activity), nowPlaying(activity).contains("Jazz Lounge"));
        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("", nowPlaying(activity));

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(station, station.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(title, title.startsWith("Jazz Lounge" + System.lineSeparator())
                && title.length() > ("Jazz Lounge" + System.lineSeparator()).length());
        dialog.dismiss();

        AudioItem before = row(activity, 2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices();
        AudioItem after = row(activity, 2);
        assertNotSame(before, after);
        assertTrue(after.url, after.url.startsWith(STATIONS + "rock"));
    }
}
