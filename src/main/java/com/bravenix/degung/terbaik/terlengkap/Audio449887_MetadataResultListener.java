/*
 * Forwards one item's stream metadata to the Audio449887 screen's showTrackInfo and, on selected
 * error codes, stores the failing URL in the screen's lastBadUrl.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449887_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio449887 owner;

    final AudioItem item;

    Audio449887_MetadataResultListener(Audio449887 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // Pairs the result with the item bound at construction.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // The URL is kept only for statuses -3 and -1. Other errors change nothing.
        if (status == -3 || status == -1) {
            owner.lastBadUrl = url;
        }
    }
}
