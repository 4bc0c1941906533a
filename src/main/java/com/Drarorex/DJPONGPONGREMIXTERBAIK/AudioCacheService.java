/*
 * Runs an Android service, reachable both by binding and by start intents, that tracks which audio
 * URLs have been downloaded into an app-private cache folder. It keeps that record in an
 * AudioCacheMap, registered by cache file name in a static, process-wide table. Work is handed to
 * other services by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write the map's file, and AudioCacheUpdater records downloads that finished for a cache
 * that is no longer current. Their local broadcasts return through four inner receivers, which
 * update the map, the pending-URL set and the foreground counter, then re-announce results as
 * AudioCache broadcasts. Change and save timestamps decide when the map is written again, and
 * onCreate must run before anything broadcasts.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the service either through the binder from onBind, calling the public methods
 * directly, or through start intents whose action picks a branch in onStartCommand. Both paths end
 * in the same private helpers and act on whichever map is current at that moment.
 */
public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Number of showForeground calls not yet matched by a release. The foreground notification is
     * removed only when it drops to zero, and it is clamped there so an extra release cannot push
     * it negative.
     */
    private int activeDownloads;
    /**
     * Notified after the status broadcast for each state change of the current map; when null,
     * only the broadcast is sent.
     */
    private CacheBinding.CacheStatusListener externalListener;
    /**
     * Wall-clock time of the latest change to the map, set by the status listener and after a load
     * or merge; compared with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime, not from the time the save finished, once AudioCacheSaver reports
     * success. If a save starts at 1000, an item changes at 1500 and SAVED arrives at 2000, this
     * becomes 1000, so 1500 > 1000 still marks the map as changed and the later edit is saved next
     * time.
     */
    private long lastSaveTime;
    /**
     * Time the most recent save request was sent; copied into lastSaveTime only if that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * Cache file whose load is in flight. startLoading refuses a second load for the same name,
     * and the loader receiver resets it to "" when that load ends.
     */
    private String loadingFilename;
    /**
     * Name of a load held back until a save ends; each saver result starts it and resets it to "",
     * and startLoading clears it when it starts that same name directly.
     */
    private String pendingFilename = "";
    /**
     * Obtained in onCreate; every broadcast helper and the status listener send through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Cache file currently being saved. startSaving drops a second request for the same name, and
     * the saver receiver reacts only to results carrying this name, then resets it to "".
     */
    private String savingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs with a download queued or running. Created on first use and set back to null as soon as
     * its last entry is removed, so null and empty both mean nothing is pending; a URL added twice
     * is held once.
     */
    private Set<String> pendingUrls;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name under which the current map is registered, loaded and saved; "" until setCurrentFile
     * first runs. It is also stamped onto download intents so results can be matched to this
     * cache.
     */
    private String currentFilename;

    private AudioCacheSaverReceiver saverReceiver;


    /**
     * Map for the current cache file. It is replaced on file switches and merges and set to null
     * in onDestroy, which is why every public accessor checks it for null first.
     */
    private AudioCacheMap cacheMap;
    /**
     * Static registry from cache file name to map, shared by every instance in the process and
     * created lazily as a ConcurrentHashMap; registering a null map removes the name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Attached to every map this service creates or adopts; turns the map's delete results into a
     * DELETED broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback;
    /**
     * Attached as the status listener of the current map; stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the state's enum name and the file, then forwards to externalListener.
     */
    private CacheBinding.CacheStatusListener statusForwarder;
    /**
     * Both listeners are built before the first map because the map's constructor takes
     * deleteCallback. Their bodies call getString and localBroadcast only when a callback fires,
     * not during construction, when the service has no context yet.
     */
    public AudioCacheService()
    {
        currentFilename = "";
        deleteCallback = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onDeleteResult(String fileUri, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(fileUri, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                }
            }
        };
        // This first map gets no status listener here; onCreate attaches statusForwarder to it.
        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        statusForwarder = new CacheBinding.CacheStatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.CacheState state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATUS", state.name());
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILE", filename);
                // Sent through localBroadcast, which stays null until onCreate has run.
                AudioCacheService.this.localBroadcast.sendBroadcast(intent);
                if (AudioCacheService.this.externalListener != null) {
                    AudioCacheService.this.externalListener.onStatusChanged(filename, state);
                }
            }
        };
    }

    /**
     * Size argument passed to every AudioCacheMap this service constructs, in the constructor,
     * onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads; the fixed notification id means repeated calls update
     * one notification rather than adding new ones.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With two downloads running the count is 2; the first release leaves 1 and the notification
     * stays, the second reaches 0 and stopForeground(true) removes the notification.
     */
    private void releaseForeground() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Null or empty names are ignored, so the registry never holds an empty key; a later
     * registration under the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap();
        }
        if (caches != null) {
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name is absent.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            map = caches.get(filename);
        }
        return map;
    }

    /**
     * Stores a persistent "notfound_" flag for the name in the private preferences file, and apply
     * writes it in the background. loadAndMerge checks this flag and skips such names, so a merge
     * source is not loaded again once it was consumed or found missing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver with only the name in the
     * intent, so findCache can resolve that name to this map. A second request for the name
     * already being saved is dropped, while a different name starts its own save and takes over
     * savingFilename. The saver is started with startForegroundService, which on Android O and
     * later requires it to call startForeground soon after starting.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME", filename);
                // Recorded before the saver starts so that changes made while the save runs still
                // count as unsaved afterwards.
                this.saveStartTime = System.currentTimeMillis();
                this.savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered under filename, a fresh empty map (with migrate, the current map and
     * its entries) becomes current at once and a load is started to fill it. Otherwise the
     * registered map is adopted and receives this service's listeners. When migrate is true, the
     * entries of the previous map are merged into it first.
     */
    private void switchCache(String filename, boolean migrate) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            // With migrate and an existing map, the same object is kept, so entries gathered
            // before any file was chosen move under the new name.
            if (!migrate || cacheMap == null) cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusForwarder;
            registerCache(filename, cacheMap);
            // When the loader later reports LOADED for this name while it is still current,
            // switchCache runs again with migrate, and the map then registered under the name
            // absorbs this one if they differ.
            startLoading(filename);
        } else {
            // The adopted map may have been created elsewhere, so both listeners are reattached to
            // route its callbacks to this service.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusForwarder;
            if (migrate && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Returns false for a null or empty name, or when no flag was ever stored.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean flag = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                flag = sharedPreferences.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }
        return flag;
    }

    /**
     * Called from onDestroy and whenever the last active download ends, so a map touched by
     * downloads is written once the queue drains rather than after each file.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when enqueueDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", fromUri);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Registering under the current name first means that switching back to this name later finds
     * the map in the registry and adopts it without loading.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved. With no change and no save since creation both are 0 and the result is false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set for one notification carry into later ones;
     * enqueueDownload resets the text to "" for each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns the part of a path after the last '/' or '\'.
    private static String getBaseName(String filename) {
        // Null gives "". A forward slash is searched first and a backslash only when there is
        // none, so "C:\music\a.mp3" gives "a.mp3" while "x/y\z" gives "y\z".
        if (filename == null) {
            return "";
        }
        int idx = filename.lastIndexOf('/');
        if (idx < 0) {
            idx = filename.lastIndexOf('\\');
        }
        if (idx >= 0) {
            idx++;
            filename = filename.substring(idx);
        }
        return filename;
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Adds a URL to the pending set, creating the set again if it has been reset to null.
     */
    private void trackDownload(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A repeat request for the name already loading is ignored. A different name replaces
     * loadingFilename, so cancel, not-found and error results from the earlier load no longer
     * match and are ignored. The loader runs as an ordinary started service, unlike the saver.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(this.loadingFilename)) {
            this.loadingFilename = filename;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME", filename);
            startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * All item setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemInt(String uri, int value) {
        if (cacheMap != null) {
            cacheMap.setIntValue(uri, value);
        }
    }

    public final void setItemIntWithState(String uri, int value, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setIntValueAndState(uri, value, state);
        }
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    /**
     * FileDownloaderReceiver sends this only for the current cache; for another cache,
     * AudioCacheUpdaterReceiver sends it once the updater reports that cache saved.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", fromUri);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * queued; returns false for a missing map, a null or empty URL, or when CachePolicy forbids
     * it. The pending check comes before showForeground, so a repeat request adds nothing to
     * activeDownloads. On the queued path the count stays raised until a downloader or updater
     * result for the URL lowers it.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        if (this.isPending(url)) {
            return true;
        }
        // The foreground notification goes up before the cache and policy checks, so it is posted
        // even when the method then returns early; those paths release it again.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && url != null && url.length() > 0) {
            // With overwrite false, an entry whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(url)) {
                String file = cacheMap.getFilePath(url);
                if (new File(file).exists()) {
                    // Marks the entry READY and reports the existing path instead of downloading.
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(url, file);
                    releaseForeground();
                    return true;
                }
            }
            // When the policy disallows downloads, nothing is queued and false is returned,
            // and the notification posted above is released again.
            if (CachePolicy.isAllowed()) {
                // The item is set QUEUED before the downloader starts, so listeners hear of the
                // queued state first.
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                // mkdirs has no effect when the folder exists, so it is safe to repeat for every
                // download.
                new File(cacheMap.getDirectory()).mkdirs();
                // A file name is generated and stored on the entry before the path is read back,
                // so TO_PATH points at this fresh name.
                String fileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", url);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", autoPlay);
                // The current cache name travels with the download so FileDownloaderReceiver can
                // tell, when the result arrives, whether the cache was switched meanwhile.
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the existing-file check above is skipped.
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Tracked after the start request, so the next call for the same URL returns at
                // the isPending check.
                trackDownload(url);
                return true;
            }
            releaseForeground();
            return false;
        }
        releaseForeground();
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", fromUri);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, so receivers see a
     * failure without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The name must not be null. Names already marked not found and the current name are skipped.
     * The load runs with MERGE_AND_DELETE; on LOADED the loader receiver merges the current map
     * into the loaded one, deletes the file and marks the name not found, so later calls skip it.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME", filename);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String fileUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILE", fileUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The name must not be null; an empty name does nothing, and the current name returns at once.
     * With no current name yet, the present map moves to the new name without a save. Otherwise,
     * say from "a" to "b", the map is registered and saved as "a", then "b" gets its registered
     * map or a fresh one that is loaded. With no map, as after onDestroy, it switches without
     * saving.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.switchCache(filename, true);
                    return;
                }
                this.saveCurrent();
            }
            this.switchCache(filename, false);
        }
    }

    /**
     * True only for a non-null URL found in a non-null pending set.
     */
    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    public final boolean requestDownload(String url) {
        return this.enqueueDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. Nothing changes here directly: the
     * downloader answers with a CANCELLED broadcast, and FileDownloaderReceiver then marks the
     * entry and lowers the foreground count.
     */
    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", uri);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }

    }

    /**
     * Returns false when there is no map, the URI is null or empty, the policy forbids it, or the
     * URI is not cached. It returns true for any cached URI, even when the stored path is empty
     * and nothing is done. A missing file is marked not downloaded at once; an existing one is
     * deleted in the background by FileDeleteTask and reported by broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !CachePolicy.isAllowed()) {
            return false;
        }
        if (cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getFilePath(uri);
            final AudioCacheMap map = this.cacheMap;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            // Runs when the task completes and updates the map that held the URI
                            // when the deletion was started.
                            if (success) {
                                map.setDownloaded(uri, false);
                                map.setState(uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                            }
                        }
                    }).execute(path);
                } else {
                    // No file exists, so the entry is reset synchronously and no DELETED broadcast
                    // is sent.
                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(filename);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since the status listener and every broadcast helper use it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // The folder is a static value on AudioCacheMap, not per map, and is set again on each
        // onCreate.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService("notification");
        // Notification channels exist only from Android O; this low-importance channel keeps
        // download progress silent, without badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map from the constructor is kept unless it is missing or is the EMPTY placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusForwarder;
        // Each receiver is registered at most once per instance, and each filter lists the result
        // actions named after one helper service.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Reset on registration so no stale name can block the first save.
                this.savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Reset on registration so no stale name can block the first load.
                this.loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result can act on the service while it is torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, since startSaving hands that map to the registry and
        // the saver.
        this.saveIfChanged();
        // The map may stay reachable through the static registry, so its listeners are detached to
        // stop callbacks into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url;
        String filename;
        // Every start intent must carry an action, as it is read without a null check. START and
        // SET_ITEM do nothing beyond starting the service, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.START")) {
        } else {
        if (action.equals("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
            // Without a FILENAME extra the current name is used.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when hasChangedSinceSave is true; without it
            // the save always runs.
            if (!intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                // The current map is saved under the given name, even when that name differs from
                // currentFilename.
                saveCache(filename);
            }
        } else {
            if (action.equals("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With no extra and no current file the name is empty, and startLoading returns
                // without doing anything.
                startLoading(filename);
            } else
            if (action.equals("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.SET_ITEM")) {
            } else {
            if (action.equals("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD")) {
                url = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                PendingIntent playIntent = intent.getParcelableExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT");
                // The result is not used; outcomes reach the app through broadcasts.
                this.enqueueDownload(url, overwrite, autoPlay, playIntent);
            } else {
            if (action.equals("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE")) {
                url = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                this.deleteCachedFile(url);
            }
         }
        }
        }
        }
        // START_NOT_STICKY lets the system leave the service stopped after killing it, unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * Handles AudioCacheUpdater results, where KEY holds the URL and PATH the file. That updater
     * is started by FileDownloaderReceiver for downloads whose cache is no longer current. No
     * branch touches cacheMap; they only settle the pending set and foreground count for URLs
     * still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                    // The autoplay intent is sent whether or not the URL is still pending; a
                    // cancelled PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URL still pending here lowers the foreground count; otherwise only
                    // the DOWNLOADED broadcast is sent.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Same steps as releaseForeground, except that the map is saved before the
                        // notification is removed when the count reaches zero.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results release a pending URL the same way, with no broadcast
                // of their own.
                String key = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader broadcasts. isCurrent compares the cache name stamped on the download
     * with currentFilename when the broadcast arrives. After a switch from "a" to "b", a result
     * for a download started under "a" still updates b's map if it holds the URL, and DOWNLOADED
     * is also forwarded to AudioCacheUpdater for "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                // A downloader that reports progress puts the URL back in the pending set, so its
                // later result is treated as tracked.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.trackDownload(fromUri);
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.DOWNLOADING");
                    serviceIntent.addCategory("android.intent.category.DEFAULT");
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(serviceIntent);
                }
            }
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH");
                        // The flag is set before the state, so it is already in place when the
                        // DOWNLOADED state change is broadcast.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                        // Autoplay fires here only for the current cache; for another cache the
                        // extras, autoplay included, are copied into the updater intent below, and
                        // AudioCacheUpdaterReceiver sends any AUTOPLAY_INTENT found in its SAVED
                        // result.
                        if (autoPlay && isCurrent) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isPending
                        // false.
                        boolean wasTracked = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Downloads for another cache are announced later by
                        // AudioCacheUpdaterReceiver once the updater reports SAVED.
                        if (isCurrent) {
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        }
                        if (wasTracked) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a cache that is no longer current, the name, URL and path must all be
                    // non-empty; the downloader's extras are copied and the updater is started as
                    // a foreground service to record the download in that cache file. This runs
                    // even when the current map also held the URL and was updated above.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                        // Missing extras default to 0. Both sizes are cast to int for setProgress,
                        // so lengths above Integer.MAX_VALUE bytes do not fit.
                        long bytesTransferred = intent.getLongExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PROGRESS_BYTES", 0L);
                        long contentLength = intent.getLongExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TO_PATH");
                        String displayName = toPath != null ? AudioCacheService.getBaseName(toPath) : "";
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int)contentLength, (int)bytesTransferred, false).build();
                        // Uses the foreground notification's id, so the progress bar and file name
                        // update that same notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Cancellation settles the URL and the foreground count like a finished
                        // download, saving the map when the last one ends.
                        boolean wasTracked = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (wasTracked) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is passed on; without one a generic error
                        // broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean wasTracked = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (wasTracked) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. A plain load is adopted only when its name is still
     * current; a MERGE_AND_DELETE load from loadAndMerge is folded into the current map and its
     * source file removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.MERGE_AND_DELETE", false)) {
                        // The loaded map is looked up in the registry by name; when the name
                        // equals the current one there is no merge and nothing below runs.
                        AudioCacheMap mergeCache = null;
                        if (!filename.equals(currentFilename)) {
                            mergeCache = AudioCacheService.findCache(filename);
                        }
                        if (mergeCache != null) {
                            mergeCache.deleteListener = deleteCallback;
                            mergeCache.statusListener = statusForwarder;
                            // The current entries are merged into the loaded map, which then
                            // becomes current and is registered under the current name.
                            if (mergeCache != cacheMap && cacheMap != null) {
                                mergeCache.merge(cacheMap);
                            }
                            cacheMap = mergeCache;
                            registerCache(currentFilename, cacheMap);
                            // The source file lies in the app's private files folder and is
                            // deleted in the background; the delete result is ignored.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Marked not found and dropped from the registry so loadAndMerge never
                            // loads this name again.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (caches != null) {
                                caches.remove(filename);
                            }
                            // Stamped as changed so the merged map is written at the next save
                            // that checks for changes.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    } else if (!filename.equals(currentFilename)) {
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    } else {
                        // Migrate is true so entries collected while the load ran are merged into
                        // the loaded map.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else {
                if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                    // Only the load in flight is reported as cancelled.
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                    // A missing merge source is only flagged, so loadAndMerge skips it later; no
                    // error is broadcast.
                    if (intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.MERGE_AND_DELETE", false);
                    // Errors in a merge load are not broadcast.
                    if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename and ignores any other name.
     * Each outcome clears savingFilename and then starts a load that was held back.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only success moves lastSaveTime; after a cancel or error the map still
                    // counts as changed.
                    lastSaveTime = saveStartTime;
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.SAVED");
                    serviceIntent.addCategory("android.intent.category.DEFAULT");
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcast.sendBroadcast(serviceIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The held-back load starts only after the save has ended.
                        AudioCacheService.this.startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }


}
