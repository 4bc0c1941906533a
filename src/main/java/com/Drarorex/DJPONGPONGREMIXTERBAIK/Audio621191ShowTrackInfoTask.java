package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621191ShowTrackInfoTask implements Runnable {

    final Audio621191 outer;
    final AudioItem item;

    Audio621191ShowTrackInfoTask( Audio621191 activity, AudioItem audioItem ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike Audio621191TrackInfoCallback, this calls prepareTrackInfoDialog right after the reset, before the fields
        // are filled. Only the title and description come from the item.
        outer.removeDialog( 3 );
        outer.clearTrackInfo( );
        outer.prepareTrackInfoDialog( );
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }
}
