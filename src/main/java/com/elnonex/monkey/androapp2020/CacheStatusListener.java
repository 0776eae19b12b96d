package com.elnonex.monkey.androapp2020;

/**
 * Marks a holder of audio caches; StatusCallback is told of each change to a cache's items.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.ItemState state);
    }
}
