package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199TrackInfoCallback implements TrackInfoCallback
{
    Audio621199TrackInfoCallback(Audio621199 audio621199, AudioItem audioItem)
    {
        this.outer = audio621199;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = Audio621199TrackInfoCallback.this.item.title;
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
        // The title and description always come from the item, even when trackinfo is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = Audio621199TrackInfoCallback.this.item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio621199 outer;
    final AudioItem item;

}
