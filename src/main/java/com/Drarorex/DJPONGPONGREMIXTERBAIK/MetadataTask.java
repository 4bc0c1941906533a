package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.os.AsyncTask;

/**
 * Common type of the background fetches behind the "Track info" dialog. The screens keep the
 * running task in one field and cancel it from the progress dialog, whichever kind it is.
 * Parameters are plain objects: a page or media URL (String) or an AssetFileDescriptor.
 */
abstract class MetadataTask extends AsyncTask<Object, Void, Object> {
}
