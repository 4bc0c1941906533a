/*
 * Passes Shoutcast metadata for one audio item on to the activity's track display, and keeps the
 * HTML of responses with code -3 or -1 in lastBadHtml.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621194MetadataListener implements HtmlMetadataTask.TrackListener {
	final Audio621194 activity;
	final AudioItem item;

	Audio621194MetadataListener(Audio621194 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onHtmlResult(String html, int response) {		
		if ((response == -3) || (response == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
