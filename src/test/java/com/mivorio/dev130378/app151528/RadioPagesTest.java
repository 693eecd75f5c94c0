/*
 * Parameterized test that runs one page check on every listed radio page. From each number it
 * derives, by reflection, the activity class, its manager class (the class name plus
 * "_PlaylistManager") and its title resource (the simple name plus "_activity_title"). Before each
 * run it builds a real AudioService, makes binds to it return that instance's binder, and
 * registers media info for the three station streams. Robolectric only records started services,
 * so after each click runServices drains that queue: manager intents go to onHandleIntent,
 * AudioService intents go to onStartCommand, and the main looper is idled after each one.
 * Radio107141Test reuses these helpers through an instance of this class.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each radio page as the launcher opens it: its title and stations, play, pause and stop, a
 * station's track info from the running stand-in, the repeat and shuffle indicators, and refresh
 * through its own PlaylistManager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioPagesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<String> pages() {
        // Each number becomes a class named Radio plus that number; Class.forName fails the run
        // for a number that has no such class.
        return Arrays.asList("4950", "4952", "4953", "5572", "5578", "13320", "13321", "13322", "13328", "13329",
                "20440", "30102", "54649", "67975", "71106", "71107", "71108", "73536", "76559", "76607",
                "84298", "88045", "89956", "89957", "107141", "112556", "113817", "114874", "117429", "117431",
                "125053", "135148", "136562", "136563", "136564", "136565", "149863", "163466", "164217", "164218",
                "165444", "167301", "191907", "194477", "194483", "194485", "194486", "194487", "194488", "194646",
                "194647", "194648", "194649", "207343", "234268", "234270", "241602", "241603", "243282", "243283",
                "243284");
    }

    private final String page;

    public RadioPagesTest(String page) {
        // A fully qualified name, used as it is for the activity and with a suffix for its
        // manager.
        this.page = "com.mivorio.dev130378.app151528.Radio" + page;
    }

    private static final String STATIONS = "http://127.0.0.1:" + StationServer.PORT + "/";
    private static StationServer server;
    private Application app;
    /**
     * Package-visible so that Radio107141Test can read the playback state and the playlist.
     */
    AudioService audio;

    @BeforeClass
    public static void startStations() throws Exception {
        try {
            // The server is static and shared by all parameter runs. It stays null when the bind
            // fails, which stopStations checks before stopping it.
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

    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        // A bind to AudioService returns this instance's binder, so the page drives the same
        // service whose state the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        for (String stream : new String[]{"jazz/", "news/", "rock/"}) {
            // Registers each stream with the shadow MediaPlayer so it can prepare the data source:
            // a 600000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS + stream),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /** The host's part: each started intent goes to its service, as Android would hand it on. */
    void runServices(Class<? extends IntentService> manager) throws Exception {
        ShadowApplication host = shadowOf(app);
        // Idling first lets posted work run and start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
            // Intents for any other component are taken off the queue and dropped.
            if (manager.getName().equals(intent.getComponent().getClassName())) {
                // Builds a new service instance for each intent. getDeclaredMethod finds
                // onHandleIntent only if the manager class itself declares it, and setAccessible
                // allows the call to the protected method.
                IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            // Handling one intent may post work that starts further services, which this same loop
            // then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RecyclerView list(Activity page) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // A fixed 1080x1920 measure and layout make the RecyclerView bind its view holders;
        // without it, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String nowPlaying(Activity page) {
        // Searches the whole decor view, so the track title is found wherever the page places it.
        return text(page.getWindow().getDecorView(), R.id.track_title);
    }

    void click(Activity page, int id, Class<? extends IntentService> manager) throws Exception {
        page.findViewById(id).performClick();
        runServices(manager);
    }

    /** Opens the track info of a station from its context menu and waits for dialog 2 to show it. */
    private static View trackInfo(Activity page, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        String station = ((AudioItem) ((PlaylistAdapter) list(page).getAdapter()).getItem(index)).title;
        // Polls up to 100 times, 50 ms apart, idling the main looper each time, until the latest
        // dialog shows a title that starts with the station's name. The info arrives
        // asynchronously, so a single idle is not enough. After the last try it returns whatever
        // dialog is latest, and the assertions then fail.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).startsWith(station)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void checkPage(Class<? extends Activity> pageClass, Class<? extends IntentService> manager,
            int titleRes) throws Exception {
        // The page must also be listed in the launcher's class array.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .contains(pageClass.getName()));
        Activity page = Robolectric.buildActivity(pageClass).setup().get();
        runServices(manager);
        assertEquals(app.getString(titleRes), page.getTitle().toString());
        // Every page is expected to list three stations, with Jazz Lounge first.
        assertEquals(3, list(page).getAdapter().getItemCount());
        assertEquals("Jazz Lounge", text(list(page).findViewHolderForAdapterPosition(0).itemView, R.id.title));

        list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices(manager);
        // Playback swaps the visible button: pause shows while playing, and play shows after
        // pausing.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertTrue(nowPlaying(page), nowPlaying(page).contains("Jazz Lounge"));
        click(page, R.id.pause, manager);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        click(page, R.id.stop, manager);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        // After stop, the now-playing title is cleared to empty.
        assertEquals("", nowPlaying(page));

        // Repeat cycles through one track, all tracks and off; shuffle turns on and off again.
        for (int toast : new int[]{R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            click(page, R.id.indicator_repeat, manager);
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        for (int toast : new int[]{R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            click(page, R.id.indicator_shuffle, manager);
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        }

        // For a reachable station the status text reads online, and a title longer than the
        // station name shows that track info was appended.
        View dialog = trackInfo(page, 0);
        assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
        String title = text(dialog, R.id.title_text);
        assertTrue(title, title.startsWith("Jazz Lounge") && title.length() > "Jazz Lounge".length());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android does at each show.
        page.removeDialog(2);

        // A station that is down: its track info is the station alone, without a crash.
        ((AudioItem) ((PlaylistAdapter) list(page).getAdapter()).getItem(1)).url = "http://127.0.0.1:1/";
        // The adapter item now points at port 1 on localhost, so the info falls back to the
        // station name with an empty status.
        dialog = trackInfo(page, 1);
        assertEquals("City News Radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        // The item is kept before the refresh, so assertNotSame can show that the refresh replaced
        // the adapter's items with new objects.
        Object before = ((PlaylistAdapter) list(page).getAdapter()).getItem(2);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices(manager);
        Object after = ((PlaylistAdapter) list(page).getAdapter()).getItem(2);
        assertNotSame(before, after);
        // After the refresh, the third station's URL begins with the rock path on the local
        // server.
        assertTrue(((AudioItem) after).url.startsWith(STATIONS + "rock"));
    }

    @Test
    public void listsPlaysShowsTrackInfoAndRefreshes() throws Exception {
        // The simple name comes from the text after the last dot. getIdentifier returns 0 when no
        // such string exists, and getString then throws.
        checkPage(Class.forName(page).asSubclass(Activity.class),
                Class.forName(page + "_PlaylistManager").asSubclass(IntentService.class),
                app.getResources().getIdentifier(page.substring(page.lastIndexOf('.') + 1) + "_activity_title",
                        "string", app.getPackageName()));
    }
}
