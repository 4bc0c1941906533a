/*
 * Forwards track callbacks for one AudioItem to the outer object, pairing Shoutcast info with the
 * stored item and keeping some HTML results in lastHtml.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621195MetadataListener implements HtmlMetadataTask.TrackListener {
    Audio621195MetadataListener( Audio621195 outer, AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void onShoutcastInfo( ShoutcastInfo info ) {
   		outer.showTrackInfo( item, info );
   	}
   	
    @Override
    final public void onHtmlResult( String html, int responseCode ) {
        // Keep the page only for response codes -3 and -1.
        if ( responseCode == -3 || responseCode == -1 ) outer.lastHtml = html;
   	}
   	
    /**
     * Set once in the constructor; each callback uses this pair.
     */
    final Audio621195 outer;
    final AudioItem item;
}
