package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it loads and shows no ads.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    static void refresh()
    {
    }
}
