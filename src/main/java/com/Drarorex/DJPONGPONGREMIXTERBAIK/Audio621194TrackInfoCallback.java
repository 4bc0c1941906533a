package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Fills the activity's track info fields from item and info, then shows the track info dialog
 * again.
 */
final class Audio621194TrackInfoCallback implements TrackInfoCallback {
    final Audio621194 activity;

	final AudioItem item;

	Audio621194TrackInfoCallback(Audio621194 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.trackInfoTitle = item.title;
		// Null info clears artist, album and year, so values from an earlier track are never
		// shown.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
    		// We have no Shoutcast info at this stage
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
    		// Record what content details we're now showing
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		// (Re)show dialog containing track info
		activity.showDialog(2);
	}
}
