package com.bravenix.degung.terbaik.terlengkap;

/**
 * Fallback that shows only the item's title and description and clears every other field.
 */
final class Audio449891$18 implements Runnable {
	final Audio449891 owner;
	final AudioItem item;

	Audio449891$18(final Audio449891 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio449891.access$5300(owner);
		Audio449891.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio449891.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
