/*
 * Runnable that removes dialog 3 of an Audio621193 and shows a long toast saying the track info
 * could not be got.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.widget.Toast;

final class Audio621193TrackInfoErrorTask implements Runnable
{
    final Audio621193 audio;
    
    Audio621193TrackInfoErrorTask(Audio621193 audio)
    {
		this.audio = audio;
	}

    @Override
    public final void run()
    {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
