/*
 * Passes metadata results for one AudioItem to the Audio621199 activity: an HTML result may record
 * its URL on the activity, and SHOUTCAST info is shown together with that item.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199MetadataListener implements HtmlMetadataTask.TrackListener
{
    Audio621199MetadataListener(Audio621199 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onHtmlResult(String url, int code)
    {
        // Only codes -3 and -1 record url as the last info URL; all others are ignored.
        switch(code) {
            case -3: {
                activity.lastInfoUrl = url;
                break;
            }
            case -1: {
                activity.lastInfoUrl = url;
                break;
            }
            default:
                break;
        }

    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        // Uses the item captured at construction, so the info is shown for the item this lookup
        // was made for.
        activity.showTrackInfo(Audio621199MetadataListener.this.item, info);
    }

    final Audio621199 activity;
    final AudioItem item;

}
