package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199$18 implements Runnable
{
    Audio621199$18(Audio621199 audio621199, AudioItem audioItem)
    {
        this.outer = audio621199;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio621199.access$5300(outer);
        Audio621199.access$5500(outer);
        // With no track info, only the item's title and URL are shown, and the other fields are
        // blanked.
        outer.infoTitle = Audio621199$18.this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoExtra = "";
        outer.infoUrl = Audio621199$18.this.item.url;
        Audio621199.access$5100(outer);
        outer.showingTrackInfo = true;
        // All fields are set before dialog 2 is shown.
        outer.showDialog(2);
    }

    final Audio621199 outer;
    final AudioItem item;

}
