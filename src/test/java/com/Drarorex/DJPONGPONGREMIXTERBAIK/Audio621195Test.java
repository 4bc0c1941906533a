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
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio621195 (an asset track and a podcast feed) started from its launcher entry; see Screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio621195Test {
    private static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    private static final String EPISODE = "http://localhost:8765/audio/remote1.wav";
    private final Screen<Audio621195> s = new Screen<>(Audio621195.class);
    private Audio621195 activity;

    @Before
    public void open() throws Exception {
        s.start();
        activity = s.open();
    }

    @After
    public void close() {
        s.close();
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(s.controller.get(), "playlist");
    }

    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : s.handled) {
            if (intent.getAction() != null && intent.getAction().startsWith(P + "Audio621195.PlaylistManager.action.")) {
                actions.add(intent.getAction().substring((P + "Audio621195.PlaylistManager.action.").length()));
            }
        }
        return actions;
    }

    @Test
    public void opensByLoadingThenExpandingItsFeed() {
        // No saved list yet: LOAD answers NOT_FOUND, so the screen has the feed expanded, then saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions().subList(0, 2));
        assertEquals(PlaylistStatus.SAVED, Audio621195_PlaylistManager.readStatus(activity));
        assertEquals("Remix Playlist 6", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, playlist().size());
        assertEquals("Opening Beat", s.rowTitle(0));
        assertEquals("remote1", s.rowTitle(1));
        assertEquals("remote2", s.rowTitle(2));
        assertEquals("No track", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void tapPlaysAnEpisodeAndTheControlsDriveTheService() {
        s.row(1).performClick();
        s.deliver();
        assertTrue(s.audio.isPlaying());
        assertEquals("remote1", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", s.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.deliver();
        assertEquals("0:30", s.text(R.id.time_current));
        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        s.click(R.id.next);
        assertEquals("remote2", s.audio.getCurrentItem().title);
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals("Opening Beat", s.audio.getCurrentItem().title);
        s.menu(R.id.stop);
        assertTrue(s.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatToastShowTheirIconsAndAreKeptForTheNextStart() {
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        s.click(R.id.indicator_repeat);
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        s.menu(R.id.repeat_mode_all);
        s.controller.pause().stop().destroy();

        activity = s.open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetAndOfAnEpisodeShowsTheirTagsAndATaggedTitleWins() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(s.taggedAssets(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        s.choose(0, 6);
        s.finishTask("metadataTask");
        assertEquals("Opening Beat", s.dialogText(R.id.title_text));
        assertEquals("Asset Album", s.dialogText(R.id.album_text));
        s.closeInfoDialog();
        s.choose(1, 6);
        s.finishTask("metadataTask");
        assertEquals("Episode One", s.dialogText(R.id.title_text));
        assertEquals("Host", s.dialogText(R.id.artist_text));
    }

    @Test
    public void aLiveStreamsStatusPageIsShownAndAFailedOneIsKeptAndNotAskedForAgain() throws Exception {
        AudioItem item = playlist().getItem(1);
        item.type = AudioItem.TrackType.STREAM;
        item.uri = "http://localhost:8765/live";
        s.choose(1, 6);
        s.finishTask("metadataTask");
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        s.closeInfoDialog();

        item.uri = "http://localhost:" + Screen.freePort() + "/live";
        s.choose(1, 6);
        s.finishTask("metadataTask");
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(item.uri, activity.lastHtml);
        s.closeInfoDialog();
        s.choose(1, 6);
        assertNull(activity.metadataTask);
        assertEquals("remote1", s.dialogText(R.id.title_text));
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        s.allowWriteSettings(false);
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.choose(1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        s.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        s.deliver();
        // The episode was fetched from the stub server and made the notification sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        s.choose(0, 3);
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        s.choose(1, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The feed gives the episode an album and a year; this screen lists the album first.
        AudioItem episode = playlist().getItem(1);
        assertEquals("Listening to remote1 (" + episode.album + ", " + episode.year + ") " + EPISODE,
                share.getStringExtra(Intent.EXTRA_TEXT));
        s.row(2).performClick();
        s.deliver();
        s.menu(R.id.share);
        assertEquals("Listening to remote2 http://localhost:8765/audio/remote2.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsWhileTheFeedIsExpandedAgain() {
        s.handled.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        s.deliver();
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("remote2", s.rowTitle(2));
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDownloadsCancelsAndDeletesAnEpisode() throws Exception {
        AudioCacheMap map = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        s.popup(1, 12);
        Intent download = s.startedOf(FileDownloader.class);
        assertEquals(EPISODE, download.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(download.getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState(EPISODE));
        s.popup(1, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", s.startedOf(FileDownloader.class).getAction());

        s.popup(2, 11);
        Intent autoplay = s.startedOf(FileDownloader.class);
        assertTrue(autoplay.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // Once the file is in, the cache service fires the play request: the episode plays.
        Intent play = shadowOf((android.app.PendingIntent) autoplay.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(Audio621195_PlaylistManager.getActionPrefix(), play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        s.audio.onStartCommand(play, 0, 1);
        s.deliver();
        assertEquals("remote2", s.audio.getCurrentItem().title);

        // A downloaded record whose file is there gets its flag from the sync task; the row then
        // offers to delete it, which removes the file.
        File file = new File(map.getFilePath(EPISODE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setState(EPISODE, CacheItem.CacheState.DOWNLOADED);
        s.controller.pause().stop().restart();
        s.deliver();
        s.finishTask("syncTask");
        assertTrue(map.getItem(EPISODE).pinned);
        s.popup(1, 19);
        s.waitFor(() -> !file.exists());
    }

    @Test
    public void popupPlaysAndStopsARow() {
        s.popup(0, 14);
        assertTrue(s.audio.isPlaying());
        s.popup(0, 17);
        assertTrue(s.audio.isStopped());
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheModes() throws Exception {
        s.click(R.id.indicator_repeat);
        s.choose(2, 6);
        s.finishTask("metadataTask");
        s.controller.recreate();
        s.deliver();
        activity = s.controller.get();
        assertTrue(activity.showingTrackInfo);
        assertEquals("remote2", s.dialogText(R.id.title_text));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        assertEquals(3, playlist().size());
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        s.allowWriteSettings(true);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(1);
        activity.onContextItemSelected(missing);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
