/*
 * Runnable for a failed track-info lookup: removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio449888 owner;

    TrackInfoErrorTask(Audio449888 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
