package com.bravenix.degung.terbaik.terlengkap;

/**
 * This listener is bound to a single item, and its result fills the track info for that item.
 */
final class Audio449890_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio449890 this$0;
    final AudioItem val$item;

    Audio449890_MetadataResultListener(Audio449890 took, AudioItem audioitem) {
        this$0 = took;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int l) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (l == -3 || l == -1) {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        this$0.showTrackInfoDialog(val$item, streammetadata);
    }
}
