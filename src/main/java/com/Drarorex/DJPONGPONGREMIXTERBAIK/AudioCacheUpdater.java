/*
 * A start checks three extras. If a map is registered for the file, it marks the key in that map
 * on the main thread. A worker thread then writes the file. With no registered map, the worker
 * loads the file, or begins an empty map of the default size, and marks the key there. The
 * worker's read-modify-write runs under a lock on the class, so two workers never interleave.
 * finish mirrors the saver: it broadcasts on the main thread, lowers the count and stops at zero.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the cache
 * service's current one: in its registered map if it has one, otherwise in the file itself. The
 * file is saved in the foreground, then SAVED, CANCELLED or ERROR is broadcast with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends Service
{
    private static final String PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int activeCount;
    private volatile boolean destroyed;

    /**
     * The stored file name is the last path segment, so "/data/x/song.mp3" gives "song.mp3".
     */
    private static void markDownloaded(AudioCacheMap map, String key, String path) {
        map.setFileName(key, new File(path).getName());
        map.setDownloaded(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        // Counted before validation, so the ERROR finish below balances the decrement.
        activeCount++;
        final String filename = intent != null ? intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME") : null;
        final String key = intent != null ? intent.getStringExtra(PREFIX + "extra.KEY") : null;
        final String path = intent != null ? intent.getStringExtra(PREFIX + "extra.PATH") : null;
        // An empty string counts as missing, and ERROR is sent without touching any file.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            finish(intent, "ERROR");
            return START_NOT_STICKY;
        }
        final AudioCacheMap registered = AudioCacheService.findCache(filename);
        if (registered != null) {
            // Updated on the main thread, so users of the registered map see the key before the
            // file is written.
            markDownloaded(registered, key, path);
        }
        final File file = getFileStreamPath(filename);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String event = "SAVED";
                try {
                    AudioCacheMap map = registered;
                    if (destroyed) {
                        event = "CANCELLED";
                    } else {
                        // One lock for all threads of this class, so each read-modify-write of the
                        // file completes before another starts.
                        synchronized (AudioCacheUpdater.class) {
                            if (map == null) {
                                // An existing file is loaded first, so its other entries survive
                                // the rewrite.
                                map = file.exists() ? AudioCacheLoader.readCache(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                                markDownloaded(map, key, path);
                            }
                            AudioCacheSaver.writeCache(file, map.toJson());
                        }
                    }
                } catch (Exception e) {
                    // Read, JSON and write failures all end here as ERROR.
                    event = "ERROR";
                }
                finish(intent, event);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void finish(final Intent request, final String result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (request != null) {
                    // The request's extras are copied, so receivers can tell which KEY and PATH
                    // this reply answers.
                    intent.putExtras(request);
                }
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(intent);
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
