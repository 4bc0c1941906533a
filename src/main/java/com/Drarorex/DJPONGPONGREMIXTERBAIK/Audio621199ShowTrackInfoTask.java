/*
 * Runnable that clears the Audio621199 activity's track-info state and reopens its track-info
 * dialog for one AudioItem, filling in only that item's title and description.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199ShowTrackInfoTask implements Runnable
{
    Audio621199ShowTrackInfoTask(Audio621199 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // The old dialog is removed and the fields are cleared first, so nothing from a previous
        // track survives into the dialog shown at the end.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        // With no track info, only the item's title and description are shown, and the other fields are
        // blanked.
        activity.trackInfoTitle = Audio621199ShowTrackInfoTask.this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = Audio621199ShowTrackInfoTask.this.item.description;
        // Runs after all six fields are assigned, so the views show the final values before the
        // dialog is opened.
        activity.refreshTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio621199 activity;
    final AudioItem item;

}
