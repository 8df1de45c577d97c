/*
 * Always answers that podcasts use the streaming player; the context is ignored.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.content.Context;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
