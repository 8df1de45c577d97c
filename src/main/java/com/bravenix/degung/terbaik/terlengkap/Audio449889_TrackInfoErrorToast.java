/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class Audio449889_TrackInfoErrorToast implements Runnable {
    final Audio449889 activity;

    Audio449889_TrackInfoErrorToast(Audio449889 activity) {
	this.activity = activity;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
