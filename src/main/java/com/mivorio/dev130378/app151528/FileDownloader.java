/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread and
 * reports each stage as a local broadcast. onHandleIntent reads the request extras, downloadFile
 * resolves the target file, holds a Wi-Fi lock and streams the response through HttpDownloader,
 * and ProgressReporter turns its progress callbacks into PROGRESS broadcasts. Cancel intents are
 * handled in onStartCommand on the main thread, which sets the volatile cancelled flags that the
 * worker reads. Each broadcast copies the request intent's extras, so receivers can match it to
 * their request.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, and every broadcast goes through it, so the messages stay inside this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread by
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * The URL and timestamp of the download in progress, against which onStartCommand matches each
     * cancel request.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced at the start of each download, so a cancel or onDestroy can set the cancelled flag
     * of the transfer that is running.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app151528.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app151528.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev130378.app151528.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app151528.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app151528.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app151528.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev130378.app151528.extra.OVERWRITE";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app151528.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app151528.extra.PROGRESS_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev130378.app151528.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev130378.app151528.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev130378.app151528.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev130378.app151528.FileDownloader.broadcast.CANCELLED";

    /**
     * Returns the written file, or the existing file when overwrite is false, or null when
     * arguments are missing or an I/O error occurred; in the last case ERROR has already been
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent requestIntent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // When toPath names a directory, a file name is guessed from the URL and the file is
        // placed inside that directory.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned at once, with no Wi-Fi lock, no
        // DOWNLOADING broadcast and no network access.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Keep Wifi on while downloading
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toUri = toFile.getAbsolutePath();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                // Request extras go in first, so the FROM_URI and TO_PATH values put below
                // override any keys of the same name.
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toUri);
            broadcastManager.sendBroadcast(intent);

            try {
                // The reporter gets a copy of the request intent and is stored in the field before
                // the connection opens, so a cancel that arrives during the transfer can reach it.
                progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                final ProgressReporter reporter = progressReporter;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // 30 * 1000 and 60 * 1000 are 30 and 60 seconds, given in milliseconds.
                HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null
                            && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so the catch below reports this
                        // rejection like any other I/O error.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.downloadToFile(connection, toFile, reporter);
                }
            } catch (IOException e) {
                // The exception message becomes the ERROR extra, and the null return keeps
                // onHandleIntent from sending DOWNLOADED.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
            return toFile;
        } finally {
            // Runs on every exit, including exceptions that leave this method uncaught.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastError(final String url, final String errorMessage, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // As with the other broadcasts, request extras are copied before FROM_URI and
            // ERROR_MESSAGE, so these two win on a key clash.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String url, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are set before super.onDestroy, so a transfer still running on the worker
        // thread sees the cancel and its reporter stops sending PROGRESS.
        this.cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every cancel intent is dropped here, because onStartCommand has already acted on it when
        // it arrived.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the stale-cancel check in
        // onStartCommand; a missing OVERWRITE flag below defaults to true.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel seen after downloadFile returns takes precedence, so CANCELLED is sent instead
        // of DOWNLOADED even when a file was written.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // null means an error was already broadcast, so nothing more is sent.
        if (file != null) {
            final String url = fromUri;
            final String uri = file.getAbsolutePath();
            final Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_DOWNLOADED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intent1.putExtras(intent.getExtras());
            }
            intent1.putExtra(EXTRA_FROM_URI, url);
            intent1.putExtra(EXTRA_TO_PATH, uri);
            broadcastManager.sendBroadcast(intent1);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel older than the current download is ignored
                final boolean current = !(cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp);
                // A cancel without a URL stops whatever is running; otherwise the URL must be
                // non-empty, equal the current fromUri and be current, since && binds tighter than
                // ||.
                if (url == null || url.length() > 0 && url.equals(fromUri) && current) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks for one download into PROGRESS broadcasts; onTotalBytes fills
     * totalBytes, which feeds both the broadcasts and the interval.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadListener2 {

        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String url, Intent requestIntent) {
            this.fromUri = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(final long progress) {
            // Once cancelled, no more PROGRESS broadcasts are sent; the flag itself is returned in
            // either case.
            if (!cancelled) {
                final FileDownloader fileDownloader = FileDownloader.this;
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent requestIntent = this.requestIntent;
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                fileDownloader.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // The larger of 5% of totalBytes and 2,097,152 (1024 * 2048): a total of 100,000,000
            // gives 5,000,000, while a total still at 0 gives 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 1024 * 2048);
        }

        @Override
        public final void onTotalBytes(long length) {
            this.totalBytes = length;
        }
    }
}
