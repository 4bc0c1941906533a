package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Listener for metadata updates of the associated track.
 */
final class ShoutcastTrackListener implements HtmlMetadataTask.TrackListener {

    final Audio621198 owner;
    final AudioItem item;

    ShoutcastTrackListener(Audio621198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onHtmlResult(String url, int callbackStatus) {
        // Only callback statuses -3 and -1 keep the URL on the owner. Other errors are ignored.
        if (callbackStatus == HtmlMetadataTask.ERROR_PARSE || callbackStatus == HtmlMetadataTask.ERROR_NETWORK) {
            owner.lastBadHtml = url;
        }
    }
}
