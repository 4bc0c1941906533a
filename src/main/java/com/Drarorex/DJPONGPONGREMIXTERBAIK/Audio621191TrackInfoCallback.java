package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621191TrackInfoCallback implements TrackInfoCallback {

    final Audio621191 outer;
    final AudioItem item;

    Audio621191TrackInfoCallback( Audio621191 activity, AudioItem audioItem ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. A null trackInfo leaves artist, album and year
        // blank. All fields are set before refreshTrackInfoFields and prepareTrackInfoDialog read
        // them.
        outer.removeDialog( 3 );
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if ( trackInfo != null ) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog( 2 );
    }
}
