/*
 * Each start goes foreground, turns the registered map into JSON on the main thread, and hands
 * only that string to a new worker thread that writes it through writeCache. Every start,
 * including ones that fail early, raises activeCount, and every outcome goes through finish.
 * finish posts back to the main thread, where the broadcast and the count decrement happen. The
 * volatile destroyed flag, set in onDestroy, lets worker threads skip the write.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the app's
 * private files, off the main thread and in the foreground, then broadcasts SAVED, CANCELLED (the
 * saver was stopped before writing) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service
{
    private static final String PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts not yet answered. It is touched only on the main thread, in onStartCommand and the
     * posted finish runnable, so it needs no lock.
     */
    private int activeCount;
    /**
     * Volatile because onDestroy sets it on the main thread while worker threads read it.
     */
    private volatile boolean destroyed;

    // The foreground notification of the saver and the updater, on the cache service's channel.
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
    }

    // Writes to a temporary file first, so a failed write leaves the old file whole.
    static void writeCache(File file, String json) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // If the rename fails, the temporary copy is removed and the IOException makes the worker
        // report ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        final String filename = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Counted before the early returns, so the finish calls in them balance the decrement.
        activeCount++;
        if (map == null) {
            finish(filename, "ERROR");
            return START_NOT_STICKY;
        }
        final String json;
        try {
            // Serialised here, before the thread starts, so the worker never reads the map itself.
            json = map.toJson();
        } catch (Exception e) {
            finish(filename, "ERROR");
            return START_NOT_STICKY;
        }
        final File file = getFileStreamPath(filename);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the service was destroyed before the thread ran, nothing is written and
                // CANCELLED is sent.
                String event = destroyed ? "CANCELLED" : "SAVED";
                try {
                    if (!destroyed) {
                        writeCache(file, json);
                    }
                } catch (IOException e) {
                    event = "ERROR";
                }
                finish(filename, event);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void finish(final String filename, final String result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PREFIX + "extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(intent);
                // Only the last outstanding start stops the service. For example, two starts give
                // a count of 2: the first finish leaves 1 and keeps the notification, and the
                // second reaches 0 and stops. Once destroyed, the stop is skipped.
                if (--activeCount <= 0 && !destroyed) {
                    stopForeground(true);
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
