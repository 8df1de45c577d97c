/*
 * Runnable that removes dialog 3 from the given Audio449893, then shows a long toast saying track
 * info could not be obtained.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

class TrackInfoErrorToast implements Runnable {

    final Audio449893 audio;

    TrackInfoErrorToast(Audio449893 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
