package com.bravenix.degung.terbaik.terlengkap;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: a screen keeps its running lookup as a BackgroundTask, so that
 * it can cancel it whichever kind it is.
 */
abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R>
{
}
