/*
 * Relays metadata results for one audio item to its activity: Shoutcast info goes to showTrackInfo
 * with that item, and HTML is kept only for certain response codes.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621191MetadataListener implements HtmlMetadataTask.TrackListener {

    final Audio621191 outer;
    final AudioItem item;

    Audio621191MetadataListener( Audio621191 activity, AudioItem audioItem ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo( ShoutcastInfo shoutcastInfo ) {
        outer.showTrackInfo( item, shoutcastInfo );
    }

    @Override
    public final void onHtmlResult( String html, int responseCode ) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the earlier
        // value unchanged.
        if ( responseCode == -3 || responseCode == -1 ) {
            outer.lastBadHtml = html;
        }
    }
}
