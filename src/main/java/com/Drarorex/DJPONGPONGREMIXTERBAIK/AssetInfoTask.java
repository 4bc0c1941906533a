/*
 * Looks up an asset track's tags off the main thread: doInBackground reads them with
 * StreamMetadataTask.readTags, and onPostExecute passes the outcome, null on a failed read, to the
 * callback.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor.
 */
class AssetInfoTask extends MetadataTask {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // params[0] must be the track's AssetFileDescriptor; the task closes it in finally,
        // success or not.
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Start offset and length limit reading to this asset's bytes within the packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
