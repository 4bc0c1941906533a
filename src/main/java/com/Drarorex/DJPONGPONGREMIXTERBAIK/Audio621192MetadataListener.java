/*
 * Passes track lookup callbacks for one AudioItem to an Audio621192 activity: Shoutcast info is
 * shown for that item, and the HTML from a result of -3 or -1 is kept in lastBadHtml.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621192MetadataListener implements HtmlMetadataTask.TrackListener {
  final Audio621192 activity;
  final AudioItem item;

  Audio621192MetadataListener(Audio621192 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onHtmlResult(String html, int result) {
    if ((result == -3) || (result == -1))
      this.activity.lastBadHtml = html;
  }
}
