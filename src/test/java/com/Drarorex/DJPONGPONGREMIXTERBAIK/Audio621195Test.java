/*
 * Drives the Audio621195 screen through the shared ScreenHarness, and each test starts from a
 * screen opened in the @Before method. The screen holds an asset track at row 0 and a podcast feed
 * that the playlist manager first tries to LOAD and then EXPANDs into episode rows 1 and 2
 * ("remote1", "remote2"). The tests check playback controls, modes, track info, live status pages,
 * sound settings, sharing, refresh, popup downloads, recreation and a choice for an absent row.
 * The expected texts come from the stub server's feed and files.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio621195 (an asset track and a podcast feed) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621195Test extends ScreenHarness<Audio621195> {
    /**
     * Address of the first episode, row 1, on the stub server; the track info and share tests
     * compare against it.
     */
    private static final String EPISODE = "http://localhost:8765/audio/remote1.wav";

    public Audio621195Test() {
        // The harness gets the screen class and a task name, "metadataTask" here; Audio621198Test
        // passes "trackInfoTask", so the name varies by screen.
        super(Audio621195.class, "metadataTask");
    }

    @Before
    public void openScreen() {
        // Runs before every test, so each test begins with the feed already expanded into rows.
        open();
    }

    @Test
    public void opensByLoadingThenExpandingItsFeed() {
        // No saved list yet: LOAD answers NOT_FOUND, so the screen has the feed expanded, then saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions().subList(0, 2));
        // Reading the status back from the manager's store shows that the expanded list was also
        // saved, not only shown.
        assertEquals(PlaylistStatus.SAVED, Audio621195_PlaylistManager.readStatus(activity));
        assertOpened("Remix Playlist 6", "Opening Beat", "remote1", "remote2");
        // Once opening is done the refresh action view is collapsed; it expands only while a
        // refresh is running, as refreshSpinsWhileTheFeedIsExpandedAgain checks.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void tapPlaysAnEpisodeAndTheControlsDriveTheService() {
        // Row 1 is the first episode, so the title view shows "remote1"; prev then steps back to
        // the asset at row 0.
        tapPlaysAndTheControlsDriveTheService(1);
        assertEquals("remote1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Opening Beat", audio.getCurrentItem().title);
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatToastShowTheirIconsAndAreKeptForTheNextStart() {
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoOfAnAssetAndOfAnEpisodeShowsTheirTagsAndATaggedTitleWins() throws Exception {
        // Tags are keyed by data source: the asset's album comes from taggedAssets() and the
        // episode's tags from its URL, so each dialog sees only its own row's tags.
        ShadowMediaMetadataRetriever.addMetadata(taggedAssets(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        // Choice 6 opens the track info dialog; the asset has no title tag, so the list's "Opening
        // Beat" stays.
        choose(0, 6);
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        assertEquals("Asset Album", trackInfo(R.id.album_text));
        closeInfoDialog();
        // The episode does have a title tag, and "Episode One" replaces the feed's title
        // "remote1".
        choose(1, 6);
        assertEquals("Episode One", trackInfo(R.id.title_text));
        assertEquals("Host", trackInfo(R.id.artist_text));
    }

    @Test
    public void aLiveStreamsStatusPageIsShownAndAFailedOneIsKeptAndNotAskedForAgain() throws Exception {
        // The expected status page is the row's title and the stub's first file name, separated by
        // a blank line.
        assertEquals("remote1\n\nremote1", assertLiveStatusPageShown(1));
        String dead = assertFailedStatusPageIsKept(1);
        // This screen keeps the failed page in lastHtml; the other screens use fields with other
        // names.
        assertEquals(dead, activity.lastHtml);
        assertEquals("remote1", trackInfo(R.id.title_text));
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        // Write-settings starts refused, so choosing a sound has to pass the grant steps before
        // the service is started.
        allowWriteSettings(false);
        choose(1, 2);
        assertEquals(2, grantSoundSteps()[1]);
        // The episode was fetched from the stub server and made the notification sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // With storage removed, the alarm choice (3) for the asset only toasts, and the message
        // names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        String[] shared = shareRowThenWhatIsPlaying(1, 2);
        // The feed gives the episode an album, its channel's itunes:author and a year; this screen
        // lists the album first.
        AudioItem episode = playlist().getItem(1);
        // The episode's artist comes from the channel's itunes:author, which the stub feed gives
        // as "StubServer".
        assertEquals("StubServer", episode.artist);
        // Album and year come from the feed, so the expected text is built from the item's own
        // fields instead of literals.
        assertEquals("Listening to remote1 (" + episode.album + ", StubServer, " + episode.year + ") " + EPISODE, shared[0]);
        assertEquals("Listening to remote2 http://localhost:8765/audio/remote2.wav", shared[1]);
    }

    @Test
    public void refreshSpinsWhileTheFeedIsExpandedAgain() {
        // Starts recorded so far are cleared, so the list below shows a refresh that asks only for
        // EXPAND, with no new LOAD.
        started.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // The spinner stops only after deliver() has run the manager's answer.
        deliver();
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("remote2", rowTitle(2));
        // Nothing has been played yet, so going to the current track only toasts.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDownloadsCancelsAndDeletesAnEpisode() throws Exception {
        Intent play = assertDownloadAndPlayCancelAndDownload(2);
        // The play intent carries the manager's action prefix, which ties it to this screen's
        // manager.
        assertEquals(Audio621195_PlaylistManager.getActionPrefix(), play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        // Once the file is in, the cache service fires the play request: the episode plays.
        audio.onStartCommand(play, 0, 1);
        deliver();
        assertEquals("remote2", audio.getCurrentItem().title);
        assertSyncFollowsTheFileAndDeleteRemovesIt(1, "syncTask");
    }

    @Test
    public void popupPlaysAndStopsARow() {
        assertPopupPlaysPausesRestartsAndStops(0);
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        // One tap on the repeat indicator gives ONE_TRACK, which is checked again after
        // recreation.
        click(R.id.indicator_repeat);
        choose(2, 6);
        trackInfo(R.id.title_text);
        recreate();
        assertTrue(activity.showingTrackInfo);
        assertEquals("remote2", trackInfo(R.id.title_text));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        // Three rows remain after recreation: the expanded list is not lost.
        assertEquals(3, playlist().size());
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        // Write-settings and storage are both granted first, so no grant step comes before the
        // choice for the absent row.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertChoiceForAMissingTrackToasts(1);
    }
}
