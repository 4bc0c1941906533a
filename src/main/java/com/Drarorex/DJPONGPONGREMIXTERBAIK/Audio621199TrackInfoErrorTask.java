/*
 * Reports a failed track info lookup on Audio621199: removes dialog 3 and shows a long toast in
 * place of the info dialog.
 */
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
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio621199 activity;
}
