/*
 * When run, builds the owner's track-info display from the AudioItem alone: the title and
 * description come from the item, and every other track-info field is set empty before dialog 2 is
 * shown.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449894_TrackInfoFallback implements Runnable
{
   final Audio449894 outer;

   Audio449894_TrackInfoFallback(Audio449894 outer, AudioItem audioItem)
   {
      this.outer = outer;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);

      outer.clearTrackInfo();
      // Unlike the callback, this calls prepareTrackInfoDialog before the fields are filled in.
      outer.prepareTrackInfoDialog();

      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      outer.refreshTrackInfoViews();

      outer.showingTrackInfo = true;

      outer.showDialog(2);
   }

   final AudioItem item;
}
