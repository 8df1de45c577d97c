/*
 * Opens dialog 2 for one Audio449891 item without waiting for a lookup result, following the
 * callback's null path except that the dialog is prepared before the fields are filled.
 */
package com.bravenix.degung.terbaik.terlengkap;

/**
 * Fallback that shows only the item's title and description and clears every other field.
 */
final class Audio449891_TrackInfoFallback implements Runnable {
	final Audio449891 owner;
	final AudioItem item;

	Audio449891_TrackInfoFallback(final Audio449891 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Pushes the values just set to the views.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
