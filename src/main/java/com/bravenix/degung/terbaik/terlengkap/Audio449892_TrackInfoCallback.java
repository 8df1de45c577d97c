/*
 * Fills the activity's track-info fields once track info arrives and shows the track-info dialog.
 * It takes the title and description from the audio item and the artist, album and year from the
 * info, blanking those three when info is null.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449892_TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio449892 owner;
    
    Audio449892_TrackInfoCallback(Audio449892 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(Audio449892.GET_TRACK_INFO_PROGRESS_DIALOG);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist ="";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        
        // The flag is set and the dialog prepared before showDialog, so the dialog shows the
        // fields filled in above.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        
        
        
        owner.showDialog(Audio449892.TRACK_INFO_DIALOG);
    }
}
