/*
 * Reports a failed track info lookup on Audio621192: removes dialog 3 and shows a long toast
 * instead of the info dialog.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class Audio621192TrackInfoErrorTask implements Runnable {
  final Audio621192 activity;

  Audio621192TrackInfoErrorTask(Audio621192 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
