/*
 * Drives AudioService inside Robolectric by calling onStartCommand directly with play, pause,
 * stop, next and previous actions, then checks the service's getters and the local broadcasts it
 * sends. setUp installs a fake media layer through ShadowMediaPlayer and registers a cache holding
 * a downloaded copy of the remote track. It also listens for the service's five broadcast actions
 * and binds once to reach the service object; tearDown destroys the service and unregisters the
 * cache and receiver. After each request the main looper is idled so queued callbacks and
 * broadcasts land before the asserts, and timed steps advance the looper clock so tracks can
 * finish or errors can fire.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name used here; the trailing dot lets
     * full names be formed by plain concatenation.
     */
    private static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    /**
     * REMOTE is the track whose downloaded copy is put in the cache, LIVE is the one playlist()
     * types as a stream, and BAD is the source the media provider schedules an error for.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";
    private static final String LIVE = "http://localhost:8765/live";
    private static final String BAD = "http://localhost:8765/audio/remote2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in arrival order; states() and last() read it, and a test
     * may clear it to check that a step sends nothing.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Shadow of each MediaPlayer created during the test, in creation order, so the last entry
     * belongs to the most recently created player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Registered with AudioCacheService in setUp and replaced by null in tearDown, so each test
     * starts with its own cache.
     */
    private final AudioCacheMap cache = new AudioCacheMap(10, null);
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // A fresh LocalBroadcastManager: the process-wide one keeps the receivers of screens that
        // earlier test classes in this JVM left open, and their redraws on this test's broadcasts
        // move Robolectric's clock on by a frame (15 ms) each, past the positions asserted below.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device's part: every data source is a 1 s track, the live stream goes on for an hour
        // and BAD fails 100 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(source.equals(DataSource.toDataSource(LIVE)) ? 3600000 : 1000, 0);
            if (source.equals(DataSource.toDataSource(BAD))) {
                // The error fires 100 ms into playback, with the codes 1 and -1004 passed as they
                // stand; the error test advances the clock 200 ms to get past it.
                info.scheduleErrorAtOffset(100, 1, -1004);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The screens' cache holds a downloaded copy of REMOTE.
        cache.setDownloaded(REMOTE, true);
        cache.setFileName(REMOTE, "remote1.wav");
        // Registered under PlaylistAdapter.CACHE_FILENAME before the service is created; tearDown
        // puts null back under the same key so no cache carries over to later tests.
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, cache);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + event);
        }
        // An intent matches a filter only if every category it carries is in the filter, so adding
        // DEFAULT lets broadcasts tagged with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate only; onBind is then called directly with the START action, and
        // the test works on the object held by the returned LocalBinder's serviceRef.
        controller = Robolectric.buildService(AudioService.class).create();
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(P + "audio.action.START"));
        service = (AudioService) binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Tracks titled by their file: two assets of src/main/assets/audio, the live stream, a remote file. */
    private static Playlist playlist(String id, String... files) {
        // Without file arguments the list holds four tracks, so index 0 and 1 are assets, 2 is the
        // live stream and 3 the remote file; the tests rely on these positions.
        if (files.length == 0) {
            files = new String[]{"track1.wav", "track2.wav", LIVE, REMOTE};
        }
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The live URL becomes a stream, any other http URL a file, and anything else an
            // asset; for example BAD is http but not LIVE, so it is typed file.
            types[i] = files[i].equals(LIVE) ? "stream" : files[i].startsWith("http") ? "file" : "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Test list");
        builder.ownerClassName = P + "Audio621190";
        // Files double as titles, which is why NOW_PLAYING_TEXT shows a file name such as
        // track2.wav; descriptions are null.
        return builder.addTracks(files, files, null, types).build();
    }

    /**
     * Delivers an action as the system would, with the track index only when index is 0 or more
     * (callers pass -1 to leave it out) and player type 0 always, then idles the main looper so
     * the service's posted work and its broadcasts finish before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order, so tests can compare the
     * list text, for example [Preparing, Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Keeps overwriting the match while scanning, so the result is the most recent broadcast of
     * that event, or null if none arrived.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + event)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsAnAssetTrackThenPausesResumesAndStops() {
        service.setPlaylist(playlist("Audio621190/test"));
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("track2.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // 1000 is the length the media provider gives every source except the live stream.
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Audio", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName().toString());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play on the paused track resumes it: the state list gains only Playing, not a second
        // Preparing.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        assertTrue(service.isStopped() && !service.hasTrack());
        // Once stopped, the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
        // Stop must both end the service through stopSelf and take it out of the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("Audio621190/test");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        // OFF: previous on the first track leaves it playing untouched.
        send(service.getPreviousAction(), -1);
        broadcasts.clear();
        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(broadcasts.isEmpty());
        // ONE_TRACK: the same track starts again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, next keeps index 0 yet still sends TRACK_CHANGED, so the track is
        // restarted rather than ignored.
        send(service.getNextAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertNotNull(last("TRACK_CHANGED"));
        // ALL_TRACKS: previous wraps round to the last track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 0, previous wraps to 3, the remote file; a second previous lands on 2, the
        // live stream, which reports streaming and a duration of -1.
        send(service.getPreviousAction(), -1);
        assertEquals(3, list.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void seeksAndAdvancesOnCompletionUntilTheEnd() {
        Playlist list = playlist("Audio621190/test");
        service.setPlaylist(list);
        // Set before play, so the first track starts 300 ms in and that value appears as the seek
        // position of the POSITION_CHANGED broadcast.
        service.startPosition = 300;
        send(service.getPlayAction(), 0);
        assertEquals(300, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        // From 500 ms into a 1000 ms track, 600 ms of clock reaches the end after about 500 ms;
        // completion moves to index 1, which then has played for at most 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying() && service.getPosition() <= 100);
        // OFF: the end of the last track stops the service.
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
    }

    @Test
    public void playsTheCachedCopyOfARemoteFile() {
        service.setPlaylist(playlist("Audio621190/test"));
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlaying() && !service.isStreaming());
        // The newest player's data source must be the cache's local path for REMOTE, showing that
        // the cached copy is played instead of the URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void aPlayerErrorReachesTheErrorBroadcast() {
        service.setPlaylist(playlist("Audio621190/bad", BAD));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming());
        // 200 ms passes the error scheduled at 100 ms; the service must turn it into an ERROR
        // broadcast naming the URL and then stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Unable to play " + BAD, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsWhenTheManagerHandsTheListOverAndTakesOverItsReloads() {
        // A list with another id is installed first, so the play request below names a playlist
        // the service does not hold.
        service.setPlaylist(playlist("Audio621190/other"));
        Intent load = new Intent("load", null, app, AudioCacheService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio621190/test")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio621190.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Night Groove")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // Because the requested id differs, the service sends the load PendingIntent instead of
        // playing; it shows up as the last started service, with action load, while the service
        // stays stopped and shows the TITLE extra.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("load", started.get(started.size() - 1).getAction());
        assertTrue(service.isStopped());
        assertEquals("Night Groove", service.getNowPlayingText());

        Playlist loaded = playlist("Audio621190/test");
        // The static callback adopts the very instance passed in, sets its current index to the
        // requested 1 and starts playback.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A reload of the same list replaces it and keeps the playing track current.
        Playlist reloaded = playlist("Audio621190/test");
        AudioService.onPlaylistExpanded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A manager that cannot load the list ends the wait with an ERROR.
        service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "Audio621190/gone"), 0, 2);
        // The action is the PLAYLIST_MANAGER_PREFIX extra followed by
        // broadcast.PLAYLIST_NOT_LOADED, sent with the DEFAULT category.
        Intent notLoaded = new Intent(P + "Audio621190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No playlist is loaded", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After the wait has ended with an error, a late load of that id is ignored and the
        // reloaded list stays.
        AudioService.onPlaylistLoaded(playlist("Audio621190/gone"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
    }
}
