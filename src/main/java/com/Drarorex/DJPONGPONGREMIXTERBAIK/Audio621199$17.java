package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199$17 implements TrackInfoCallback
{
    Audio621199$17(Audio621199 audio621199, AudioItem audioItem)
    {
        this.outer = audio621199;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio621199.access$5300(outer);
        outer.infoTitle = Audio621199$17.this.item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The title and URL always come from the item, even when trackinfo is present.
        outer.infoExtra = "";
        outer.infoUrl = Audio621199$17.this.item.url;
        Audio621199.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio621199.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio621199 outer;
    final AudioItem item;

}
