/*
 * InfoCallback that fills the activity's track-info fields from the lookup result plus the item's
 * own title and description, then replaces dialog 3 with dialog 2.
 */
package com.bravenix.degung.terbaik.terlengkap;

class TrackInfoCallback implements InfoCallback {

    final Audio449893 audio;
    final AudioItem item;

    TrackInfoCallback(Audio449893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            // no track info found
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
