/*
 * Routes one item's metadata fetch outcome to the Audio449894 screen: a result is shown through
 * showTrackInfo, and an error may store its URL in lastBadUrl.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449894_MetadataResultListener implements MetadataFetchTask.ResultListener
{
   final Audio449894 outer;

   Audio449894_MetadataResultListener(Audio449894 outer, AudioItem audioItem)
   {
      this.outer = outer;
      item = audioItem;
   }

   @Override
   public final void onResult(StreamMetadata metadata)
   {
      outer.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String url, int errorCode)
   {
      // Only codes -3 and -1 keep the URL; other errors discard it.
      if ((errorCode == -3) || (errorCode == -1))
      {
         outer.lastBadUrl = url;
      }
   }

   /**
    * Declared after the methods but assigned in the constructor, and never changed afterwards.
    */
   final AudioItem item;
}
