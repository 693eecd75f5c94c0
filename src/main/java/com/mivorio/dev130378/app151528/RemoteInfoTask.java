/*
 * Opens the first URL with a MediaMetadataRetriever on the background thread and reads title,
 * artist (falling back to album artist), album, year, duration and genre into a MediaMetadata. The
 * retriever is released whether or not the read succeeded. The result reaches the listener only
 * through onPostExecute on the UI thread, and cancelling clears the listener so no callback
 * follows.
 */
package com.mivorio.dev130378.app151528;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file off the UI thread and hands them to the listener on the UI
 * thread unless the task was cancelled. A file that cannot be read gives MediaMetadata.empty().
 */
public final class RemoteInfoTask extends AsyncTask<String, Void, MediaMetadata> implements CancelableTask {
    private MetadataListener listener;

    public RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map picks the overload meant for remote
            // addresses with request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MediaMetadata.Builder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure from the retriever, such as an unreachable or unsupported
            // source, becomes the empty metadata instead of reaching the listener as an error.
            return MediaMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (isCancelled()) {
            return;
        }
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener here means a cancelled task neither calls back nor keeps its
        // listener reachable.
        listener = null;
    }
}
