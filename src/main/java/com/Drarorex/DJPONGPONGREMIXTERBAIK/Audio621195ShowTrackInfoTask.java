/*
 * Runnable that fills the outer object's track-info fields from one AudioItem alone, then shows
 * dialog 2.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621195ShowTrackInfoTask implements Runnable {
    Audio621195ShowTrackInfoTask( Audio621195 outer, AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void run() {
        outer.removeDialog( 3 );
    	outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are blanked to empty strings, since only the
		// item's title and description are used here.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 ); // Show the track information dialog
	}
	
    final Audio621195 outer;
    final AudioItem item;
}
