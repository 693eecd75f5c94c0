/*
 * Checks how the radio page's track info dialog fills in, against a local station server started
 * once for the whole class. The status-line test feeds text straight to StreamMetadata.parse. The
 * page tests bind a real AudioService, open the page, set the pending track and show dialog 3.
 * They then poll until the page's background lookup is done before reading the dialog's views.
 */
package com.mivorio.dev130378.app151528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Station URLs on the loopback address at the server's fixed port.
     */
    private static final String STATIONS = "http://127.0.0.1:" + StationServer.PORT + "/";
    private static StationServer server;

    @BeforeClass
    public static void startStations() throws Exception {
        server = StationServer.start(StationServer.PORT);
    }

    @AfterClass
    public static void stopStations() {
        server.stop();
    }

    @Test
    public void statusLineParsing() {
        // Seven comma-separated fields: listener counts, status and bitrate in order, then a
        // title. Further commas in the title are kept, and &amp; becomes &.
        StreamMetadata metadata = StreamMetadata.parse("<html><body>3,0,7,20,2,64,Tom &amp; Ann - Hello, World</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(20, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Tom & Ann - Hello, World", metadata.getSongTitle());
        // A body without the numeric fields, or with fields that are not numbers, yields null.
        assertNull(StreamMetadata.parse("<html><body>Not Found</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    private static Radio107141 openPage() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers this instance's binder so the page's bind request connects to it in the test.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        return Robolectric.buildActivity(Radio107141.class).setup().get();
    }

    /**
     * Asks the page for a track's info, as its Track info item does, and waits for the dialog.
     */
    private static Dialog trackInfo(Radio107141 page, AudioItem track) throws Exception {
        page.pendingTrack = track;
        page.showDialog(3);
        // Up to 200 polls of 50 ms, about ten seconds, while the lookup task is still set. Each
        // poll idles the main looper so the task's results can post.
        for (int i = 0; i < 200 && page.trackInfoTask != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle for anything posted as the task ended.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static TextView view(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String url = STATIONS + "song.mp3";
        // The retriever shadow answers only for this exact URL. No album is set, which is why the
        // album line is expected to be hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(openPage(), new AudioItem(url, "Song file", "A remote file", PlayerType.FILE));
        // The dialog title comes from the item's name, not from the tag's title "Song".
        assertEquals("Song file", view(dialog, R.id.title_text).getText().toString());
        assertEquals("Band", view(dialog, R.id.artist_text).getText().toString());
        assertEquals("1999", view(dialog, R.id.year_text).getText().toString());
        assertEquals(View.GONE, view(dialog, R.id.album_text).getVisibility());
        assertEquals("A remote file", view(dialog, R.id.description_text).getText().toString());
    }

    @Test
    public void stationFailureShowsTheTitleAndOnlyALastingOneIsRemembered() throws Exception {
        Radio107141 page = openPage();
        // A station on port 1 of the loopback address: the lookup fails, the title still shows,
        // the listener line hides and nothing is remembered.
        Dialog dialog = trackInfo(page, new AudioItem("http://127.0.0.1:1/", "Down FM", "", PlayerType.STREAM));
        assertEquals("Down FM", view(dialog, R.id.title_text).getText().toString());
        assertEquals(View.GONE, view(dialog, R.id.shoutcast_text).getVisibility());
        assertNull(page.lastBadHtml);

        // A fresh page: Robolectric prepares a managed dialog only when it first creates it.
        page = openPage();
        String url = STATIONS + "nosuch/";
        dialog = trackInfo(page, new AudioItem(url, "Gone FM", "", PlayerType.STREAM));
        assertEquals("Gone FM", view(dialog, R.id.title_text).getText().toString());
        // This failure, unlike the one above, is recorded by its URL.
        assertEquals(url, page.lastBadHtml);
    }

    @Test
    public void noTrackToLookUpTellsSo() throws Exception {
        Radio107141 page = openPage();
        // No pending track is set, so showing the dialog ends in a toast instead.
        page.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
