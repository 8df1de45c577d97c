/*
 * Handles a failed track info request by removing dialog 3 and showing a long toast saying the
 * track info could not be fetched, with the owner passed to Toast as the Context.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class Audio449890_TrackInfoErrorToast implements Runnable {
    final Audio449890 owner;

    Audio449890_TrackInfoErrorToast(Audio449890 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
