package com.renvolor.djharusnyaaku;

/**
 * Told of every status change of a cache item.
 */
public interface CacheListener {
    void onStatusChanged(String path, CacheItem.Status status);
}
