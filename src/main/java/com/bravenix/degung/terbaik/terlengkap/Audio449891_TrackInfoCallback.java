/*
 * Takes the TrackInfo result for one item of the Audio449891 screen, writes title, artist, album,
 * year, shoutcast and description into its fields, refreshes the views and opens dialog 2.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449891_TrackInfoCallback implements InfoCallback {
	final Audio449891 owner;
	final AudioItem item;

	Audio449891_TrackInfoCallback(final Audio449891 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result empties artist, album and year, so nothing carries over from an earlier
		// item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
		owner.showDialog(2);
	}
}
