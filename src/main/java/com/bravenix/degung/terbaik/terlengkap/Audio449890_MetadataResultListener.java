/*
 * Relays the outcome of a metadata fetch for one item to the owning Audio449890: a result opens
 * the track info dialog for that item, and some error codes record the failed URL in lastBadUrl.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449890_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio449890 owner;
    final AudioItem item;

    Audio449890_MetadataResultListener(Audio449890 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadUrl. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }
}
