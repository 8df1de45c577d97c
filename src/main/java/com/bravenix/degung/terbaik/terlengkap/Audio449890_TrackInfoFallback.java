package com.bravenix.degung.terbaik.terlengkap;

final class Audio449890_TrackInfoFallback implements Runnable {
    final Audio449890 owner;
    final AudioItem item;

    Audio449890_TrackInfoFallback(Audio449890 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the refresh happens right after clearing, before the title and description are set.
        // refreshTrackInfoViews below pushes the new values to the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
