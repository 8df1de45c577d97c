/*
 * Fills the owner's track-info fields from the AudioItem and from the TrackInfo given to this
 * callback, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449894_TrackInfoCallback implements InfoCallback
{
   final Audio449894 outer;

   Audio449894_TrackInfoCallback(Audio449894 outer, AudioItem audioItem)
   {
      this.outer = outer;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      outer.removeDialog(3);

      outer.clearTrackInfo();

      outer.trackInfoTitle = item.title;

      // A null TrackInfo leaves artist, album and year empty; the title and description always
      // come from the item.
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      outer.refreshTrackInfoViews();

      outer.showingTrackInfo = true;

      outer.prepareTrackInfoDialog();

      outer.showDialog(2);
   }

   final AudioItem item;
}
