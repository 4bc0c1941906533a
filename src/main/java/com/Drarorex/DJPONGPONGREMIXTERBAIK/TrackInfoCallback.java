package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Receives the tags read by an AssetInfoTask or a StreamMetadataTask, on the main thread.
 */
interface TrackInfoCallback {

    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
