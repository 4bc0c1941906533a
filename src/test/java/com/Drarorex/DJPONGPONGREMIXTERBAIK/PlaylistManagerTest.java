/*
 * Runs each screen's playlist manager, one parameter row per class, through LOAD, EXPAND, SAVE and
 * CANCEL requests. Each test checks the local broadcasts, the STATUS kept in shared preferences
 * and the JSON file written. Requests carry the screen's action prefix and file name, and handle()
 * invokes onHandleIntent by reflection on the test thread, then idles the main looper so the
 * broadcasts arrive. A created AudioService runs alongside so tests can see whether a list was
 * handed to it. Playlists are placed in the manager through its static setters, found by
 * reflection.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubserver.StubServer;

/** Each screen's playlist manager, sent the intents its screen sends, answering with its broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    /**
     * Extras share one prefix with no screen number, unlike actions and broadcasts, which carry
     * Audio plus the screen.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * The name pattern labels each run by its screen string; each row is the manager class, the
     * screen and the track count expected after expansion.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {Audio621190_PlaylistManager.class, "621190", 4}, {Audio621191_PlaylistManager.class, "621191", 4},
                {Audio621192_PlaylistManager.class, "621192", 3}, {Audio621193_PlaylistManager.class, "621193", 4},
                {Audio621194_PlaylistManager.class, "621194", 3}, {Audio621195_PlaylistManager.class, "621195", 3},
                {Audio621198_PlaylistManager.class, "621198", 3}, {Audio621199_PlaylistManager.class, "621199", 4},
                {Audio621200_PlaylistManager.class, "621200", 3}});
    }

    private final Class<? extends IntentService> managerClass;
    private final String screen;
    /**
     * Track count the saved list must have after EXPAND; the rows give 3 or 4.
     */
    private final int expandedSize;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private IntentService manager;
    private ServiceController<AudioService> audio;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass, String screen, int expandedSize) {
        this.managerClass = managerClass;
        this.screen = screen;
        this.expandedSize = expandedSize;
        this.file = "Audio" + screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // One action per manager event, built from the screen so each run hears only its own
            // manager.
            filter.addAction(P + "Audio" + screen + ".PlaylistManager.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is run; requests reach onHandleIntent through handle(), except CANCEL,
        // which goes through onStartCommand.
        manager = Robolectric.buildService(managerClass).create().get();
        // Created so the tests can check whether the manager handed a list to the running
        // AudioService.
        audio = Robolectric.buildService(AudioService.class).create();
    }

    @After
    public void tearDown() {
        audio.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent request(String action) {
        return new Intent(P + "Audio" + screen + ".PlaylistManager.action." + action, null, app, managerClass)
                .putExtra(EXTRA + "FILENAME", file);
    }

    /** Runs the job on this thread, as the worker thread would, and delivers the broadcasts it sent. */
    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod finds only methods the class itself declares, so each manager class
        // must declare onHandleIntent; setAccessible allows the call even if it is not public.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's setLastPlaylist / setCurrentPlaylist / setLoadedPlaylist. */
    private void setManagerPlaylist(Playlist playlist) throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            // Every static method named set…Playlist is called with the same list, so a manager
            // with several such setters gets it in all of them, and null clears them all.
            if (Modifier.isStatic(method.getModifiers()) && method.getName().matches("set\\w*Playlist")) {
                method.setAccessible(true);
                method.invoke(null, playlist);
            }
        }
    }

    private String status() {
        return app.getSharedPreferences(P + "Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Checks both the action and one string extra of the broadcast at a given position; positions
     * count every broadcast received during the test.
     */
    private void assertBroadcast(int index, String event, String extra, String value) {
        Intent intent = broadcasts.get(index);
        assertEquals(P + "Audio" + screen + ".PlaylistManager.broadcast." + event, intent.getAction());
        assertEquals(value, intent.getStringExtra(EXTRA + extra));
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio" + screen + "/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = P + "Audio" + screen;
        // Built from the screen's four resource arrays, looked up by name so each row uses its own
        // screen's data.
        return builder.fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Playlist readBack() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        return loader.readPlaylist(app);
    }

    @Test
    public void loadHandsOverAFreshPlaylist() throws Exception {
        // The file is saved first so that LOAD finds a readable list.
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, file);
        handle(request("LOAD"));
        assertBroadcast(0, "PLAYLIST_LOADED", "PLAYLIST_ID", "Audio" + screen + "/playlist_1");
        assertEquals(file, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("FRESH", status());
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // Three loads give broadcasts 0 to 2: no file gives NOT_FOUND; a file saved 20 ms earlier,
        // with a 5 ms maximum age, gives STALE; text that is not JSON gives ERROR_LOADING.
        handle(request("LOAD"));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, file);
        Thread.sleep(20);
        handle(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        handle(request("LOAD"));
        assertBroadcast(2, "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
    }

    @Test
    public void expandBuildsTheScreenArraysWithTheFeedAndSavesThem() throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = "Audio" + screen + "/playlist_1";
        // The template has only a name, so its tracks can come only from the resource arrays
        // passed with EXPAND.
        setManagerPlaylist(template.build());
        // The stub serves stubs/audio on port 8765, the host the expected remote URL uses; it is
        // stopped in finally even if the request throws.
        StubServer server = ScreenHarness.startStub(8765, new File("stubs/audio"));
        try {
            handle(request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            server.stop();
        }
        // With SAVE_AFTER_EXPANDING, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED second.
        assertBroadcast(0, "PLAYLIST_EXPANDED", "PLAYLIST_ID", "Audio" + screen + "/playlist_1");
        assertBroadcast(1, "PLAYLIST_SAVED", "FILENAME", file);
        assertEquals("SAVED", status());
        Playlist saved = readBack();
        assertEquals(expandedSize, saved.size());
        // The running AudioService was handed the expanded list.
        assertEquals(expandedSize, audio.get().getPlaylist().size());
        // Where the arrays hold a feed, saved track 1 must be the stub's remote file and carry the
        // stub album; otherwise both the author and the album of track 1 must be null.
        boolean feed = Playlist.isExpandable(app, array("types"), array("files"));
        assertEquals(feed ? "http://localhost:8765/audio/remote1.wav" : null, feed ? saved.getItemUri(1) : saved.author);
        assertEquals(feed ? "Stub Remix Podcast" : null, saved.getItem(1).album);
    }

    @Test
    public void saveWritesTheManagersPlaylist() throws Exception {
        Playlist playlist = screenPlaylist();
        setManagerPlaylist(playlist);
        handle(request("SAVE"));
        assertBroadcast(0, "PLAYLIST_SAVED", "FILENAME", file);
        assertEquals("SAVED", status());
        // The file read back must match the list the setter was given.
        assertTrue(readBack().matches(playlist));
        // With the setters given null there is no list to write, so SAVE reports ERROR_SAVING.
        setManagerPlaylist(null);
        handle(request("SAVE"));
        assertBroadcast(1, "ERROR", "STATUS", "ERROR_SAVING");
    }

    @Test
    public void cancelDropsTheNextLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, file);
        // A single CANCEL, delivered through onStartCommand rather than handle(), makes the next
        // LOAD send only CANCELLED_LOADING.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        handle(request("LOAD"));
        assertEquals(1, broadcasts.size());
        assertBroadcast(0, "ERROR", "STATUS", "CANCELLED_LOADING");
        assertEquals("CANCELLED_LOADING", status());
        // The AudioService is not handed the dropped list.
        assertNull(audio.get().getPlaylist());
        setManagerPlaylist(screenPlaylist());
        // The same single cancel also drops this EXPAND, giving the second broadcast.
        handle(request("EXPAND"));
        assertEquals(2, broadcasts.size());
        assertBroadcast(1, "ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
