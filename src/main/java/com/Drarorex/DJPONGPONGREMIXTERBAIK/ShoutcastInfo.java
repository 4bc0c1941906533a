package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * The values of a SHOUTcast status page (7.html): listener counts, server status, bitrate and the
 * title of the song being played.
 */
class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the source is connected to the server. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    /** The one shared instance meaning "no station data"; screens compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
