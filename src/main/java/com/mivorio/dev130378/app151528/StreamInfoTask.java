package com.mivorio.dev130378.app151528;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast 7.html status page off the UI thread. The page sits beside the
 * stream: "7.html" resolved against the stream URL, so http://host:8000/ and http://host:8000/;stream
 * both give http://host:8000/7.html. A failure is told to the listener first with the stream URL
 * and an error code, then the listener gets StreamMetadata.empty(); a cancelled task tells nothing.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements CancelableTask {
    /** The status page answered with an HTTP error, or the URL cannot hold one. */
    public static final int ERROR_NOT_FOUND = -1;
    /** The server could not be reached or the read failed. */
    public static final int ERROR_IO = -2;
    /** The page was read but is not a 7.html status line. */
    public static final int ERROR_INVALID = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    public interface ResultListener {
        void onResult(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private ResultListener listener;
    private String url;
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            URI base = URI.create(url);
            if ("".equals(base.getRawPath())) {
                base = base.resolve("/");
            }
            html = download(base.resolve("7.html").toURL());
        } catch (IllegalArgumentException e) {
            error = ERROR_NOT_FOUND;
            return null;
        } catch (IOException e) {
            if (error == 0) {
                error = ERROR_IO;
            }
            return null;
        }
        StreamMetadata metadata = StreamMetadata.parse(html);
        if (metadata == null) {
            error = ERROR_INVALID;
        }
        return metadata;
    }

    private String download(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Shoutcast answers browsers with 7.html, but some servers send players the stream instead.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_FOUND;
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The page is one short line; a longer answer is no status page.
            while ((n = in.read(buffer)) != -1 && out.size() < 8192) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (metadata == null) {
            listener.onError(url, error);
            metadata = StreamMetadata.empty();
        }
        listener.onResult(metadata);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
