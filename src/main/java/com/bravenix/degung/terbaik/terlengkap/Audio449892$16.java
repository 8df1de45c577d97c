package com.bravenix.degung.terbaik.terlengkap;

final class Audio449892$16 implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio449892 owner;
    
    Audio449892$16(Audio449892 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataReady(StreamMetadata useThis) {
        Audio449892.access$3300(owner, item, useThis);
    }
    
    @Override
    public final void onFetchStatus(String useThis, int code) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. All other codes are ignored.
        if((code == -3) || (code == -1)) {
            owner.lastBadHtml = useThis;
        }
    }
}
