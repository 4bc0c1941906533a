package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.content.Context;

/** App-wide podcast settings. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player the screens use; streaming is the only one the app has. */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
