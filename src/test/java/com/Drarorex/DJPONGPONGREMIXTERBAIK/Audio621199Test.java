/*
 * Drives the Audio621199 screen, whose rows are two asset tracks, a remote file and a live stream,
 * through the shared ScreenHarness. Unlike the other screen tests there is no @Before: each test
 * calls open() itself, so some can add tags or cache records before the screen starts. The
 * downloader's answers are played back by the downloader helper as local broadcasts, so the cache
 * flow can be driven step by step. Rotation on a short screen checks that the list position is
 * kept across recreation and across a fresh start.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio621199 (two asset tracks, a remote file and the live stream) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621199Test extends ScreenHarness<Audio621199> {
    /**
     * URL of row 2, the remote file; tags, cache records and share texts are keyed on it.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";

    public Audio621199Test() {
        super(Audio621199.class, "metadataTask");
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        open();
        // Row order here is "Night Groove" first, then "Opening Beat", unlike Audio621198.
        assertOpened("Remix Playlist 8", "Night Groove", "Opening Beat", "Remote Remix One", "Live Remix Radio");
        assertEquals("Audio621199/playlist_1068823_417767_621199", audio.getPlaylist().id);
        // No feed in this list: no refresh action; "go to current track" only says so.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        // The expected toast is read from the string resource instead of a literal.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPrevNextStopSeekDriveTheService() {
        open();
        // Row 1 is "Opening Beat"; prev then moves to "Night Groove" at row 0.
        tapPlaysAndTheControlsDriveTheService(1);
        assertEquals("Opening Beat", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Night Groove", audio.getCurrentItem().title);
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndRestored() {
        open();
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoOfAnAssetARemoteTrackAndTheLiveStream() throws Exception {
        // The tags are added before open(), which this class leaves to each test.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        choose(1, 6);
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
        // The asset has no artist tag, so the field stays null.
        assertNull(trackInfo(R.id.artist_text));
        closeInfoDialog();
        choose(2, 6);
        assertEquals("Remote Remix One", trackInfo(R.id.title_text));
        assertEquals("Remote Album", trackInfo(R.id.album_text));
        // The year tag is shown as given, "1999".
        assertEquals("1999", trackInfo(R.id.year_text));
        closeInfoDialog();
        // The stub server stands for the station; the song is its first file.
        assertEquals("Live Remix Radio\n\nremote1", assertLiveStatusPageShown(3));
    }

    @Test
    public void aFailedStatusPageIsKeptAndNotFetchedAgainAndAMissingAssetStillShowsTheTrack() throws Exception {
        open();
        String dead = assertFailedStatusPageIsKept(3);
        assertEquals("Live Remix Radio", trackInfo(R.id.title_text));
        // This screen keeps the failed page's address in lastInfoUrl.
        assertEquals(dead, activity.lastInfoUrl);
        closeInfoDialog();
        // An asset that cannot be opened shows the track's own title and description.
        playlist().folder = "missing";
        choose(0, 6);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() throws Exception {
        open();
        allowWriteSettings(false);
        choose(1, 1);
        assertEquals(1, grantSoundSteps()[1]);
        // The service is started with the chosen row's AudioItem as a parcelable extra.
        assertEquals("Opening Beat", ((AudioItem) startedOf(SetRingtoneService.class).getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Both steps done: the alarm is set at once; a live stream and a missing storage only toast.
        choose(0, 3);
        // Choice 3 arrives as TYPE_ALARM in the ringtone type extra.
        assertEquals(RingtoneManager.TYPE_ALARM, startedOf(SetRingtoneService.class).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        // The recorded starts are cleared, so the final null check shows that neither of the next
        // two choices started the service.
        started.clear();
        choose(3, 2);
        String sound = activity.getString(R.string.notification_sound);
        // The message is the string resource formatted with the sound's name.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, sound), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, sound), ShadowToast.getTextOfLatestToast());
        assertNull(startedOf(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        String[] shared = shareRowThenWhatIsPlaying(2, 3);
        assertEquals("Listening to Remote Remix One " + REMOTE, shared[0]);
        // What is playing here is the live stream, and it is shared with its /live address.
        assertEquals("Listening to Live Remix Radio http://localhost:8765/live", shared[1]);
    }

    /** What the downloader answers to a request the cache service sent it. */
    private void downloader(String event, Intent request) {
        // The event broadcast copies every extra of the request, so the cache service can match it
        // to its download.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast." + event).putExtras(request));
        // deliver() lets the receivers run before the caller checks the cache.
        deliver();
    }

    @Test
    public void popupDownloadsCancelsPlaysAndDeletesAndTheRowsFollowTheSyncedCache() throws Exception {
        // A kept record says REMOTE is downloaded, but its file is gone: the sync on start drops the flag.
        cache.setCurrentFile(PlaylistAdapter.CACHE_FILENAME);
        cache.setItemFlag(REMOTE, true);
        cache.getItem(REMOTE).fileName = "remote1.wav";
        open();
        // The sync finds no file for the record and drops its downloaded flag.
        finish("cacheSyncTask");
        assertFalse(cache.getItem(REMOTE).pinned);

        popup(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        assertFalse(startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        popup(2, 13);
        // The cancel request is answered with CANCELLED, as the downloader would answer.
        downloader("CANCELLED", startedOf(FileDownloader.class));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).state);
        // Download and play: once the file is there, the track plays.
        popup(2, 11);
        Intent download = startedOf(FileDownloader.class);
        // The file is created at the path the request names, so the DOWNLOADED answer points at a
        // real file.
        File file = new File(download.getStringExtra(P + "extra.TO_PATH"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        downloader("DOWNLOADED", download);
        assertEquals("Remote Remix One", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        // Choice 19 deletes the cached file; waitFor holds until it is gone from disk.
        popup(2, 19);
        waitFor(() -> !file.exists());
        assertFalse(cache.getItem(REMOTE).pinned);

        // Row 1 is used for the popup play, pause, restart and stop checks.
        assertPopupPlaysPausesRestartsAndStops(1);
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void anOpenTrackInfoDialogTheListPositionAndTheModesSurviveRotation() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        choose(0, 6);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        // On this short screen fewer rows fit; the list is scrolled to the third.
        rows().scrollToPositionWithOffset(2, 0);
        // idle() lets the scroll settle before recreation reads the position.
        idle();
        recreate();
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
        assertEquals(2, rows().findFirstVisibleItemPosition());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // The screen keeps the position itself: the next start comes back to it too.
        close();
        open();
        assertEquals(2, rows().findFirstVisibleItemPosition());
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        open();
        assertChoiceForAMissingTrackToasts(4);
    }
}
