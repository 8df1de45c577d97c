package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio449892 owner;
    
    TrackInfoErrorRunnable(Audio449892 activity) {
        this.owner = activity;
    }
    
    public final void run()  {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first in every case.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
