/*
 * Robolectric tests of the Audio621200 screen, built on ScreenHarness. Each test opens the screen;
 * delivering what it started runs the playlist manager, which loads and expands the feed. The
 * tests then act as a user through rows, context menus, popups and the options menu, and check the
 * bound AudioService, the cache map and the dialogs. The harness resets the stub server, services
 * and cache before and after every test, so no state passes between tests.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio621200 (an asset track and a podcast feed) started from its launcher entry; its manager
 * loads, then expands the feed into one row per episode.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621200Test extends ScreenHarness<Audio621200> {
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";
    /**
     * The id the expanded list carries; the download-and-play request must name it so the service
     * that holds this list plays the episode.
     */
    private static final String ID = "Audio621200/playlist_1068823_417767_621200";

    public Audio621200Test() {
        // The field holding the running track-info fetch, which trackInfo waits on and
        // assertFailedStatusPageIsKept expects to stay null.
        super(Audio621200.class, "metadataTask");
    }

    @Before
    public void openScreen() {
        open();
    }

    @Test
    public void opensWithTheFeedExpandedIntoRows() {
        assertOpened("Remix Playlist 9", "Opening Beat", "remote1", "remote2");
        // Expanded, then saved for the next start.
        assertEquals(PlaylistStatus.SAVED, Audio621200_PlaylistManager.readStatus(activity));
        assertEquals(ID, audio.getPlaylist().id);
    }

    @Test
    public void refreshSpinsUntilTheFeedIsExpandedAgain() {
        // Fetched before the click: the manager's intents are only recorded until deliver() runs
        // them, so the spinner must still be showing in between.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("remote2", rowTitle(2));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysPauseBlinksPrevNextStopAndSeekDriveTheService() {
        // Row 0 is the asset track; the next and back steps need row 1 to exist.
        tapPlaysAndTheControlsDriveTheService(0);
        assertEquals("Opening Beat", audio.getCurrentItem().title);
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatToastShowTheirIconsAndAreKeptForTheNextStart() {
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoShowsTheTagsUnderTheListsTitle() throws Exception {
        // Every bundled clip reads as this one source, so the tags added to it are the asset
        // track's tags.
        DataSource asset = taggedAssets();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Beat");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        choose(0, 6);
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        // The progress dialog (id 3) is gone once the fetch has ended.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("1999", trackInfo(R.id.year_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
        closeInfoDialog();
        choose(1, 6);
        assertEquals("remote1", trackInfo(R.id.title_text));
        assertEquals("Remote Artist", trackInfo(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        // With row 1 made a live stream, the title shows the row's title, a blank line, then the
        // song the status page names.
        assertEquals("remote1\n\nremote1", assertLiveStatusPageShown(1));
        String dead = assertFailedStatusPageIsKept(1);
        assertEquals("remote1", trackInfo(R.id.title_text));
        // The screen remembers the dead station's address, which is why the second request opens
        // without a fetch.
        assertEquals(dead, activity.lastFailedSource);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        allowWriteSettings(false);
        choose(0, 1);
        // The request codes of the write-settings page and of the storage permission request, in
        // that order.
        assertArrayEquals(new int[] {50, 1}, grantSoundSteps());
        // SetRingtoneService runs inside deliver(), so the default ringtone is really written.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 is a remote episode; typing it as a stream makes the screen refuse it as a
        // notification sound.
        playlist().getItem(1).type = AudioItem.TrackType.STREAM;
        choose(1, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        String[] shared = shareRowThenWhatIsPlaying(1, 0);
        // Album first, then the year of the episode, then its address.
        assertTrue(shared[0].startsWith("Listening to remote1 (Stub Remix Podcast, "));
        assertTrue(shared[0].endsWith(") " + REMOTE));
        assertEquals("Listening to " + audio.getNowPlayingText(), shared[1]);
    }

    @Test
    public void popupDownloadsCancelsAndDownloadsThenPlaysAnEpisodeOfThisList() throws Exception {
        // A download long enough to be cancelled: the episode points at the endless stream.
        String endless = playlist().getItem(2).uri = "http://localhost:8765/live";
        // Group 12 downloads without playing, so the autoplay extra must be false.
        popup(2, 12);
        assertFalse(startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        popup(2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedOf(FileDownloader.class).getAction());
        // The endless stream never completes, so only the cancel can move the record to CANCELLED.
        runStarted(() -> cache.getItem(endless).state == CacheItem.CacheState.CANCELLED);

        // The play intent names this list by its id, so the service that holds it plays the episode.
        popup(1, 11);
        PendingIntent play = startedOf(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        assertEquals(ID, shadowOf(play).getSavedIntent().getStringExtra(P + "extra.PLAYLIST_ID"));
        // The downloader really fetches remote1 from the stub server; the autoplay intent then
        // starts it in this list.
        runStarted(() -> audio.isPlaying());
        assertTrue(cache.getItem(REMOTE).pinned);
        assertEquals("remote1", audio.getCurrentItem().title);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        assertPopupPlaysPausesRestartsAndStops(0);
    }

    @Test
    public void rowsFollowTheCacheOnceTheSyncTaskRanAndTheCachedFileCanBeDeleted() throws Exception {
        // This screen keeps its cache sync task in "cacheSyncTask".
        assertSyncFollowsTheFileAndDeleteRemovesIt(1, "cacheSyncTask");
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        click(R.id.indicator_repeat);
        choose(0, 6);
        trackInfo(R.id.title_text);
        recreate();
        assertTrue(activity.trackInfoShowing);
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        // After recreation the rows still come from the expanded feed.
        assertEquals("remote2", rowTitle(2));
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        // Group 4 is the share entry; the harness's item id 9 lies past the three rows, so the
        // screen only toasts.
        assertChoiceForAMissingTrackToasts(4);
    }
}
