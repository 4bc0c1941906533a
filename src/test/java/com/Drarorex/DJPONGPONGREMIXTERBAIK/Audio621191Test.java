package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio621191 (two asset tracks, a remote file and the live stream, the first two swapped from Audio621190) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621191Test extends ScreenHarness<Audio621191> {
    private static final String REMOTE = "http://localhost:8765/audio/remote2.wav";

    public Audio621191Test() {
        super(Audio621191.class, "trackInfoTask");
    }

    @Before
    public void openScreen() {
        open();
    }

    @Test
    public void opensWithTitleRowsControlsAndEmptyAdSlot() {
        assertOpened("Remix Playlist 2", "Night Groove", "Opening Beat", "Remote Remix Two", "Live Remix Radio");
        // The list has no feed: no refresh action; "go to current track" only says so.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        tapPlaysAndTheControlsDriveTheService(1);
        assertEquals("Opening Beat", text(R.id.track_title));
        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatToastAreKeptAndComeBack() {
        assertModesAreToastedAndKept();
    }

    @Test
    public void trackInfoOfAnAssetTrackSwapsTheProgressForTheInfoDialog() throws Exception {
        choose(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfTheLiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(2, 6);
        assertEquals("Remote Remix Two", trackInfo(R.id.title_text));
        // Audio621191TrackInfoCallback fills the artist, album and year the fetch found.
        assertEquals("Band", trackInfo(R.id.artist_text));
        assertEquals("Remote track", trackInfo(R.id.description_text));
        closeInfoDialog();
        assertEquals("Live Remix Radio\n\nremote1", assertLiveStatusPageShown(3));
    }

    @Test
    public void failingFetchesEndWithTheProgressDialogGone() throws Exception {
        // Restored with no pending item.
        activity.showDialog(3);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        // The asset cannot be opened: the info dialog opens with what the item itself holds.
        playlist().folder = "missing";
        choose(1, 6);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        closeInfoDialog();
        // The status page cannot be had: the stream is remembered and its info shown without it.
        String dead = assertFailedStatusPageIsKept(3);
        assertEquals("Live Remix Radio", trackInfo(R.id.title_text));
        assertEquals(dead, activity.lastBadHtml);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        allowWriteSettings(false);
        choose(1, 1);
        assertEquals(1, grantSoundSteps()[1]);
        Intent set = startedOf(SetRingtoneService.class);
        assertEquals(1, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("audio", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("Opening Beat", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        // Both permissions held, the alarm is set at once; a live stream and missing storage only toast.
        choose(0, 3);
        assertEquals(4, startedOf(SetRingtoneService.class).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        choose(3, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        String[] shared = shareRowThenWhatIsPlaying(2, 1);
        assertEquals("Listening to Remote Remix Two " + REMOTE, shared[0]);
        assertEquals("Listening to Opening Beat", shared[1]);
    }

    @Test
    public void popupPlaybackEntriesDriveTheService() {
        assertPopupPlaysPausesRestartsAndStops(0);
    }

    @Test
    public void popupDownloadAndPlayThenCancelGoThroughTheCacheService() {
        assertDownloadAndPlayCancelAndDownload(2);
    }

    @Test
    public void theSyncTaskFixesTheCacheAndThePopupDownloadsAndDeletes() throws Exception {
        assertSyncFollowsTheFileAndDeleteRemovesIt(2, "cacheTask");
    }

    @Test
    public void recreationKeepsTheTrackInfoAndTheModes() throws Exception {
        click(R.id.indicator_shuffle);
        choose(0, 6);
        trackInfo(R.id.title_text);
        recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertTrue(activity.showingTrackInfo);
        // A device shows the kept dialog again by itself; Robolectric keeps no managed dialogs.
        activity.showDialog(2);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertChoiceForAMissingTrackToasts(2);
    }
}
