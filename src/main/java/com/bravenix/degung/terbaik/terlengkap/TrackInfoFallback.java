/*
 * Runnable that shows the track-info dialog for an item when no track details are available. It
 * fills in only the item's title and description, blanks artist, album, year and the Shoutcast
 * field, and refreshes the views before showing dialog 2.
 */
package com.bravenix.degung.terbaik.terlengkap;

class TrackInfoFallback implements Runnable {

    final Audio449893 audio;
    final AudioItem item;

    TrackInfoFallback(Audio449893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // show the item's own title and description without further track info
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the views show these values rather than the ones
        // left by clearTrackInfo.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
