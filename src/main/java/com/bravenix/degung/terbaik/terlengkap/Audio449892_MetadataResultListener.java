/*
 * Links a metadata fetch for one item back to the Audio449892 screen: results go to showTrackInfo
 * with the item, and some errors set lastBadUrl.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449892_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio449892 owner;
    
    Audio449892_MetadataResultListener(Audio449892 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(StreamMetadata metadata) {
        // The item set in the constructor tells the screen which entry the metadata is for.
        owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadUrl. All other codes are ignored.
        if((code == -3) || (code == -1)) {
            owner.lastBadUrl = url;
        }
    }
}
