package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the current one: KEY gets the
 * file PATH, locked and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, else in the
 * file's own records, and the file is saved. Then it broadcasts SAVED or ERROR with the request's
 * extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.PATH"));
            map.setLocked(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast." + result);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
