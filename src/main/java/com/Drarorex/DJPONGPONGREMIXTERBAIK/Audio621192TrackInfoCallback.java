/*
 * Fills Audio621192's track info fields from a finished tag lookup for the item it was built with,
 * then opens info dialog 2.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621192TrackInfoCallback implements TrackInfoCallback {
    final Audio621192 activity;
    final AudioItem item;

    Audio621192TrackInfoCallback(Audio621192 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // The title always comes from the item, not from the lookup.
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set blank.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared here, whatever info returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is set before refreshTrackInfoFields and prepareTrackInfoDialog read them,
        // and showingTrackInfo is raised before dialog 2 opens.
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
