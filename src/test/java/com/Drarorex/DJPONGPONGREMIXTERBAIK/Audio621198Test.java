package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio621198 (two asset tracks and a remote file) started from its launcher entry, through the
 * Screen rig of Audio621194Test. The rig's services stand for the system's; cacheHelpers runs the
 * ones the cache service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621198Test {
    static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    static final String REMOTE = "http://localhost:8765/audio/remote2.wav";
    private final Screen<Audio621198> s = new Screen<>(Audio621198.class);
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private Audio621198 activity;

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

    /** Runs the services the cache service started (downloader, updater, saver, loader) until done holds. */
    static void cacheHelpers(Screen<?> s, Map<String, ServiceController<? extends Service>> helpers, BooleanSupplier done)
            throws Exception {
        for (int i = 1; i < 500 && !done.getAsBoolean(); i++) {
            while (!s.started.isEmpty()) {
                Intent intent = s.started.remove(0);
                String name = intent.getComponent().getClassName();
                if (!helpers.containsKey(name)) {
                    helpers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                helpers.get(name).get().onStartCommand(intent, 0, i);
            }
            s.deliver();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The context-menu choice for a track the list does not have. */
    static RoboMenuItem missingTrack(int group) {
        RoboMenuItem item = new RoboMenuItem(9);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        assertEquals("Remix Playlist 7", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Opening Beat", s.rowTitle(0));
        assertEquals("Remote Remix Two", s.rowTitle(2));
        assertEquals("No track", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        // No feed in this list: no refresh action; "go to current track" only says so.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertEquals("Audio621198/playlist_1068823_417767_621198", s.audio.getPlaylist().id);
    }

    @Test
    public void tapPlaysPauseBlinksPrevNextStopAndSeekDriveTheService() {
        s.row(1).performClick();
        s.deliver();
        assertTrue(s.audio.isPlaying());
        assertEquals(s.audio.getNowPlayingText(), s.text(R.id.track_title));
        assertEquals("2:00", s.text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", s.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        s.deliver();
        assertEquals("1:01", s.text(R.id.time_current));
        assertTrue(s.audio.getPosition() >= 61000);

        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio.isPlaying());

        s.click(R.id.next);
        assertEquals("Remote Remix Two", s.audio.getCurrentItem().title);
        s.click(R.id.prev);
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
    public void trackInfoShowsTheTagsAndPrefersTheTagTitle() throws Exception {
        DataSource asset = s.taggedAssets();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Beat");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        s.choose(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        s.finishTask("trackInfoTask");
        assertEquals("Tagged Beat", s.dialogText(R.id.title_text));
        assertEquals("Asset Artist", s.dialogText(R.id.artist_text));
        assertNull(s.dialogText(R.id.album_text));
        assertEquals("Bundled track", s.dialogText(R.id.description_text));
        s.closeInfoDialog();
        // A remote file without a title tag keeps the list's title.
        s.choose(2, 6);
        s.finishTask("trackInfoTask");
        assertEquals("Remote Remix Two", s.dialogText(R.id.title_text));
        assertEquals("Remote Album", s.dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        AudioItem stream = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(2);
        stream.type = AudioItem.TrackType.STREAM;
        stream.uri = "http://localhost:8765/live";
        s.choose(2, 6);
        s.finishTask("trackInfoTask");
        assertTrue(s.dialogText(R.id.title_text).startsWith("Remote Remix Two"));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        s.closeInfoDialog();
        // The station's server does not answer: the info shows without it, the page is kept and not asked again.
        String dead = "http://localhost:" + Screen.freePort() + "/live";
        stream.uri = dead;
        s.choose(2, 6);
        s.finishTask("trackInfoTask");
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(dead, activity.lastBadHtml);
        s.closeInfoDialog();
        s.choose(2, 6);
        assertNull(activity.trackInfoTask);
        assertEquals("Remote Remix Two", s.dialogText(R.id.title_text));
        // An asset that cannot be opened still ends with the info dialog in place of the progress.
        s.closeInfoDialog();
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).folder = "missing";
        s.choose(0, 6);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Opening Beat", s.dialogText(R.id.title_text));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        s.allowWriteSettings(false);
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.choose(1, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        s.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        s.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
        // With both grants held the alarm is set at once; missing storage and a live stream only toast.
        s.choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        s.choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(2).type = AudioItem.TrackType.STREAM;
        s.choose(2, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        s.choose(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Remix Two " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        s.row(2).performClick();
        s.deliver();
        s.menu(R.id.share);
        assertEquals("Listening to " + s.audio.getNowPlayingText() + " " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupDownloadsCancelsAndDownloadsThenPlaysTheRemoteTrack() throws Exception {
        // A download long enough to be cancelled: the remote row points at the endless stream.
        AudioItem remote = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(2);
        String endless = remote.uri = "http://localhost:8765/live";
        s.popup(2, 12);
        assertFalse(s.startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(CacheItem.CacheState.QUEUED, s.cache.getItem(endless).state);
        // While queued the popup offers cancelling instead.
        s.popup(2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", s.startedOf(FileDownloader.class).getAction());
        cacheHelpers(s, helpers, () -> s.cache.getItem(endless).state == CacheItem.CacheState.CANCELLED);

        remote.uri = REMOTE;
        s.popup(2, 11);
        PendingIntent play = s.startedOf(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        assertEquals("Audio621198/playlist_1068823_417767_621198",
                shadowOf(play).getSavedIntent().getStringExtra(P + "extra.PLAYLIST_ID"));
        // Once stored, the cache fires the play intent and the service plays the row.
        cacheHelpers(s, helpers, () -> s.audio.isPlaying());
        assertTrue(s.cache.getItem(REMOTE).pinned);
        assertEquals("Remote Remix Two", s.audio.getCurrentItem().title);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        s.popup(0, 14);
        assertTrue(s.audio.isPlaying());
        assertEquals("Opening Beat", s.audio.getCurrentItem().title);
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
        // A download finished while the screen was away: the record says DOWNLOADED, the file is there.
        AudioCacheMap map = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        map.setFileName(REMOTE, "remote2.wav");
        File file = new File(map.getFilePath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        s.controller.pause().stop().restart();
        s.deliver();
        s.finishTask("cacheSyncTask");
        assertTrue(map.getItem(REMOTE).pinned);
        // The row now offers deleting its file, which the cache service does.
        s.popup(2, 19);
        cacheHelpers(s, helpers, () -> !file.exists());
        assertFalse(s.cache.isCached(REMOTE));
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        s.click(R.id.indicator_shuffle);
        s.choose(1, 6);
        s.finishTask("trackInfoTask");
        s.controller.recreate();
        s.deliver();
        activity = s.controller.get();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Night Groove", s.dialogText(R.id.title_text));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).shuffleMode);
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        activity.onContextItemSelected(missingTrack(4));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
