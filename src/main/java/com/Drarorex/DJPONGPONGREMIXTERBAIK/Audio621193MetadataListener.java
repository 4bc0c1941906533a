/*
 * Receives the metadata lookup results for one Audio621193 item: Shoutcast info goes with that
 * item to showTrackInfo, and the HTML of certain failed results is kept in lastBadHtml.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621193MetadataListener implements HtmlMetadataTask.TrackListener
{
    final Audio621193 audio;
	final AudioItem item;
	
	Audio621193MetadataListener(Audio621193 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onHtmlResult(String html, int error)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other failures are
        // ignored.
        if(error == -3)
        {
		    audio.lastBadHtml = html;
        } else
        if(error == -1)
		{
            audio.lastBadHtml = html;
		}
    }
}
