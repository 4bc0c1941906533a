/*
 * When run, removes dialog 3 from the given Audio621200 and shows a long toast saying track info
 * could not be obtained.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio621200 outer;

    TrackInfoFailedRunnable(Audio621200 activity)
    {
        outer = activity;
    }
}
