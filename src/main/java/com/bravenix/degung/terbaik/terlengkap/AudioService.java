package com.bravenix.degung.terbaik.terlengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays a playlist.
 */
public class AudioService extends Service
{
    public static enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
