package com.bravenix.degung.terbaik.terlengkap;

/**
 * One record of the audio cache, kept by AudioCacheMap under the track's download key.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * True once the downloaded file is confirmed on storage.
     */
    public boolean locked;

    /**
     * Absolute path of the stored file, or "".
     */
    public String filePath = "";

    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.locked = locked;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
