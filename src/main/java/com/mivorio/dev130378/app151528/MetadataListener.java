package com.mivorio.dev130378.app151528;

/**
 * Told on the UI thread when a file's tags have been read; MediaMetadata.empty() when they could
 * not be.
 */
public interface MetadataListener {
    void onMetadataLoaded(MediaMetadata metadata);
}
