package com.mivorio.dev130378.app151528;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opens a connection, checks its content type and copies its body
 * to a file while reporting progress.
 */
public final class HttpDownloader {
    /**
     * Told the total size, asked how many bytes lie between two progress reports, and given the
     * bytes read so far; onProgress returns true to cancel the download.
     */
    public interface DownloadListener2 {
        boolean onProgress(long progress);

        int getProgressInterval();

        void onTotalBytes(long length);
    }

    private HttpDownloader() {
    }

    /**
     * Connects with the given Accept and User-Agent headers (either may be null) and timeouts in
     * milliseconds. An HTTP error status ends in an IOException that names it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * True when the response's media type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to the file. The listener hears the size first, then the bytes read every
     * getProgressInterval bytes and once at the end. A cancelled or failed download leaves no
     * file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener2 listener) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (listener != null) {
                listener.onTotalBytes(Math.max(connection.getContentLength(), 0));
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long read = 0;
            long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                if (read >= nextReport) {
                    if (listener.onProgress(read)) {
                        return;
                    }
                    nextReport = read + listener.getProgressInterval();
                }
            }
            if (listener != null && listener.onProgress(read)) {
                return;
            }
            complete = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
