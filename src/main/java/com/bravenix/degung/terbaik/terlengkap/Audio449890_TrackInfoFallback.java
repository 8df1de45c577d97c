package com.bravenix.degung.terbaik.terlengkap;

final class Audio449890_TrackInfoFallback implements Runnable {
    final Audio449890 this$0;
    final AudioItem val$item;

    Audio449890_TrackInfoFallback(Audio449890 took, AudioItem audioitem) {
        this$0 = took;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Here the refresh happens right after clearing, before the title and description are set.
        // refreshTrackInfoViews below pushes the new values to the views.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
