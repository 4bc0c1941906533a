/*
 * TrackInfoCallback that shows an AudioItem in an Audio621193's track-info dialog, with the title
 * and description from the item and the artist, album and year from the received TrackInfo.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621193TrackInfoCallback
    implements TrackInfoCallback
{
	final Audio621193 audio;
	final AudioItem item;
	
	Audio621193TrackInfoCallback(Audio621193 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
