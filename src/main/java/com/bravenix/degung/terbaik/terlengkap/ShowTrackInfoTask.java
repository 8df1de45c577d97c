/*
 * Runnable that refills the owner's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class ShowTrackInfoTask implements Runnable {
    final Audio449888 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio449888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order in
        // TrackInfoCallback.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
