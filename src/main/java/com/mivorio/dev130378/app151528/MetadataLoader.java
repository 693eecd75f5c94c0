/*
 * Reads tag metadata from an asset file descriptor on an AsyncTask worker thread and delivers a
 * MediaMetadata to a MetadataListener on the main thread. AsyncTask's own cancel(boolean)
 * satisfies CancelableTask. Once cancelled, onCancelled() drops the listener and onPostExecute()
 * skips delivery. Exceptions caught while reading produce MediaMetadata.empty() instead of an
 * error.
 */
package com.mivorio.dev130378.app151528;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements
CancelableTask {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor[] sources) {
        return readMetadata(sources);
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (isCancelled())
            return;

        if (listener != null)
            listener.onMetadataLoaded(metadata);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    /**
     * Call to read metadata from the specified audio source. Return the metadata object.
     * If something goes wrong, it returns an empty object.
     */
    private static MediaMetadata readMetadata(final AssetFileDescriptor ... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and a null one goes straight to the empty result. The
        // descriptor's start offset and length limit reading to that asset's region of the file.
        if (sources[0] != null) {
            try {
                AssetFileDescriptor src = sources[0];
                retriever.setDataSource(src.getFileDescriptor(), src.getStartOffset(), src.getLength());

                return new MediaMetadata.Builder()
                        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                // release() runs on every path, including after the successful return, so the
                // retriever is freed whether or not reading failed.
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return MediaMetadata.empty();
    }
}
