/*
 * Drives the Audio621198 screen, whose list has two asset tracks (rows 0 and 1) and a remote file
 * (row 2) and no feed, through the shared ScreenHarness after an @Before open. The tests check the
 * opening rows and menu, the controls, the modes, track info with its progress dialog, the status
 * page of a row turned into a live stream, sound settings with their grant steps and failures,
 * sharing, popup download, cancel and autoplay through the cache, cache sync, recreation and a
 * choice for an absent row.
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
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio621198 (two asset tracks and a remote file) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621198Test extends ScreenHarness<Audio621198> {
    /**
     * URL of row 2, the remote file on the stub server; the metadata, share and download tests key
     * on it.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote2.wav";

    public Audio621198Test() {
        // "trackInfoTask" is the task name handed to the harness for this screen.
        super(Audio621198.class, "trackInfoTask");
    }

    @Before
    public void openScreen() {
        open();
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        // The list's title comes first, then the three row titles in order.
        assertOpened("Remix Playlist 7", "Opening Beat", "Night Groove", "Remote Remix Two");
        // No feed in this list: no refresh action; "go to current track" only says so.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The audio service holds this id; the popup download test expects the same id inside the
        // play intent.
        assertEquals("Audio621198/playlist_1068823_417767_621198", audio.getPlaylist().id);
    }

    @Test
    public void tapPlaysPauseBlinksPrevNextStopAndSeekDriveTheService() {
        // Row 1 is "Night Groove"; prev then moves to row 0.
        tapPlaysAndTheControlsDriveTheService(1);
        click(R.id.prev);
        assertEquals("Opening Beat", audio.getCurrentItem().title);
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatToastShowTheirIconsAndAreKeptForTheNextStart() {
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoShowsTheTagsAndPrefersTheTagTitle() throws Exception {
        DataSource asset = taggedAssets();
        // Here a title tag on the asset wins over the list's title; Audio621200 keeps the list's
        // title for the same kind of tag.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Beat");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        choose(0, 6);
        // The second dialog shown is a ProgressDialog, so track info is loaded behind a progress
        // dialog before the info dialog appears.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        assertEquals("Tagged Beat", trackInfo(R.id.title_text));
        assertEquals("Asset Artist", trackInfo(R.id.artist_text));
        // The asset carries no album tag, so the album field stays null rather than showing empty
        // text.
        assertNull(trackInfo(R.id.album_text));
        // The description is not a tag; it comes from the list's own entry.
        assertEquals("Bundled track", trackInfo(R.id.description_text));
        closeInfoDialog();
        // A remote file without a title tag keeps the list's title.
        choose(2, 6);
        assertEquals("Remote Remix Two", trackInfo(R.id.title_text));
        assertEquals("Remote Album", trackInfo(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        assertEquals("Remote Remix Two\n\nremote1", assertLiveStatusPageShown(2));
        String dead = assertFailedStatusPageIsKept(2);
        // This screen keeps the failed page in lastBadHtml.
        assertEquals(dead, activity.lastBadHtml);
        assertEquals("Remote Remix Two", trackInfo(R.id.title_text));
        // An asset that cannot be opened still ends with the info dialog in place of the progress.
        closeInfoDialog();
        // Pointing the playlist at a folder named "missing" makes the asset impossible to open.
        playlist().folder = "missing";
        choose(0, 6);
        // No dialog with id 3 is left open, and the info dialog falls back to the row's title.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        // Write-settings starts refused, so the ringtone choice (1) for row 1 goes through the
        // grant steps first.
        allowWriteSettings(false);
        choose(1, 1);
        assertArrayEquals(new int[] {50, 1}, grantSoundSteps());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both grants held the alarm is set at once; missing storage and a live stream only toast.
        choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the row's type changes, so the same URL is now treated as a live stream.
        playlist().getItem(2).type = AudioItem.TrackType.STREAM;
        choose(2, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refused choice set a notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        String[] shared = shareRowThenWhatIsPlaying(2, 2);
        // A plain remote file with no album or year shares just its title and URL.
        assertEquals("Listening to Remote Remix Two " + REMOTE, shared[0]);
        // The second share uses the service's now-playing text followed by the playing row's URL.
        assertEquals("Listening to " + audio.getNowPlayingText() + " " + REMOTE, shared[1]);
    }

    @Test
    public void popupDownloadsCancelsAndDownloadsThenPlaysTheRemoteTrack() throws Exception {
        // A download long enough to be cancelled: the remote row points at the endless stream.
        AudioItem remote = playlist().getItem(2);
        // The assignment changes the row's URL and keeps it in endless, so the cache can be
        // queried by that key later.
        String endless = remote.uri = "http://localhost:8765/live";
        popup(2, 12);
        // Choice 12 downloads without autoplay: the downloader is asked with AUTOPLAY false.
        assertFalse(startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(endless).state);
        // While queued the popup offers cancelling instead.
        popup(2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedOf(FileDownloader.class).getAction());
        // runStarted runs the started services until the cache marks the download CANCELLED.
        runStarted(() -> cache.getItem(endless).state == CacheItem.CacheState.CANCELLED);

        // Putting back the real remote file lets the next download finish.
        remote.uri = REMOTE;
        popup(2, 11);
        // Choice 11 downloads and plays: the request carries a PendingIntent whose saved intent
        // names this playlist.
        PendingIntent play = startedOf(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        assertEquals("Audio621198/playlist_1068823_417767_621198",
                shadowOf(play).getSavedIntent().getStringExtra(P + "extra.PLAYLIST_ID"));
        // Once stored, the cache fires the play intent and the service plays the row.
        runStarted(() -> audio.isPlaying());
        // A finished download leaves the item pinned in the cache.
        assertTrue(cache.getItem(REMOTE).pinned);
        assertEquals("Remote Remix Two", audio.getCurrentItem().title);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        assertPopupPlaysPausesRestartsAndStops(0);
        // Row 0, "Opening Beat", is the one left as current item after the popup's play, pause,
        // restart and stop.
        assertEquals("Opening Beat", audio.getCurrentItem().title);
    }

    @Test
    public void rowsFollowTheCacheOnceTheSyncTaskRanAndTheCachedFileCanBeDeleted() throws Exception {
        // Row 2 and "cacheSyncTask" name the remote row and the task whose completion makes the
        // rows follow the cache.
        assertSyncFollowsTheFileAndDeleteRemovesIt(2, "cacheSyncTask");
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        // One tap on shuffle gives SHUFFLE, checked after recreation.
        click(R.id.indicator_shuffle);
        choose(1, 6);
        trackInfo(R.id.title_text);
        recreate();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        assertChoiceForAMissingTrackToasts(4);
    }
}
