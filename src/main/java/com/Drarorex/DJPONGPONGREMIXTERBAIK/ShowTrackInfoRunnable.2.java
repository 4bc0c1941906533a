package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in TrackInfoLoadedCallback.
        outer.removeDialog(3);
        Audio621200.access$5300(outer);
        // Unlike TrackInfoLoadedCallback, this call comes before the fields are filled.
        Audio621200.access$5500(outer);
        outer.trackInfoTitle = item.title;
        // Every tag field is blanked; only the title and description come from the item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio621200.access$5100(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio621200 outer;

    ShowTrackInfoRunnable(Audio621200 audio621200, AudioItem audioItem)
    {
        outer = audio621200;
        item = audioItem;
    }
}
