package com.Drarorex.DJPONGPONGREMIXTERBAIK;

final class ShowTrackInfoRunnable implements Runnable {
    
    final Audio621198 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio621198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.dismissTrackProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
