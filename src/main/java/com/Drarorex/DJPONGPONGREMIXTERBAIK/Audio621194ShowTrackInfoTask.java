package com.Drarorex.DJPONGPONGREMIXTERBAIK;

// Shows the track info dialog without artist, album or year

final class Audio621194ShowTrackInfoTask implements Runnable {
	final Audio621194 activity;

	final AudioItem item;

	Audio621194ShowTrackInfoTask(Audio621194 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		// Blank strings overwrite whatever an earlier track left, so the dialog shows none of
		// those fields.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
   		// Record what content details we're now showing
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		// (Re)show dialog containing track info
		activity.showDialog(2);
	}
}
