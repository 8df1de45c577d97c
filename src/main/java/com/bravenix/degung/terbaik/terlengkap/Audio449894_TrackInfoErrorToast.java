/*
 * When run, removes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.widget.Toast;

final class Audio449894_TrackInfoErrorToast implements Runnable
{
   final Audio449894 outer;

   Audio449894_TrackInfoErrorToast(Audio449894 owner)
   {
      outer = owner;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
