package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class Audio621192ShowTrackInfoTask implements Runnable {
  final Audio621192 activity;
  final AudioItem item;

  Audio621192ShowTrackInfoTask(Audio621192 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same as the track info callback but with every lookup field blank. Here prepareTrackInfoDialog runs
    // before the fields are set, not after.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
