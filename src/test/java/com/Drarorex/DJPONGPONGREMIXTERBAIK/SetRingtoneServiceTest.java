/*
 * Robolectric tests for SetRingtoneService. Each test starts the service with an audio item, the
 * "audio" folder and a RingtoneManager type as extras, then collects the single local broadcast it
 * answers with: RINGTONE_SET or ERROR. On success, the test looks up the type's default URI in
 * RingtoneManager and queries the media store row behind it. It checks the row's type flag, its
 * relative folder and that the file behind it has the source's size. A failing asset must leave
 * the default unset, and a remote track held in AudioCacheMap must be copied from its cached file.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by every action and extra name. For example, P + "RINGTONE_SET" is the full
	 * action string the filter listens for.
	 */
	private static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the service as the screens do and returns the broadcast their SetRingtoneReceiver gets. */
	private Intent start(String uri, int type) throws Exception {
		// Wraps the URI in an ASSET item with a fixed title, so these tests vary only the URI and
		// the type.
		return start(new AudioItem(uri, "Opening Beat", "", AudioItem.TrackType.ASSET), type);
	}

	private Intent start(AudioItem item, int type) throws Exception {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// A filter rejects any intent category it does not list, so adding the default category
		// lets broadcasts carrying it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "audio");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// create() and startCommand() run onCreate and onStartCommand on the test thread, with
		// flags 0 and start id 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Polls for at most 250 × 20 ms = 5 s and stops at the first broadcast. Each round idles
		// the main looper so that broadcasts posted from another thread get delivered.
		for (int i = 0; i < 250 && received.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Unregisters before asserting, so a failed count does not leave this receiver collecting
		// broadcasts from later tests.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// A timeout gives 0 and fails here, as does a second broadcast that arrived in the same
		// polling round.
		assertEquals(1, received.size());
		return received.get(0);
	}

	/** The default of that type becomes a media store entry flagged for the type, holding the asset's bytes. */
	private void assertSetAs(int type, String directory, String flag) throws Exception {
		// The default starts unset, so a URI found afterwards shows the service set it.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
		assertEquals(P + "RINGTONE_SET", start("track1.wav", type).getAction());
		Cursor cursor = context.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(context, type),
				new String[] { flag, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(cursor.moveToFirst());
		// Columns follow the projection order: 0 is the type flag, 1 the relative path and 2 the
		// absolute file path.
		assertEquals(1, cursor.getInt(0));
		assertEquals(directory, cursor.getString(1));
		InputStream asset = context.getAssets().open("audio/track1.wav");
		// Compares the copied file's length with the byte count that available() reports on a
		// freshly opened asset stream.
		assertEquals(asset.available(), new File(cursor.getString(2)).length());
		asset.close();
		cursor.close();
	}

	@Test
	public void assetBecomesRingtone() throws Exception {
		assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
	}

	@Test
	public void assetBecomesNotificationSound() throws Exception {
		assertSetAs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);
	}

	@Test
	public void assetBecomesAlarm() throws Exception {
		assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
	}

	@Test
	public void unreadableTrackReportsError() throws Exception {
		Intent result = start("missing.wav", RingtoneManager.TYPE_RINGTONE);
		assertEquals(P + "ERROR", result.getAction());
		assertNotNull(result.getStringExtra(P + "ERROR_MESSAGE"));
		// The error path must leave the ringtone default untouched.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void remoteTrackHeldByTheCacheIsCopiedFromTheCachedFile() throws Exception {
		// Nothing listens on port 1: only the cached copy can be read.
		String uri = "http://localhost:1/audio/remote1.wav";
		AudioCacheMap cache = new AudioCacheMap(8, null);
		// directory is static, so this setting is seen by every AudioCacheMap, including the one
		// the service reaches through AudioCacheService.
		AudioCacheMap.directory = context.getCacheDir().getPath();
		cache.setFileName(uri, "remote1.wav");
		cache.setDownloaded(uri, true);
		// Writes 1234 zero bytes at the path the cache maps the URI to, after marking it
		// downloaded, so the cached file is the only readable source.
		FileOutputStream out = new FileOutputStream(cache.getFilePath(uri));
		out.write(new byte[1234]);
		out.close();
		// Registered under the playlist adapter's cache name. The finally block registers null so
		// later tests see no cache.
		AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, cache);
		try {
			assertEquals(P + "RINGTONE_SET", start(new AudioItem(uri, "Remote Remix One", "", AudioItem.TrackType.FILE),
					RingtoneManager.TYPE_ALARM).getAction());
		} finally {
			AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
		}
		Cursor cursor = context.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(cursor.moveToFirst());
		// A length of 1234 shows the bytes came from the cached file.
		assertEquals(1234, new File(cursor.getString(0)).length());
		cursor.close();
	}
}
