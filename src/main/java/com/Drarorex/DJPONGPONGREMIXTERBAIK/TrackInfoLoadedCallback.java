package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Class used to respond to track info being available.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Audio621198 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio621198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // clearTrackInfo runs before the fields are filled so it cannot wipe them. With null
        // trackInfo, artist, album and year become empty, but the dialog still shows.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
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
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.dismissTrackProgress();
        owner.showDialog(2);
    }
    
}
