package com.bravenix.degung.terbaik.terlengkap;

/**
 * Told by an AudioCacheMap whenever one of its records changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
