/*
 * Runnable that removes the track-info progress dialog on the owning activity and shows a long
 * toast saying track info could not be obtained.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio449892 owner;
    
    TrackInfoErrorRunnable(Audio449892 activity) {
        this.owner = activity;
    }
    
    public final void run()  {
        owner.removeDialog(Audio449892.GET_TRACK_INFO_PROGRESS_DIALOG);
        // The progress dialog is removed first in every case.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
