package com.bravenix.degung.terbaik.terlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network checks for the cache. They take no Context: init keeps the application's.
 */
final class NetworkUtils
{
    private static volatile Context appContext;

    private NetworkUtils()
    {
    }

    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * @return the application context given to init, or null before it
     */
    static Context getContext()
    {
        return appContext;
    }

    /**
     * @return true if a cached file may be trusted to be readable
     */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if queued downloads may start now
     */
    static boolean isDownloadAllowed()
    {
        return isOnline();
    }

    /**
     * @return true if the active network is connected, or if no context is known yet, so that a
     * request fails where it can be seen
     */
    static boolean isOnline()
    {
        Context context = appContext;
        if (context == null)
        {
            return true;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
