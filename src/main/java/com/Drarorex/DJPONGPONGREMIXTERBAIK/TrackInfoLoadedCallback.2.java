package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class TrackInfoLoadedCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, as in ShowTrackInfoRunnable.
        outer.removeDialog(3);
        Audio621200.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path; the title and description come from
        // the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio621200.access$5100(outer);
        outer.trackInfoShowing = true;
        Audio621200.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio621200 outer;

    TrackInfoLoadedCallback(Audio621200 audio621200, AudioItem audioItem)
    {
        outer = audio621200;
        item = audioItem;
    }
}
