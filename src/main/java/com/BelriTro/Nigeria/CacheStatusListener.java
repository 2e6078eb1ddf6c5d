package com.BelriTro.Nigeria;

/**
 * Told of every status change of an item in an audio cache map.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
