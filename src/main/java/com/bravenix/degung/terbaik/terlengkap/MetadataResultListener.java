package com.bravenix.degung.terbaik.terlengkap;

class MetadataResultListener implements MetadataFetchTask.ResultListener {

    final Audio449893 audio;
    final AudioItem item;

    MetadataResultListener(Audio449893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL on the activity, and other codes are
        // dropped silently.
        if (errorCode == -3
        || errorCode == -1) {
            audio.lastBadUrl = url;
        }
    }
}
