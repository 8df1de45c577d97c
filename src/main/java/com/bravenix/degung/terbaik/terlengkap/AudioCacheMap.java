package com.bravenix.degung.terbaik.terlengkap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a CacheItem per download key, the least recently used first. Past its
 * capacity the eldest record is dropped and its downloaded file deleted. The screens and the
 * workers use a map from other threads, so every method that touches the records is synchronized.
 */
public class AudioCacheMap
{
    interface DeleteCallback
    {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final int FILE_FORMAT = 1;

    /**
     * Told of every change of a record.
     */
    volatile StatusListener statusListener;

    /**
     * Told when the map itself deletes a record's file.
     */
    volatile DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= capacity)
                {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item)
    {
        File file = new File(item.filePath);
        if (item.locked && file.exists())
        {
            boolean deleted = file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null)
            {
                callback.onDelete(key, item.filePath, deleted);
            }
        }
    }

    /**
     * @return the absolute directory of the downloaded files
     */
    String getDirectory()
    {
        return new File(NetworkUtils.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * @return the absolute path a download of the key is stored at
     */
    String getTempPath(String key)
    {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized boolean isDownloaded(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isFileCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.locked;
    }

    /**
     * @return a copy of the key's record, or an empty one
     */
    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    synchronized String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    synchronized String getFileName(String key)
    {
        return new File(getItem(key).filePath).getName();
    }

    synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        CacheItem item = getItem(key);
        item.state = state;
        store(key, item);
    }

    synchronized void setStatusWithProgress(String key, int progress, CacheItem.CacheState state)
    {
        CacheItem item = getItem(key);
        item.progress = progress;
        item.state = state;
        store(key, item);
    }

    synchronized void setProgress(String key, int progress)
    {
        CacheItem item = getItem(key);
        item.progress = progress;
        store(key, item);
    }

    synchronized void setLocked(String key, boolean locked)
    {
        CacheItem item = getItem(key);
        item.locked = locked;
        store(key, item);
    }

    synchronized void setFilePath(String key, String path)
    {
        CacheItem item = getItem(key);
        item.filePath = path;
        store(key, item);
    }

    /**
     * Puts the record in place of the key's, or as a new one, and tells the listener if that
     * changed anything. Null or empty keys are ignored.
     */
    private void store(String key, CacheItem item)
    {
        if (key == null || key.length() == 0)
        {
            return;
        }
        CacheItem old = items.get(key);
        if (old != null && old.state == item.state && old.locked == item.locked &&
                old.progress == item.progress && old.filePath.equals(item.filePath))
        {
            return;
        }
        items.put(key, item);
        StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, item.state);
        }
    }

    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Copies in the other map's records; they win over this map's, unless only this one is locked.
     */
    void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.locked || entry.getValue().locked)
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the records, the eldest first; the stream is flushed, not closed.
     */
    synchronized void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_FORMAT);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.locked);
            data.writeUTF(item.filePath);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote into a new map. A download that was running is queued again.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_FORMAT)
        {
            throw new IOException("Unknown audio cache file format");
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++)
        {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            if (item.state == CacheItem.CacheState.DOWNLOADING)
            {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.locked = data.readBoolean();
            item.filePath = data.readUTF();
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
