/*
 * Relays metadata task callbacks for one AudioItem to an Audio621200: Shoutcast info is passed to
 * its showTrackInfo, and failing sources are recorded on it.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class MetadataTrackListener implements HtmlMetadataTask.TrackListener {

    final AudioItem item;
    final Audio621200 outer;

    MetadataTrackListener(Audio621200 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onHtmlResult(String source, int errorCode)
    {
        // Only parse and network errors set lastFailedSource; any other error code leaves the
        // previous value unchanged.
        if(errorCode == HtmlMetadataTask.ERROR_PARSE || errorCode == HtmlMetadataTask.ERROR_NETWORK)
        {
            outer.lastFailedSource = source;
        }
    }
}
