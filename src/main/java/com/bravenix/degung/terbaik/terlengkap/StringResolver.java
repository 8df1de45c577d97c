package com.bravenix.degung.terbaik.terlengkap;

import android.content.Context;

/**
 * The application name that the share text falls back to.
 */
final class StringResolver
{
    private StringResolver()
    {
    }

    /**
     * @return the string resource id of the application name
     */
    static int getDefault(Context context)
    {
        return R.string.app_name;
    }

    static String resolve(Context context, int id)
    {
        return context.getString(id);
    }
}
