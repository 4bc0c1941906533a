/*
 * Runnable that fills an Audio621193's track-info fields from an AudioItem's title and
 * description, blanks the artist, album, year and shoutcast fields, removes dialog 3 and shows
 * dialog 2.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621193ShowTrackInfoTask implements Runnable
{
    final Audio621193 audio;
	final AudioItem item;
	
	Audio621193ShowTrackInfoTask(Audio621193 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set; Audio621193TrackInfoCallback
        // prepares it after refreshing them.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
