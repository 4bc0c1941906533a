/*
 * Robolectric tests drive Audio621194, a three-row list of two asset tracks and a live stream,
 * through the shared ScreenHarness helpers. @Before opens the screen, so every test starts with it
 * shown. The tests cover controls, modes, asset tags and the stream's status page, both fetched
 * and failed. They also cover setting ringtone, alarm and notification sounds, checked through
 * RingtoneManager's defaults, along with sharing, the popup, a cache sync that fixes stale states,
 * and recreation with the info dialog open.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio621194 (two asset tracks and a live stream) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621194Test extends ScreenHarness<Audio621194> {
    public Audio621194Test() {
        // Passes the screen class and the name "trackInfoTask" to the harness.
        super(Audio621194.class, "trackInfoTask");
    }

    @Before
    public void openScreen() {
        open();
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        assertOpened("Remix Playlist 5", "Night Groove", "Opening Beat", "Live Remix Radio");
        // The list has no feed, so there is no refresh action.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The playlist id ends in this screen's number, 621194.
        assertEquals("Audio621194/playlist_1068823_417767_621194", audio.getPlaylist().id);
    }

    @Test
    public void tapPlaysPauseBlinksPrevNextStopAndSeekDriveTheService() {
        // Row 1, "Opening Beat", is played; prev then returns to row 0, "Night Groove".
        tapPlaysAndTheControlsDriveTheService(1);
        assertEquals("Opening Beat", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Night Groove", audio.getCurrentItem().title);
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatToastShowTheirIconsAndAreKeptForTheNextStart() {
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Both tags go on one descriptor source. No album is set, so the album view stays empty.
        DataSource source = taggedAssets();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0, 6);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals("Asset Artist", trackInfo(R.id.artist_text));
        assertEquals("1999", trackInfo(R.id.year_text));
        assertNull(trackInfo(R.id.album_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // Row 2 is the stream. A fetched page leaves no bad page recorded.
        assertEquals("Live Remix Radio\n\nremote1", assertLiveStatusPageShown(2));
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void aFailedStatusPageIsKeptAndNotAskedForAgain() throws Exception {
        // After the failed fetch the dialog still opens with the stream's title, and the dead page
        // is remembered.
        String dead = assertFailedStatusPageIsKept(2);
        assertEquals("Live Remix Radio", trackInfo(R.id.title_text));
        assertEquals(dead, activity.lastBadHtml);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        allowWriteSettings(false);
        // Ringtone on row 0 starts with write-settings denied and passes the grant steps before
        // the default ringtone is set.
        choose(0, 1);
        assertEquals(1, grantSoundSteps()[1]);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both grants held the alarm is set at once; a live stream and missing storage only toast.
        choose(1, 3);
        // Both grants are already held, so the alarm on row 1 is set with no further steps.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        choose(2, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // The refused notification choice leaves no default notification sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        String[] shared = shareRowThenWhatIsPlaying(2, 0);
        // The stream's row share ends with its URL.
        assertEquals("Listening to Live Remix Radio http://localhost:8765/live", shared[0]);
        // What-is-playing shares the playing asset's title with no URL.
        assertEquals("Listening to Night Groove", shared[1]);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        assertPopupPlaysPausesRestartsAndStops(1);
        // After the popup sequence on row 1, that row's track is the current item.
        assertEquals("Opening Beat", audio.getCurrentItem().title);
    }

    @Test
    public void theCacheSyncTaskBringsTheRecordsInLineWithThePlayer() throws Exception {
        String live = "http://localhost:8765/live";
        row(1).performClick();
        deliver();
        // The stream is marked PLAYING by hand, although the asset in row 1 is what plays, so the
        // sync has a stale record to correct.
        map().setState(live, CacheItem.CacheState.PLAYING);
        // The task runs when the screen comes back and the cache service is bound again.
        comeBack();
        finish("cacheSyncTask");
        // The stream is not the current track; the playing asset is marked as such.
        assertEquals(CacheItem.CacheState.STOPPED, map().getState(live));
        // The asset's cache record is keyed by its file name, not a URL.
        assertEquals(CacheItem.CacheState.PLAYING, map().getState("track1.wav"));
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        click(R.id.indicator_shuffle);
        choose(1, 6);
        trackInfo(R.id.title_text);
        // The shuffle mode and the open info dialog both outlive recreation.
        recreate();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        // The storage grant is given before the missing-track choice is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertChoiceForAMissingTrackToasts(2);
    }
}
