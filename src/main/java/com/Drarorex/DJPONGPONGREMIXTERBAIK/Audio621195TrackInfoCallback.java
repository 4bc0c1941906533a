/*
 * Shows looked-up TrackInfo for one AudioItem in the outer object's track-info dialog, after
 * removing dialog 3.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621195TrackInfoCallback implements TrackInfoCallback {
    Audio621195TrackInfoCallback( Audio621195 outer, AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void onTrackInfo( TrackInfo info ) {
   		outer.removeDialog( 3 );
   		outer.clearTrackInfo();
   		outer.trackInfoTitle = item.title;
   		// A null info still shows the dialog, with artist, album and year blank; title and
   		// description always come from the item.
   		if ( info != null ) {
   			outer.trackInfoArtist = info.artist;
   			outer.trackInfoAlbum = info.album;
   			outer.trackInfoYear = info.year;
   		} else {
   			outer.trackInfoArtist = "";
   			outer.trackInfoAlbum = "";
   			outer.trackInfoYear = "";
   		}
   		outer.trackInfoShoutcast = "";
   		outer.trackInfoDescription = item.description;
   		outer.refreshTrackInfoFields();
   		outer.showingTrackInfo = true;
   		// Called after the fields are filled, just before showDialog(2).
   		outer.prepareTrackInfoDialog();
   		outer.showDialog( 2 ); // Show the track information dialog
   	}
   	
    final Audio621195 outer;
    final AudioItem item;
}
