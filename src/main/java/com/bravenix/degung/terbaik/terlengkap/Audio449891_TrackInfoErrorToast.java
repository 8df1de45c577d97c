/*
 * Closes the owner's dialog with id 3, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class Audio449891_TrackInfoErrorToast implements Runnable {
	final Audio449891 owner;

	Audio449891_TrackInfoErrorToast(final Audio449891 owner_) {
		owner = owner_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
