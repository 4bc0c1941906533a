/*
 * Loads a saved audio cache file on a worker thread for each start request and reports back on the
 * main thread. onStartCommand counts the load and starts the thread, which picks the outcome and
 * calls finish; finish registers any map it read, broadcasts the result locally, and stops the
 * service once no loads remain.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file FILENAME from the app's private files off the main thread, registers the
 * map with AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the
 * loader was stopped before reading) or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service
{
    /**
     * Action and extra names are built from this prefix, so receivers must use the same strings.
     */
    private static final String PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Loads started but not yet reported; changed only on the main thread, in onStartCommand and
     * in the runnable that finish posts.
     */
    private int activeCount;
    /**
     * Written in onDestroy and read on worker threads, hence volatile.
     */
    private volatile boolean destroyed;

    /**
     * Reads the whole file as UTF-8 in 8 KB chunks and parses it with the default cache size as
     * capacity, so entries beyond it are trimmed on load.
     */
    static AudioCacheMap readCache(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return AudioCacheMap.fromJson(text.toString(), AudioCacheService.getDefaultCacheSize());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String filename = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
        // A missing or empty name starts no load; the service stops only if no other load is still
        // running.
        if (filename == null || filename.length() == 0) {
            if (activeCount <= 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        final boolean mergeAndDelete = intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
        final File file = getFileStreamPath(filename);
        // Counted before the thread starts, so another load finishing in between cannot stop the
        // service.
        activeCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioCacheMap map = null;
                String event = "LOADED";
                // Checked once, before reading; a destroy during the read still ends as LOADED or
                // ERROR.
                if (destroyed) {
                    event = "CANCELLED";
                } else if (!file.exists()) {
                    event = "FILE_NOT_FOUND";
                } else {
                    try {
                        map = readCache(file);
                    } catch (IOException | JSONException | RuntimeException e) {
                        event = "ERROR";
                    }
                }
                finish(filename, mergeAndDelete, map, event);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void finish(final String filename, final boolean mergeAndDelete, final AudioCacheMap map, final String result) {
        // Posted to the main thread, so registerCache, the broadcast and activeCount all run
        // there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    AudioCacheService.registerCache(filename, map);
                }
                // For example, result ERROR gives the action PREFIX +
                // "AudioCacheLoader.broadcast.ERROR"; MERGE_AND_DELETE is passed back unchanged.
                Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PREFIX + "extra.FILENAME", filename);
                intent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", mergeAndDelete);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(intent);
                // Stops once the last pending load has reported; after a destroy, stopSelf is not
                // called again.
                if (--activeCount <= 0 && !destroyed) {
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
