package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class Audio449890_TrackInfoErrorToast implements Runnable {
    final Audio449890 this$0;

    Audio449890_TrackInfoErrorToast(Audio449890 took) {
        this$0 = took;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here as on the success paths, so it does not stay open when no info
        // arrives.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
