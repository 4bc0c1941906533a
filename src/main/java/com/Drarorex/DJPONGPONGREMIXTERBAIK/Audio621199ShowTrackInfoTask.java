package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199ShowTrackInfoTask implements Runnable
{
    Audio621199ShowTrackInfoTask(Audio621199 audio621199, AudioItem audioItem)
    {
        this.outer = audio621199;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        // With no track info, only the item's title and description are shown, and the other fields are
        // blanked.
        outer.trackInfoTitle = Audio621199ShowTrackInfoTask.this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = Audio621199ShowTrackInfoTask.this.item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        // All fields are set before dialog 2 is shown.
        outer.showDialog(2);
    }

    final Audio621199 outer;
    final AudioItem item;

}
