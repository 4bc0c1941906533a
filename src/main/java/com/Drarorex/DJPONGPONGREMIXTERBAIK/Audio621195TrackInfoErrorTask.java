/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the outer object as context.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class Audio621195TrackInfoErrorTask implements Runnable {
    Audio621195TrackInfoErrorTask( Audio621195 outer ) {
        this.outer = outer;
    }

    @Override
    final public void run() {
    	outer.removeDialog( 3 );
    	Toast.makeText( outer, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG ).show();
    }
    
    final Audio621195 outer;
}
