/*
 * Fills the owner's track info fields for one item from a TrackInfo result, then shows dialog 2
 * after removing dialog 3. Title and description always come from the item, artist, album and year
 * come from info when it is present, and the Shoutcast field is always cleared.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449890_TrackInfoCallback implements InfoCallback {
    final Audio449890 owner;
    final AudioItem item;

    Audio449890_TrackInfoCallback(Audio449890 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // With a null info, artist, album and year become empty strings, so no values remain
        // from an earlier item.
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
        // All fields are set before refreshTrackInfoViews, so the views show this item's values
        // when dialog 2 opens.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
