package com.mivorio.dev130378.app151528;

/**
 * Interfaces used with CacheItems, etc
 */
public interface CacheListeners {
    /**
     * An interface for a client that wants to be notified of progress on a cache item.
     */
    public interface Listener {
        /**
         * Receives the url of the cache item and its current state.
         */
        void onCacheItem(String url, CacheItem.CacheState state);
    }
}
