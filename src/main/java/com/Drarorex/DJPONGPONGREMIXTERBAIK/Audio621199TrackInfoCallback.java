/*
 * Fills Audio621199's track info fields for the captured item once the tag lookup returns, then
 * shows dialog 2 with the Shoutcast field blank.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199TrackInfoCallback implements TrackInfoCallback
{
    Audio621199TrackInfoCallback(Audio621199 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        // Called before any field is assigned, so whatever it resets cannot overwrite the values
        // set below.
        activity.clearTrackInfo();
        activity.trackInfoTitle = Audio621199TrackInfoCallback.this.item.title;
        // A null trackinfo still opens the dialog, with artist, album and year blank.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The title and description always come from the item, even when trackinfo is present.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = Audio621199TrackInfoCallback.this.item.description;
        activity.refreshTrackInfoFields();
        activity.showingTrackInfo = true;
        // Runs after refreshTrackInfoFields and after showingTrackInfo is set, so it sees the
        // filled fields.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio621199 activity;
    final AudioItem item;

}
