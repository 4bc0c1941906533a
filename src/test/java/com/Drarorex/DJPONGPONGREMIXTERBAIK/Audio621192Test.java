/*
 * Robolectric tests drive Audio621192 through the shared ScreenHarness helpers and check shadowed
 * menus, toasts, dialogs, started service intents and cache records. There is no @Before here, so
 * each test calls open(), or start() where the playlist must not be there yet. The list is one
 * asset track plus a podcast feed that the screen's manager expands, so tests also check the
 * manager's LOAD and EXPAND actions. A refresh test serves a temporary folder and grows it between
 * expansions, and the recreation test runs on a small screen so the list has a scroll position to
 * keep.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio621192 (an asset track and a podcast feed) started from its launcher entry. Its manager
 * expands the feed from the stub server on port 8765, the port the shipped feed URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621192Test extends ScreenHarness<Audio621192> {
    /**
     * URL of the first feed entry, row 1. The share, tag, cache-position and download checks below
     * are keyed on it.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";
    /**
     * Playlist id the screen is expected to end up with after the manager hands the list over.
     */
    private static final String ID = "Audio621192/playlist_1068823_417767_621192";

    public Audio621192Test() {
        // Passes the screen class and the name "infoTask" to the harness.
        super(Audio621192.class, "infoTask");
    }

    @Test
    public void opensThroughItsManagerWithTitleRowsControlsAndAnEmptyAdSlot() {
        open();
        // Four rows: the asset "Opening Beat" and the two feed entries "remote1" and "remote2" the
        // expansion produced.
        assertOpened("Remix Playlist 3", "Opening Beat", "remote1", "remote2");
        // No saved list yet: LOAD answers NOT_FOUND, so the screen has the feed expanded.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(ID, audio.getPlaylist().id);
        // Unlike the feedless screens, this list has a refresh item, and it is visible.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPrevNextStopSeekDriveTheService() {
        open();
        // Row 0 is the asset track.
        tapPlaysAndTheControlsDriveTheService(0);
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndRestored() {
        open();
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteTrack() throws Exception {
        // The screen opens its own descriptor for the asset: every descriptor names the asset here.
        ShadowMediaMetadataRetriever.addMetadata(taggedAssets(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The remote tag is keyed by URL, so it only shows for row 1. The asset's year comes from
        // the descriptor set up just above.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        open();
        choose(0, 6);
        assertEquals("1999", trackInfo(R.id.year_text));
        closeInfoDialog();
        // The first info dialog is closed before the remote row's info is asked for.
        choose(1, 6);
        assertEquals("Remote Artist", trackInfo(R.id.artist_text));
        assertEquals("remote1", trackInfo(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        open();
        // The returned text is the row title, a blank line, then the page text; here both are
        // "remote1".
        assertEquals("remote1\n\nremote1", assertLiveStatusPageShown(1));
        String dead = assertFailedStatusPageIsKept(1);
        assertEquals("remote1", trackInfo(R.id.title_text));
        assertEquals(dead, activity.lastBadHtml);
        // After the failed page fetch nothing is left pending.
        assertNull(activity.pendingTrack);
    }

    @Test
    public void notificationSoundAsksForWriteSettingsThenStorageThenTheServiceSetsIt() throws Exception {
        // Write-settings starts denied, so the notification-sound choice has to pass both grant
        // steps before the service is started.
        allowWriteSettings(false);
        open();
        choose(0, 2);
        grantSoundSteps();
        Intent set = startedOf(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("audio", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The service run under the test really sets the default notification sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamOrAMissingStorageCannotBecomeASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // A feed entry is forced to STREAM so the live-stream refusal can be reached on this list.
        playlist().getItem(1).type = AudioItem.TrackType.STREAM;
        choose(1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted the alarm choice is refused as well. The final check shows
        // neither refusal started SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedOf(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        String[] shared = shareRowThenWhatIsPlaying(1, 1);
        // A feed row's share has a bracketed part between its title and URL. A pattern is matched,
        // so its contents don't matter here.
        assertTrue(shared[0].matches("Listening to remote1 \\(.+\\) " + REMOTE));
        // What-is-playing shares the now-playing text followed by the remote URL.
        assertEquals("Listening to " + audio.getNowPlayingText() + " " + REMOTE, shared[1]);
    }

    @Test
    public void refreshSpinsWhileTheManagerExpandsTheFeedAgainAndShowsTheNewRows() throws Exception {
        // The served folder first holds only remote1.wav, so the first expansion yields two rows:
        // the asset and one feed entry.
        File folder = Files.createTempDirectory("feed").toFile();
        Files.copy(new File("stubs/audio/remote1.wav").toPath(), new File(folder, "remote1.wav").toPath());
        serve(folder);
        open();
        assertEquals(2, rowCount());
        // remote2.wav is added after opening, so only a second expansion can show a third row.
        Files.copy(new File("stubs/audio/remote2.wav").toPath(), new File(folder, "remote2.wav").toPath());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // The expanded action view marks the refresh as in progress until the manager answers.
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the recorded starts leaves managerActions with only what the refresh asked for.
        started.clear();
        deliver();
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        // Delivering the manager's answer collapses the refresh action again.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rowCount());
        assertEquals("remote2", rowTitle(2));
        // Refreshing starts no playback, so there is still no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDownloadAndPlayDownloadAndCancelReachTheCache() {
        open();
        Intent play = assertDownloadAndPlayCancelAndDownload(1);
        // The play intent names the manager's prefix for the service.
        assertEquals(P + "Audio621192.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        // Popup choice 12 on row 2 queues remote2 in the cache.
        popup(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://localhost:8765/audio/remote2.wav").state);
    }

    @Test
    public void theCacheSyncShowsWhatTheCacheHoldsAndDeleteRemovesTheFile() throws Exception {
        open();
        assertSyncFollowsTheFileAndDeleteRemovesIt(1, "syncTask");
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        open();
        // A restart also forgets the position the cache kept for the remote track.
        map().setIntValue(REMOTE, 30000);
        assertPopupPlaysPausesRestartsAndStops(1);
        // The 30000 set before the restart is back to 0.
        assertEquals(0, map().getItem(REMOTE).intValue);
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void recreationKeepsTheTrackInfoDialogTheListPositionAndTheModes() throws Exception {
        Audio621192 before = open();
        rows().scrollToPositionWithOffset(2, 0);
        idle();
        int firstRow = rows().findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        click(R.id.indicator_repeat);
        choose(2, 6);
        assertEquals("remote2", trackInfo(R.id.title_text));
        // recreate() yields a new instance, and the track-info flag survives into it.
        assertTrue(recreate() != before && activity.showingTrackInfo);
        assertEquals("remote2", trackInfo(R.id.title_text));
        assertEquals(firstRow, rows().findFirstCompletelyVisibleItemPosition());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
    }

    @Test
    public void aChoiceBeforeTheManagerHandsOverTheListIsToasted() {
        // start() instead of open(): the manager has not yet handed the screen a playlist.
        start();
        // A hand-built context item with group 4 stands for a row choice. With no list, it is
        // answered with the no-playlist toast and no activity start.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
