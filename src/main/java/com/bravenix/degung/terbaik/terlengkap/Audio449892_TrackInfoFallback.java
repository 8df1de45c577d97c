package com.bravenix.degung.terbaik.terlengkap;

final class Audio449892_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio449892 owner;
    
    Audio449892_TrackInfoFallback(Audio449892 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    /**
     * Has the same effect as Audio449892_TrackInfoCallback receiving no info. Only the title and description
     * come from the item, and every other field is cleared.
     */
    public final void run()
    {
        owner.removeDialog(Audio449892.GET_TRACK_INFO_PROGRESS_DIALOG);
        owner.clearTrackInfo();
        
        owner.prepareTrackInfoDialog();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.refreshTrackInfoViews();
        
        owner.showingTrackInfo = true;
        owner.showDialog(Audio449892.TRACK_INFO_DIALOG);
        
    }
}
