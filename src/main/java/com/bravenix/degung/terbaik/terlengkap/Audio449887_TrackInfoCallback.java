/*
 * Takes the TrackInfo lookup result for one item of the Audio449887 screen, copies it into the
 * screen's track-info fields, then swaps dialog 3 for dialog 2.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449887_TrackInfoCallback implements InfoCallback {
    final Audio449887 owner;

    final AudioItem item;

    Audio449887_TrackInfoCallback(Audio449887 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The title comes from the item, not the lookup, so it is set even when info is null.
        owner.trackInfoTitle = item.title;
        // A null info empties the artist, album and year fields rather than leaving the previous
        // track's values.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Shown last, after showingTrackInfo is set and every field holds this item's values.
        owner.showDialog(2);
    }
}
