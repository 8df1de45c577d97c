/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, with empty strings
 * when info is null. It takes the title and description from the item, refreshes the views, and
 * shows dialog 2 after removing dialog 3.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449889_TrackInfoCallback implements InfoCallback {
    final Audio449889 activity;
    final AudioItem item;

    Audio449889_TrackInfoCallback(Audio449889 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
	activity.removeDialog(3);
	activity.clearTrackInfo();
	activity.trackInfoTitle = item.title;
	if (info != null) {
	    activity.trackInfoArtist = info.artist;
	    activity.trackInfoAlbum = info.album;
	    activity.trackInfoYear = info.year;
	} else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.refreshTrackInfoViews();
	activity.showingTrackInfo = true;
	activity.prepareTrackInfoDialog();
	// The fields are set and the views refreshed before the dialog is shown, so the dialog
	// displays the new values.
	activity.showDialog(2);
    }
}
