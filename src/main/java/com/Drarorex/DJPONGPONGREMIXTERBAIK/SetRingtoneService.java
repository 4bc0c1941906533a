/*
 * Copies one track into a public sound folder and makes it the default sound of the chosen type,
 * on the IntentService worker thread. onHandleIntent maps the type extra to a folder and a
 * media-store flag, and gets the track's bytes from openTrack. It then inserts the media-store
 * row, copies the bytes into that row's file with copy, and sets the row as the default. Once the
 * intent is non-null, the run ends in one local broadcast: RINGTONE_SET on success, or ERROR
 * carrying the message of whatever was thrown. openTrack tries the asset first, then the cached
 * copy from the shared cache file, then a plain HTTP download.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist folder or a remote file) into the shared ringtones,
 * notifications or alarms folder, adds it to the media store with the matching flag and makes it
 * the default sound of that type. The screens hear RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra and action name starts with this prefix, so they cannot collide with other
	 * components' names.
	 */
	private static final String PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";

	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		// IntentService uses this name for its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// A null intent returns before any broadcast, so no listener hears anything.
			return;
		}
		// The run starts with the success intent; the catch below replaces it with ERROR.
		Intent result = new Intent(ACTION_RINGTONE_SET);
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// A missing extra counts as a ringtone. The screens send 1 (TYPE_RINGTONE), 2
			// (TYPE_NOTIFICATION) or 4 (TYPE_ALARM).
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			String directory;
			String flag;
			if (type == RingtoneManager.TYPE_RINGTONE) {
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
			} else {
				// Any other value, such as TYPE_ALL, ends up as an ERROR broadcast carrying this
				// message.
				throw new IllegalArgumentException("Unknown ringtone type " + type);
			}

			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(flag, true);
			// The stream opens before any row is inserted, so a track that cannot be opened leaves
			// no media-store row behind.
			InputStream in = openTrack(item, folder);
			Uri uri;
			try {
				File file;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the media store makes the row (DATA is read-only there) and names the file.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// On Q and later the row's file path is read back from DATA, because that is
					// where the bytes must be written.
					Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
					cursor.moveToFirst();
					file = new File(cursor.getString(0));
					cursor.close();
				} else {
					// Before Q the file goes under the public folder for the type, and DATA tells
					// the media store that path.
					file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				// The public folder may not exist yet on the device.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
			} finally {
				in.close();
			}
			// A failure here, like any failure above, falls into the catch and becomes an ERROR
			// broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			result = new Intent(ACTION_ERROR);
			// String.valueOf turns a null message into the text "null", so the extra is never
			// null.
			result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		// A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset path joins the folder and the item uri. For example, folder "audio" and
			// uri "b.mp3" give "audio/b.mp3"; a null or empty folder uses the uri alone.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// The cached copy, where the screens' cache holds one.
		AudioCacheMap cache = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
		if (cache != null && cache.isCached(item.uri)) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		// Only a 200 response is read. For any other code the connection is dropped and an
		// IOException such as "HTTP 404 for <uri>" reaches onHandleIntent's catch.
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Moves the data in 8 KB chunks until read returns -1, and closes both streams whether or not
	 * the copy fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
