/*
 * Shows dialog 2 for one Audio449887 item without a lookup result, filling only the item's title
 * and description and emptying the other fields.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449887_TrackInfoFallback implements Runnable {
    final Audio449887 owner;

    final AudioItem item;

    Audio449887_TrackInfoFallback(Audio449887 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the callback runs it
        // after them.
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
