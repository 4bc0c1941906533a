package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * Audio621192 started from its launcher entry with its services bound (ScreenHarness9293, in
 * Audio621193Test.java). Its list holds a podcast feed, which its manager expands from the stub
 * server on port 8765, the port the shipped feed URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621192Test extends ScreenHarness9293<Audio621192> {
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";
    private static final String ID = "Audio621192/playlist_1068823_417767_621192";
    private StubServer server;

    public Audio621192Test() {
        super(Audio621192.class, "infoTask");
    }

    @Before
    public void startServer() throws Exception {
        serve(new File("stubs/audio"));
    }

    /** Serves the folder on port 8765; another run on this host may hold the port a while. */
    private void serve(File folder) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = StubServer.start(8765, folder);
            } catch (BindException e) {
                if (tries > 200) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String rowTitle(Audio621192 activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static int rowCount(Audio621192 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void opensThroughItsManagerWithTitleRowsControlsAndAnEmptyAdSlot() {
        Audio621192 activity = open();
        assertEquals("Remix Playlist 3", activity.getSupportActionBar().getTitle().toString());
        // No saved list yet: LOAD answers NOT_FOUND, so the screen has the feed expanded.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(3, rowCount(activity));
        assertEquals("Opening Beat", rowTitle(activity, 0));
        assertEquals("remote1", rowTitle(activity, 1));
        assertEquals(ID, audio.getPlaylist().id);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPrevNextStopSeekDriveTheService() {
        Audio621192 activity = open();
        row(activity, 0).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals(audio.getNowPlayingText(), text(activity, R.id.track_title));
        assertEquals("2:00", text(activity, R.id.time_total));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(activity, R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("1:15", text(activity, R.id.time_current));
        assertTrue(audio.getPosition() >= 75000);

        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        click(activity, R.id.next);
        assertEquals("remote1", audio.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        menu(activity, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndRestored() {
        Audio621192 activity = open();
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(activity));
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(activity));
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.shuffle_mode_on);
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        controller.pause().stop().destroy();

        Audio621192 again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ReflectionHelpers.<Playlist>getField(again, "playlist").shuffleMode);
        Menu options = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteTrack() throws Exception {
        // The screen opens its own descriptor for the asset: every descriptor names the asset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        Audio621192 activity = open();
        choose(activity, 0, 6);
        assertEquals("1999", trackInfo(activity, R.id.year_text));
        activity = open();
        choose(activity, 1, 6);
        assertEquals("Remote Artist", trackInfo(activity, R.id.artist_text));
        assertEquals("remote1", trackInfo(activity, R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        Audio621192 activity = withLiveStream(open(), ID, "http://localhost:8765/live");
        choose(activity, 0, 6);
        assertTrue(trackInfo(activity, R.id.title_text).startsWith("Remix Radio" + System.lineSeparator()));
        assertTrue(trackInfo(activity, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));

        String dead = "http://localhost:1/live";
        activity = withLiveStream(open(), ID, dead);
        choose(activity, 0, 6);
        assertEquals("Remix Radio", trackInfo(activity, R.id.title_text));
        assertEquals(dead, activity.lastBadHtml);
        assertNull(activity.pendingTrack);
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void notificationSoundAsksForWriteSettingsThenStorageThenTheServiceSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        Audio621192 activity = open();
        choose(activity, 0, 2);
        Intent set = grantSoundSteps(activity);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("audio", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        runSetRingtoneService(set, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void aLiveStreamOrAMissingStorageCannotBecomeASound() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio621192 activity = open();
        choose(withLiveStream(activity, ID, "http://localhost:8765/live"), 0, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedOf(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio621192 activity = open();
        choose(activity, 1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches("Listening to remote1 \\(.+\\) " + REMOTE));
        row(activity, 1).performClick();
        deliver();
        menu(activity, R.id.share);
        assertEquals("Listening to " + audio.getNowPlayingText() + " " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsWhileTheManagerExpandsTheFeedAgainAndShowsTheNewRows() throws Exception {
        File folder = Files.createTempDirectory("feed").toFile();
        Files.copy(new File("stubs/audio/remote1.wav").toPath(), new File(folder, "remote1.wav").toPath());
        serve(folder);
        Audio621192 activity = open();
        assertEquals(2, rowCount(activity));
        Files.copy(new File("stubs/audio/remote2.wav").toPath(), new File(folder, "remote2.wav").toPath());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        managerActions.clear();
        deliver();
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rowCount(activity));
        assertEquals("remote2", rowTitle(activity, 2));
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDownloadAndPlayDownloadAndCancelReachTheCache() {
        Audio621192 activity = open();
        popup(activity, 1, 11);
        Intent download = startedOf(FileDownloader.class);
        assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(ID, play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(P + "Audio621192.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        started.clear();
        popup(activity, 1, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedOf(FileDownloader.class).getAction());
        started.clear();
        popup(activity, 2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://localhost:8765/audio/remote2.wav").state);
    }

    @Test
    public void theCacheSyncShowsWhatTheCacheHoldsAndDeleteRemovesTheFile() throws Exception {
        Audio621192 activity = open();
        String remote2 = "http://localhost:8765/audio/remote2.wav";
        AudioCacheMap map = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        map.setFileName(remote2, "gone.wav");
        map.setDownloaded(remote2, true);
        map.setFileName(REMOTE, "here.wav");
        map.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        File here = new File(map.getFilePath(REMOTE));
        here.getParentFile().mkdirs();
        assertTrue(here.createNewFile());
        // Leaving the screen and coming back binds the cache again, which runs the sync.
        controller.pause().stop().restart().resume();
        deliver();
        finish(activity, "syncTask");
        assertTrue(map.getItem(REMOTE).pinned);
        assertFalse(map.getItem(remote2).pinned);
        popup(activity, 1, 19);
        waitFor(() -> !here.exists());
        assertFalse(map.getItem(REMOTE).pinned);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        Audio621192 activity = open();
        popup(activity, 1, 14);
        assertTrue(audio.isPlaying());
        popup(activity, 1, 16);
        assertTrue(audio.isPaused());
        audio.seekTo(30000);
        map().setIntValue(REMOTE, 30000);
        popup(activity, 1, 18);
        assertEquals(0, audio.getPosition());
        assertEquals(0, map().getItem(REMOTE).intValue);
        popup(activity, 1, 17);
        assertTrue(audio.isStopped());
    }

    private static AudioCacheMap map() {
        return AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void recreationKeepsTheTrackInfoDialogTheListPositionAndTheModes() throws Exception {
        Audio621192 activity = open();
        rows(activity).scrollToPositionWithOffset(2, 0);
        shadowOf(getMainLooper()).idle();
        int firstRow = rows(activity).findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        click(activity, R.id.indicator_repeat);
        choose(activity, 2, 6);
        assertEquals("remote2", trackInfo(activity, R.id.title_text));
        controller.recreate();
        deliver();
        Audio621192 again = controller.get();
        assertTrue(again != activity && again.showingTrackInfo);
        assertEquals("remote2", trackInfo(again, R.id.title_text));
        assertEquals(firstRow, rows(again).findFirstCompletelyVisibleItemPosition());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ReflectionHelpers.<Playlist>getField(again, "playlist").repeatMode);
    }

    @Test
    public void aChoiceBeforeTheManagerHandsOverTheListIsToasted() {
        Audio621192 activity = start();
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
