/*
 * Runnable that removes dialog 3 from its Audio449887 owner and shows a long toast saying track
 * info was unavailable.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class Audio449887_TrackInfoErrorToast implements Runnable {
    final Audio449887 owner;

    Audio449887_TrackInfoErrorToast(Audio449887 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
