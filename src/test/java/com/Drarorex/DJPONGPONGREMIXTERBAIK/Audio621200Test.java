package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static android.os.Looper.getMainLooper;
import static com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198Test.P;
import static com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198Test.cacheHelpers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio621200 (an asset track and a podcast feed) started from its launcher entry, through the
 * Screen rig of Audio621194Test; its manager loads, then expands the feed into one row per episode.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621200Test {
    static final String REMOTE = "http://localhost:8765/audio/remote1.wav";
    static final String ID = "Audio621200/playlist_1068823_417767_621200";
    private final Screen<Audio621200> s = new Screen<>(Audio621200.class);
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private Audio621200 activity;

    @Before
    public void open() throws Exception {
        s.start();
        activity = s.open();
    }

    @After
    public void close() {
        s.close();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
    }

    private AudioItem item(int position) {
        return ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(position);
    }

    @Test
    public void opensWithTheFeedExpandedIntoRows() {
        assertEquals("Remix Playlist 9", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Opening Beat", s.rowTitle(0));
        assertEquals("remote1", s.rowTitle(1));
        assertEquals("remote2", s.rowTitle(2));
        // Expanded, then saved for the next start.
        assertEquals(PlaylistStatus.SAVED, Audio621200_PlaylistManager.readStatus(activity));
        assertEquals("No track", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(ID, s.audio.getPlaylist().id);
    }

    @Test
    public void refreshSpinsUntilTheFeedIsExpandedAgain() {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        s.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("remote2", s.rowTitle(2));
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysPauseBlinksPrevNextStopAndSeekDriveTheService() {
        s.row(0).performClick();
        s.deliver();
        assertTrue(s.audio.isPlaying());
        assertEquals(s.audio.getNowPlayingText(), s.text(R.id.track_title));
        assertEquals("2:00", s.text(R.id.time_total));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", s.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        s.deliver();
        assertEquals("1:01", s.text(R.id.time_current));
        assertTrue(s.audio.getPosition() >= 61000);

        // Pausing starts the blink of the time text.
        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio.isPlaying());

        s.click(R.id.next);
        assertEquals("remote1", s.audio.getCurrentItem().title);
        s.click(R.id.prev);
        assertEquals("Opening Beat", s.audio.getCurrentItem().title);
        s.menu(R.id.stop);
        assertTrue(s.audio.isStopped());
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToastShowTheirIconsAndAreKeptForTheNextStart() {
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        s.menu(R.id.shuffle_mode_off);
        s.menu(R.id.repeat_mode_single);
        s.controller.pause().stop().destroy();

        activity = s.open();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsUnderTheListsTitle() throws Exception {
        DataSource asset = s.taggedAssets();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Beat");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        s.choose(0, 6);
        s.finishTask("metadataTask");
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Opening Beat", s.dialogText(R.id.title_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertEquals("Bundled track", s.dialogText(R.id.description_text));
        s.closeInfoDialog();
        s.choose(1, 6);
        s.finishTask("metadataTask");
        assertEquals("remote1", s.dialogText(R.id.title_text));
        assertEquals("Remote Artist", s.dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        AudioItem stream = item(1);
        stream.type = AudioItem.TrackType.STREAM;
        stream.uri = "http://localhost:8765/live";
        s.choose(1, 6);
        s.finishTask("metadataTask");
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        s.closeInfoDialog();
        String dead = stream.uri = "http://localhost:" + Screen.freePort() + "/live";
        s.choose(1, 6);
        s.finishTask("metadataTask");
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("remote1", s.dialogText(R.id.title_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(dead, activity.lastFailedSource);
        s.closeInfoDialog();
        s.choose(1, 6);
        assertNull(activity.metadataTask);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        s.allowWriteSettings(false);
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.choose(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        s.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        s.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
        s.choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        s.choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        item(1).type = AudioItem.TrackType.STREAM;
        s.choose(1, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        s.choose(1, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Album first, then the year of the episode, then its address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to remote1 (Stub Remix Podcast, "));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(") " + REMOTE));
        s.row(0).performClick();
        s.deliver();
        s.menu(R.id.share);
        assertEquals("Listening to " + s.audio.getNowPlayingText(),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupDownloadsCancelsAndDownloadsThenPlaysAnEpisodeOfThisList() throws Exception {
        // A download long enough to be cancelled: the episode points at the endless stream.
        String endless = item(2).uri = "http://localhost:8765/live";
        s.popup(2, 12);
        assertFalse(s.startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        s.popup(2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", s.startedOf(FileDownloader.class).getAction());
        cacheHelpers(s, helpers, () -> s.cache.getItem(endless).state == CacheItem.CacheState.CANCELLED);

        // The play intent names this list by its id, so the service that holds it plays the episode.
        s.popup(1, 11);
        PendingIntent play = s.startedOf(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        assertEquals(ID, shadowOf(play).getSavedIntent().getStringExtra(P + "extra.PLAYLIST_ID"));
        cacheHelpers(s, helpers, () -> s.audio.isPlaying());
        assertTrue(s.cache.getItem(REMOTE).pinned);
        assertEquals("remote1", s.audio.getCurrentItem().title);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        s.popup(0, 14);
        assertTrue(s.audio.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        s.popup(0, 16);
        assertTrue(s.audio.isPaused());
        s.popup(0, 18);
        assertEquals(0, s.audio.getPosition());
        s.popup(0, 17);
        assertTrue(s.audio.isStopped());
    }

    @Test
    public void rowsFollowTheCacheOnceTheSyncTaskRanAndTheCachedFileCanBeDeleted() throws Exception {
        AudioCacheMap map = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        map.setFileName(REMOTE, "remote1.wav");
        File file = new File(map.getFilePath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        s.controller.pause().stop().restart();
        s.deliver();
        s.finishTask("cacheSyncTask");
        assertTrue(map.getItem(REMOTE).pinned);
        s.popup(1, 19);
        cacheHelpers(s, helpers, () -> !file.exists());
        assertFalse(s.cache.isCached(REMOTE));
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        s.click(R.id.indicator_repeat);
        s.choose(0, 6);
        s.finishTask("metadataTask");
        s.controller.recreate();
        s.deliver();
        activity = s.controller.get();
        assertTrue(activity.trackInfoShowing);
        assertEquals("Opening Beat", s.dialogText(R.id.title_text));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).repeatMode);
        assertEquals("remote2", s.rowTitle(2));
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        activity.onContextItemSelected(Audio621198Test.missingTrack(4));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
