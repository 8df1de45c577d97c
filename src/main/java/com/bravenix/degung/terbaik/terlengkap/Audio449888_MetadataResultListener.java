/*
 * Relays a metadata fetch's outcome to the owner: a result is shown with the item it was fetched
 * for, and an error may record its URL.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449888_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio449888 owner;
    /**
     * Held from construction so the result pairs with the track it was fetched for.
     */
    final AudioItem item;

    Audio449888_MetadataResultListener(Audio449888 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only codes -3 and -1 keep the URL in lastBadUrl; other errors are dropped.
        if ((resultCode == -3) || (resultCode == -1)) {
            this.owner.lastBadUrl = url;
        }
    }
}
