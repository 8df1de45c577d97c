package com.bravenix.degung.terbaik.terlengkap;

final class Audio449890_TrackInfoCallback implements InfoCallback {
    final Audio449890 this$0;
    final AudioItem val$item;

    Audio449890_TrackInfoCallback(Audio449890 took, AudioItem audioitem) {
        this$0 = took;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With a null trackinfo, artist, album and year become empty strings, so no values remain
        // from an earlier item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // The refresh comes after the fields are set, so the dialog shows this item's values.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
