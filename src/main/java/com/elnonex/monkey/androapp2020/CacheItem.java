package com.elnonex.monkey.androapp2020;

/**
 * One entry of an AudioCacheMap: whether the item's file is downloaded (cached), the file's name
 * in the cache directory, the item's state and an int value kept for it (setValue).
 */
public class CacheItem {
    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String fileName = "";
    public ItemState state = ItemState.NONE;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.value = value;
        return item;
    }
}
