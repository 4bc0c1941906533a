/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast; it opens no
 * other dialog.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class Audio621191TrackInfoErrorTask implements Runnable {

    final Audio621191 outer;

    Audio621191TrackInfoErrorTask( Audio621191 activity ) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
