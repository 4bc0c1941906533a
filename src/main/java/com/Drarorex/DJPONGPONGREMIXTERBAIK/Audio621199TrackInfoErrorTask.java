package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class Audio621199TrackInfoErrorTask implements Runnable
{

    Audio621199TrackInfoErrorTask(Audio621199 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is already removed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio621199 activity;
}
