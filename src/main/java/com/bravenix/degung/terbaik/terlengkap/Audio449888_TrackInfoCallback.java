/*
 * Copies a track's read tags and its item's title and description into the owner's track-info
 * fields, then shows the info dialog.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449888_TrackInfoCallback implements InfoCallback {
    final Audio449888 owner;
    final AudioItem item;

    Audio449888_TrackInfoCallback(Audio449888 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // All fields are set before the dialog is shown, so it opens with this track's data.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
