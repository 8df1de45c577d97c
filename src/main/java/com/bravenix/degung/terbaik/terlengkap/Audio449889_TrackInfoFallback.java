/*
 * Shows track info built only from the item: title and description come from the item and the
 * other fields are left empty. Unlike the callback, it calls prepareTrackInfoDialog before setting
 * the fields, then shows dialog 2.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449889_TrackInfoFallback implements Runnable {
    final Audio449889 activity;
    final AudioItem item;

    Audio449889_TrackInfoFallback(Audio449889 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	activity.clearTrackInfo();
	activity.prepareTrackInfoDialog();
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.refreshTrackInfoViews();
	activity.showingTrackInfo = true;
	activity.showDialog(2);
    }
}
