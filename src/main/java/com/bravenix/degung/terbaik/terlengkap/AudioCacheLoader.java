package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name; then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.registerCache(filename, load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast." + result);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @throws FileNotFoundException if the app has no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
        try
        {
            return AudioCacheMap.readFrom(in);
        }
        finally
        {
            in.close();
        }
    }
}
