package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Tags of an audio file or stream; a tag that is missing stays null.
 */
class TrackInfo {

    String title;
    String artist;
    String album;
    String year;
}
