/*
 * Robolectric tests of the audio cache service against a local HTTP server. The system does not
 * run the services that the cache starts: run() takes them off the shadow application's queue,
 * calls onHandleIntent directly and then idles the main looper so posted work and local broadcasts
 * arrive. A recorder keeps every cache broadcast in order, and the tests read the last one. Each
 * test selects its own cache file name first, since selecting is what queues a loader and what
 * names the file a download is recorded in.
 */
package com.mivorio.dev130378.app151528;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled in setUp with each index cast to a byte, so the values run 0 to 127, then -128
     * upward, and repeat; a cut or shifted copy fails assertArrayEquals.
     */
    private static final byte[] BODY = new byte[5000];
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path ending in .html gets a small text/html page and any other path gets BODY as
            // audio/mpeg, which lets one test feed the downloader the wrong content type.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes("UTF-8") : BODY;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTask background work runs inline on the test thread, while what a task posts back
        // still waits for the main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = startCacheService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DELETED", "ERROR", "DOWNLOADED", "LOADED"}) {
            filter.addAction("com.mivorio.dev130378.app151528.AudioCache.broadcast." + action);
        }
        // LocalBroadcastManager matches categories as IntentFilter does: every category an intent
        // carries must be in the filter, so without DEFAULT here broadcasts that carry it would
        // not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
    }

    /**
     * The LocalBroadcastManager outlives a test, so each test's services are destroyed to take
     * their receivers off it.
     */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(service).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    private AudioCacheService startCacheService() {
        // The service is only created, never started, and its controller is kept so that tearDown
        // destroys it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Runs the next started service of the given class as the system would, skipping the others.
     */
    private void run(Class<? extends IntentService> serviceClass) {
        Intent intent;
        // Pops started services until one of the wanted class turns up, dropping the others; an
        // empty queue fails the test with the class name.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no " + serviceClass.getSimpleName() + " started", intent);
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        // onHandleIntent is called directly on the test thread, and any class not matched before
        // is cast to AudioCacheUpdater.
        IntentService started = Robolectric.buildService(serviceClass, intent).create().get();
        if (started instanceof FileDownloader) {
            ((FileDownloader) started).onHandleIntent(intent);
        } else if (started instanceof AudioCacheLoader) {
            ((AudioCacheLoader) started).onHandleIntent(intent);
        } else if (started instanceof AudioCacheSaver) {
            ((AudioCacheSaver) started).onHandleIntent(intent);
        } else {
            ((AudioCacheUpdater) started).onHandleIntent(intent);
        }
        // Delivers what the service posted to the main thread, such as local broadcasts, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAction() {
        // The greedy match runs to the last dot, so an action ending in broadcast.DOWNLOADED gives
        // DOWNLOADED.
        return broadcasts.get(broadcasts.size() - 1).getAction().replaceFirst(".*\\.", "");
    }

    @Test
    public void downloadedTrackIsCachedSavedAndLoadedAgain() throws Exception {
        String url = base + "/music/track.mp3";
        service.selectCache("download_cache.dat");
        // selectCache has queued an AudioCacheLoader, which is run here before the download
        // starts.
        run(AudioCacheLoader.class);
        assertTrue(service.startDownload(url, false, false, null));
        // The item stays QUEUED until the queued FileDownloader is run by hand.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);

        run(FileDownloader.class);
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals("DOWNLOADED", lastAction());
        // The cached file must hold all 5000 bytes of BODY in order.
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        // The page looks the file up by the item's file name.
        assertEquals(service.getCachePath(url), service.getCachePath(item.fileName));

        // The last finished download saves the cache file; a new service loads it again.
        run(AudioCacheSaver.class);
        // With null registered under the name, the restarted service holds no entry until its
        // loader reads the file the saver wrote, as the two isCached checks show.
        AudioCacheService.registerCacheMap("download_cache.dat", null);
        AudioCacheService restarted = startCacheService();
        restarted.selectCache("download_cache.dat");
        assertFalse(restarted.isCached(url));
        run(AudioCacheLoader.class);
        assertTrue(restarted.isCached(url));
        assertEquals("LOADED", lastAction());
    }

    @Test
    public void htmlInsteadOfAudioIsAnErrorAndLeavesNoFile() {
        // The .html path makes the server answer with text/html instead of audio.
        String url = base + "/track.html";
        service.selectCache("html_cache.dat");
        service.startDownload(url, false, false, null);

        run(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertEquals("ERROR", lastAction());
        // For an ERROR broadcast the message travels in the FILE extra.
        assertEquals("Unacceptable content-type.", broadcasts.get(broadcasts.size() - 1)
                .getStringExtra("com.mivorio.dev130378.app151528.extra.FILE"));
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part.mp3");
        HttpURLConnection connection = HttpDownloader.openConnection(base + "/part.mp3", "audio/*", null, 5000, 5000);
        HttpDownloader.downloadToFile(connection, file, new HttpDownloader.DownloadListener2() {
            @Override
            public boolean onProgress(long progress) {
                // The test expects that answering true at each progress step, with a 1024-byte
                // interval over a 5000-byte body, leaves no part file behind.
                return true;
            }

            @Override
            public int getProgressInterval() {
                return 1024;
            }

            @Override
            public void onTotalBytes(long length) {
            }
        });
        assertFalse(file.exists());
    }

    @Test
    public void deletingACachedTrackRemovesItsFile() throws Exception {
        String url = base + "/delete.mp3";
        service.selectCache("delete_cache.dat");
        // The entry is made cached by hand, with no download: a path from createPath, an empty
        // file there, the path recorded and the flag set.
        String path = service.cacheMap.createPath(url);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        service.cacheMap.setPath(url, path);
        service.setItemFlag(url, true);

        assertTrue(service.deleteCache(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting keeps the item and returns it to READY rather than dropping it.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertEquals("DELETED", lastAction());
    }

    @Test
    public void downloadOfACachedTrackStartsNoneAndLeavesTheForeground() throws Exception {
        String url = base + "/cached.mp3";
        service.selectCache("cached_cache.dat");
        String path = service.cacheMap.createPath(url);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        service.cacheMap.setPath(url, path);
        service.setItemFlag(url, true);

        // For a track that is already cached, startDownload still answers true but starts no
        // download and stops the foreground state.
        assertTrue(service.startDownload(url, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isDownloading(url));
    }

    @Test
    public void pageCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String url = base + "/merged.mp3";
        // A separate map with the track cached is written to Page_cache.dat in the service's files
        // directory.
        AudioCacheMap pageMap = new AudioCacheMap(null);
        pageMap.setPath(url, pageMap.createPath(url));
        pageMap.setFlag(url, true);
        File pageFile = service.getFileStreamPath("Page_cache.dat");
        pageMap.writeTo(pageFile);

        service.selectCache("shared_cache.dat");
        run(AudioCacheLoader.class);
        // loadAndMerge queues a second loader; once it has run, the entry is in the shared map and
        // Page_cache.dat is deleted.
        service.loadAndMerge("Page_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(url));
        assertFalse(pageFile.exists());
        // A merged file is not loaded again.
        service.loadAndMerge("Page_cache.dat");
        // A null next service means the second loadAndMerge queued nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = base + "/other.mp3";
        service.selectCache("first_cache.dat");
        service.startDownload(url, false, false, null);
        // The cache is switched while the download is still queued.
        service.selectCache("second_cache.dat");

        run(FileDownloader.class);
        // The finished download is not entered in the map that is now selected; an
        // AudioCacheUpdater writes it into first_cache.dat, which is read straight from disk
        // below.
        assertFalse(service.hasCacheEntry(url));
        run(AudioCacheUpdater.class);
        assertTrue(AudioCacheMap.readFrom(service.getFileStreamPath("first_cache.dat")).isCached(url));
        assertEquals("DOWNLOADED", lastAction());
    }
}
