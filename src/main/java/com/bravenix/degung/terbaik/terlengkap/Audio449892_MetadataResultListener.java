package com.bravenix.degung.terbaik.terlengkap;

final class Audio449892_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio449892 owner;
    
    Audio449892_MetadataResultListener(Audio449892 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(StreamMetadata useThis) {
        owner.showTrackInfo(item, useThis);
    }
    
    @Override
    public final void onError(String useThis, int code) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. All other codes are ignored.
        if((code == -3) || (code == -1)) {
            owner.lastBadHtml = useThis;
        }
    }
}
