/*
 * Receives a TrackInfo result for one AudioItem and shows it in dialog 2 on whichever of
 * Audio621198 or Audio621200 the constructor was given, removing dialog 3 first. The item supplies
 * title and description; artist, album and year come from the TrackInfo, and the shoutcast field
 * is emptied in both branches. Fields are set and refreshTrackInfoFields runs before
 * prepareTrackInfoDialog and showDialog.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Class used to respond to track info being available.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Audio621198 owner;
    final AudioItem item;
    final Audio621200 outer;
    
    TrackInfoLoadedCallback(Audio621198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
        this.outer = null;
    }

    TrackInfoLoadedCallback(Audio621200 activity, AudioItem audioItem) {
        owner = null;
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // outer takes priority; the owner constructor leaves it null, so that path falls through
        // to owner.
        if (outer != null) {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            // A null result still shows the dialog, with only title and description filled and the
            // other three fields empty.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoFields();
            outer.trackInfoShowing = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
            return;
        }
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
        owner.refreshTrackInfoFields();
        // This type's flag is showingTrackInfo, while the outer branch sets trackInfoShowing.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
    
}
