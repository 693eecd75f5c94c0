/*
 * Runs the ringtone service under Robolectric against a local HTTP server that serves a fixed
 * five-byte tone. Each test builds an intent and calls the service's onHandleIntent directly on
 * the test thread. It then idles the main looper so that toasts and local broadcasts posted there
 * are delivered. A local receiver records each success or error action in order. The tests check
 * the system sound setting, the media store row it points to, and the latest toast.
 */
package com.mivorio.dev130378.app151528;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The bytes served for the tone path; the saved file must hold exactly these five.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5};
    private Application app;
    private HttpServer server;
    private SetRingtoneService service;
    /**
     * Actions of received broadcasts in arrival order; tests index into it, so the first broadcast
     * sits at 0.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes Robolectric report external storage as mounted while the service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which getAddress reads back later; backlog 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // Status 200 with a content length equal to the array, five bytes, so the body is sent
            // in full.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
        // The service is only created, never started: set() hands it intents itself.
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // The work runs synchronously, but local broadcasts are delivered through the main looper.
        // Without the idle that follows, results would stay empty.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        set(new AudioItem(url, "Chime", null, PlayerType.FILE), 2);

        // The notification sound setting holds a content URI; querying it finds the media row
        // behind it.
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals("Notifications/", row.getString(1));
            // The DATA column gives the stored file's path; its bytes must match what the server
            // sent.
            assertArrayEquals(TONE, Files.readAllBytes(new File(row.getString(2)).toPath()));
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0));
        assertEquals(app.getString(R.string.sound_set, "Chime", app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesLiveStreamsAndRingtonesWithoutAPhone() {
        set(new AudioItem("http://127.0.0.1/live", "Live", null, PlayerType.STREAM), 1);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // With the phone type set to none, a file ringtone is refused too, with its own message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        set(new AudioItem("http://127.0.0.1/tone.mp3", "Tone", null, PlayerType.FILE), 1);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // The two refusals leave two broadcasts; the second is checked to be an error.
        assertEquals(2, results.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(1));
    }
}
