package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621199MetadataListener implements HtmlMetadataTask.TrackListener
{
    Audio621199MetadataListener(Audio621199 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onHtmlResult(String s, int i)
    {
        // Only statuses -3 and -1 record s as the last info URL; all others are ignored.
        switch(i) {
            case -3: {
                activity.lastInfoUrl = s;
                break;
            }
            case -1: {
                activity.lastInfoUrl = s;
                break;
            }
            default:
                break;
        }

    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // Forwards the info together with the item captured when this listener was made.
        activity.showTrackInfo(Audio621199MetadataListener.this.item, shoutcastinfo);
    }

    final Audio621199 activity;
    final AudioItem item;

}
