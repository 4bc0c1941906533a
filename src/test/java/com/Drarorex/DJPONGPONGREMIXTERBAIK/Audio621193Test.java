/*
 * Robolectric tests drive Audio621193, a four-row list of two asset tracks and two remote files,
 * through the shared ScreenHarness helpers, with each test calling open() itself. They cover
 * playback controls including the previous button, shuffle and repeat modes, and track info from
 * asset and remote tags. They also cover a row treated as a live stream, ringtone grants and
 * refusals, sharing, the popup's cache and download choices, cache sync, and recreation on a small
 * screen. Expected sound types are read back from SetRingtoneService intents and from
 * RingtoneManager's defaults.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio621193 (two asset tracks and two remote files) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621193Test extends ScreenHarness<Audio621193> {
    /**
     * URL of row 2, "Remote Remix One". The share assertion appends it after that title.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";

    public Audio621193Test() {
        // Passes the screen class and the name "metadataTask" to the harness.
        super(Audio621193.class, "metadataTask");
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        open();
        assertOpened("Remix Playlist 4", "Opening Beat", "Night Groove", "Remote Remix One", "Remote Remix Two");
        // This list's id follows the same pattern as the other screens, ending in 621193.
        assertEquals("Audio621193/playlist_1068823_417767_621193", audio.getPlaylist().id);
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPrevNextStopSeekDriveTheService() {
        open();
        // Tapping row 1 plays "Night Groove"; prev then moves the current index back to 0.
        tapPlaysAndTheControlsDriveTheService(1);
        assertEquals("Night Groove", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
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
        ShadowMediaMetadataRetriever.addMetadata(taggedAssets(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        // The album tag is keyed by row 2's URL, so it appears in that row's info and not in the
        // asset's.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        open();
        choose(0, 6);
        assertEquals("Asset Artist", trackInfo(R.id.artist_text));
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        closeInfoDialog();
        choose(2, 6);
        assertEquals("Remote Album", trackInfo(R.id.album_text));
        assertEquals("Remote track", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        open();
        // Row 3 is used as the live stream; the text joins its title, a blank line and the page
        // text "remote1".
        assertEquals("Remote Remix Two\n\nremote1", assertLiveStatusPageShown(3));
        String dead = assertFailedStatusPageIsKept(3);
        assertEquals("Remote Remix Two", trackInfo(R.id.title_text));
        assertEquals(dead, activity.lastBadHtml);
        // A failed page fetch leaves no item pending for track info.
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenTheServiceSetsIt() throws Exception {
        // Write-settings starts denied, so choice 1 (ringtone) goes through both grant steps.
        allowWriteSettings(false);
        open();
        choose(0, 1);
        grantSoundSteps();
        assertEquals(RingtoneManager.TYPE_RINGTONE, startedOf(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The started service sets the default ringtone, which is then readable from
        // RingtoneManager.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrAMissingStorageCannotBecomeASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Removed storage makes choice 2, notification sound, refuse with the no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Storage is mounted again so the next refusal can only come from the stream type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is forced to STREAM, so the alarm choice on it is refused as a live stream.
        playlist().getItem(3).type = AudioItem.TrackType.STREAM;
        choose(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal reached SetRingtoneService.
        assertNull(startedOf(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        // What is playing is row 0, an asset, so its share is the now-playing text with no URL
        // after it.
        String[] shared = shareRowThenWhatIsPlaying(2, 0);
        assertEquals("Listening to Remote Remix One " + REMOTE, shared[0]);
        assertEquals("Listening to " + audio.getNowPlayingText(), shared[1]);
        // Sharing plays nothing, so there is still no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDownloadAndPlayHandsTheServiceThePlaylistIdAndCancelStopsIt() {
        open();
        Intent play = assertDownloadAndPlayCancelAndDownload(2);
        // The play intent carries this list's id for the service.
        assertEquals("Audio621193/playlist_1068823_417767_621193", play.getStringExtra(P + "extra.PLAYLIST_ID"));
        // Popup choice 12 on row 3 starts FileDownloader from that row's URL, remote2.
        popup(3, 12);
        assertEquals("http://localhost:8765/audio/remote2.wav", startedOf(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void theCacheSyncShowsWhatTheCacheHoldsAndDeleteRemovesTheFile() throws Exception {
        open();
        // Row 3 and the task name "cacheSyncTask" are what this screen uses for the sync check.
        assertSyncFollowsTheFileAndDeleteRemovesIt(3, "cacheSyncTask");
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        open();
        assertPopupPlaysPausesRestartsAndStops(3);
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void recreationKeepsTheTrackInfoDialogTheListPositionAndTheModes() throws Exception {
        Audio621193 before = open();
        rows().scrollToPositionWithOffset(3, 0);
        idle();
        int firstRow = rows().findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        click(R.id.indicator_shuffle);
        choose(3, 6);
        assertEquals("Remote Remix Two", trackInfo(R.id.title_text));
        // A new instance is made, and both the track-info flag and the dialog's title carry over.
        assertTrue(recreate() != before && activity.showingTrackInfo);
        assertEquals("Remote Remix Two", trackInfo(R.id.title_text));
        assertEquals(firstRow, rows().findFirstCompletelyVisibleItemPosition());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
    }

    @Test
    public void aChoiceForARowThatIsNotThereIsToasted() {
        open();
        assertChoiceForAMissingTrackToasts(4);
    }
}
