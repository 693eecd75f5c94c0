package com.mivorio.dev130378.app151528;

/**
 * One entry of the audio download cache, keyed by the track's URL in AudioCacheMap: its state,
 * whether its file is kept in the cache, the name of that file in the cache directory and the
 * saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file belongs to the cache.
     */
    public boolean cached;
    /**
     * Name of the local file inside the cache directory; empty before a download is queued.
     */
    public String fileName = "";
    public int progress;

    /**
     * A fresh item with no state, as returned for URLs that have no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
