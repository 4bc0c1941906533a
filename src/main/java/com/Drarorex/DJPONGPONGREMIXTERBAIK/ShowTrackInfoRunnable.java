/*
 * Fills the track info fields of an Audio621198 or an Audio621200 from an AudioItem alone, then
 * removes dialog 3 and shows dialog 2. Each constructor sets only one of owner or outer, leaving
 * the other null, and run takes the outer branch whenever it is non-null. Title and description
 * come from the item, while artist, album, year and shoutcast text become empty strings.
 * prepareTrackInfoDialog runs before these fields are set and refreshTrackInfoFields after them.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class ShowTrackInfoRunnable implements Runnable {
    
    final Audio621198 owner;
    final AudioItem item;
    final Audio621200 outer;
    
    ShowTrackInfoRunnable(Audio621198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
        this.outer = null;
    }

    ShowTrackInfoRunnable(Audio621200 activity, AudioItem audioItem) {
        owner = null;
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        // The two branches differ only in the flag set: trackInfoShowing on one type,
        // showingTrackInfo on the other.
        if (outer != null) {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoFields();
            outer.trackInfoShowing = true;
            outer.showDialog(2);
            return;
        }
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
