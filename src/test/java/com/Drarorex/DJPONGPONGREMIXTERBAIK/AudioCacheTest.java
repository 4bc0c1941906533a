/*
 * Tests AudioCacheService on its own under Robolectric against a StubServer serving stubs/audio on
 * a free port. setUp registers two cache file names, listens on the LocalBroadcastManager for the
 * cache's DOWNLOADED, DELETED, ERROR, LOADED and SAVED broadcasts, and builds the service. Tests
 * start it with action intents or call its methods directly; then pumpUntil starts every service
 * it asked for, runs posted main-looper work and waits for a condition, and await looks up a
 * recorded broadcast. tearDown stops the server and destroys the cache controller and every helper
 * controller.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix shared by the action, extra and broadcast names the service uses.
     */
    private static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast is kept in arrival order; find returns the first match, so a test
     * that expects the same event twice must clear the list in between.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class that the cache service starts, built lazily in pumpUntil so
     * later starts of that class reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; base is then built from the port it reports.
        server = StubServer.start(0, new File("stubs/audio"));
        base = "http://localhost:" + server.port() + "/";
        // Both names are registered before the service is created;
        // olderCacheFileIsMergedAndRetired expects findCache to return null for the second one
        // once it is merged.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio621190_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate only; each start in the tests comes from a direct onStartCommand
        // call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** LocalBroadcastManager outlives a test: its receivers must go with it. */
    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A test may replace controller; this destroys whichever one is current.
        controller.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
    }

    private void start(String action, String uri) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        // Every start uses start id 1 and sends the URI as the FROM_URI extra.
        service.onStartCommand(intent.putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    /** Runs the services the cache service starts and the posted work until done holds. */
    private void pumpUntil(BooleanSupplier done) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, so a condition that never comes true fails
        // after about ten seconds plus the work done.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent next;
            // Each round drains all pending starts, including those made by helpers started
            // earlier in the same round.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // The service class is taken from the intent's component name, so only explicit
                // intents can be started here.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                if (!helpers.containsKey(type)) {
                    helpers.put(type, Robolectric.buildService(type.asSubclass(Service.class)).create());
                }
                // Start ids count up from 1 with the round number.
                helpers.get(type).get().onStartCommand(next, 0, i + 1);
            }
            // Idling the main looper runs posted work, such as local broadcasts, so their effects
            // are seen in the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so running out of rounds fails the test instead of
        // passing in silence.
        assertTrue(done.getAsBoolean());
    }

    private Intent find(String event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String event) throws Exception {
        // Pumps until the event has arrived, then returns the first recorded one.
        pumpUntil(() -> find(event) != null);
        return find(event);
    }

    @Test
    public void downloadStoresTheTrackInTheCache() throws Exception {
        String url = base + "audio/remote1.wav";
        start("DOWNLOAD", url);
        Intent done = await("DOWNLOADED");
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The cached file's path is built from the item's fileName and must equal the TO_PATH sent
        // with DOWNLOADED.
        File file = new File(service.getFilePath(item.fileName));
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        // The cached copy has the same length as the stub's source file.
        assertEquals(new File("stubs/audio/remote1.wav").length(), file.length());
        // Asked again, the cached track is answered at once and the download notification goes.
        start("DOWNLOAD", url);
        // A second DOWNLOAD of a cached URL leaves the item READY and stops the foreground state
        // without downloading again.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentThroughTheBoundService() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).serviceRef.get();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(bound.enqueueDownload(base + "audio/remote2.wav", false, true, play));
        await("DOWNLOADED");
        // After DOWNLOADED, the first broadcast sent through the app is the play intent given to
        // enqueueDownload.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // /live does not end, so the download stays running until it is cancelled.
        String url = base + "live";
        service.requestDownload(url);
        // Waiting for DOWNLOADING makes sure the cancel reaches a download that is already
        // running, not only a queued one.
        pumpUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        pumpUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(url));
        // The cancelled download leaves no file behind in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "audio/remote1.wav";
        start("DOWNLOAD", url);
        await("DOWNLOADED");
        File file = new File(service.getFilePath(service.getFileName(url)));
        start("DELETE", url);
        Intent deleted = await("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After the delete the entry stays in the cache as READY; only its file and cached flag
        // are gone.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void refusedAndMissingDownloadsEndInError() throws Exception {
        // Two failure cases: a URL the cache refuses to store and a file the stub server does not
        // have.
        for (String url : new String[]{base + "7.html", base + "audio/missing.wav"}) {
            // Cleared each round, otherwise find would return the previous URL's ERROR.
            broadcasts.clear();
            start("DOWNLOAD", url);
            Intent error = await("ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cacheIsSavedAndLoadedBackWithEntriesFromBeforeTheFirstFile() throws Exception {
        // The entry is set before any cache file is chosen, and it must still be saved once a file
        // is set.
        service.setItemIntWithState("http://localhost:8765/audio/a.wav", 42, CacheItem.CacheState.QUEUED);
        service.setCurrentFile("audio_cache.dat");
        await("ERROR"); // the file does not exist yet
        Intent save = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE");
        // Asks the service to write the cache; SAVED confirms it has done so.
        service.onStartCommand(save, 0, 2);
        await("SAVED");
        // Destroying and rebuilding the service, then registering the name again, makes the next
        // read come from the file and not from memory.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        await("LOADED");
        CacheItem item = service.getItem("http://localhost:8765/audio/a.wav");
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        // Both the state and the int value of the entry survive saving and loading.
        assertEquals(42, item.intValue);
    }

    @Test
    public void olderCacheFileIsMergedAndRetired() throws Exception {
        // The older map is built with the default cache size and holds one downloaded entry.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        older.setFileName("http://localhost:8765/audio/old.wav", "old.wav");
        older.setDownloaded("http://localhost:8765/audio/old.wav", true);
        File file = app.getFileStreamPath("Audio621190_cache.dat");
        // Written under the second registered name, as the older cache file to be merged.
        AudioCacheSaver.writeCache(file, older.toJson());
        service.setCurrentFile("audio_cache.dat");
        // An entry in the current cache that must survive the merge.
        service.setItemState(base + "audio/remote1.wav", CacheItem.CacheState.QUEUED);
        service.loadAndMerge("Audio621190_cache.dat");
        // LOADED names, in its FILENAME extra, the file that was merged.
        assertEquals("Audio621190_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached("http://localhost:8765/audio/old.wav"));
        assertTrue(service.containsItem(base + "audio/remote1.wav"));
        // The older file is deleted by work the service starts, so pumpUntil runs that work until
        // the file is gone.
        pumpUntil(() -> !file.exists());
        assertNull(AudioCacheService.findCache("Audio621190_cache.dat"));
        // Once retired, the name is no longer found, so a second merge starts no service.
        service.loadAndMerge("Audio621190_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
