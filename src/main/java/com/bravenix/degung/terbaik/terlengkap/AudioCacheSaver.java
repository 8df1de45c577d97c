package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file; then broadcasts
 * SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                save(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast." + result);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of the cache workers while they run in the foreground.
     */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /**
     * Replaces the app's file of that name with the map's records, whole or not at all.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try
        {
            map.writeTo(out);
            file.finishWrite(out);
        }
        catch (IOException e)
        {
            file.failWrite(out);
            throw e;
        }
    }
}
