/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * obtained.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class Audio621194TrackInfoErrorTask implements Runnable {
	final Audio621194 activity;

	Audio621194TrackInfoErrorTask(Audio621194 activity) {
        this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
