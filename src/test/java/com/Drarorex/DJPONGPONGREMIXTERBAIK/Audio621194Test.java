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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/** Audio621194 (two asset tracks and a live stream) started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio621194Test {
    private final Screen<Audio621194> s = new Screen<>(Audio621194.class);
    private Audio621194 activity;

    @Before
    public void open() throws Exception {
        s.start();
        activity = s.open();
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        assertEquals("Remix Playlist 5", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Night Groove", s.rowTitle(0));
        assertEquals("Live Remix Radio", s.rowTitle(2));
        assertEquals("No track", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        // The list has no feed, so there is no refresh action.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertEquals("Audio621194/playlist_1068823_417767_621194", s.audio.getPlaylist().id);
    }

    @Test
    public void tapPlaysPauseBlinksPrevNextStopAndSeekDriveTheService() {
        s.row(1).performClick();
        s.deliver();
        assertTrue(s.audio.isPlaying());
        assertEquals("Opening Beat", s.text(R.id.track_title));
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
        assertEquals("Live Remix Radio", s.audio.getCurrentItem().title);
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals("Night Groove", s.audio.getCurrentItem().title);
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
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource source = s.taggedAssets();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        s.choose(0, 6);
        s.finishTask("trackInfoTask");
        assertEquals("Night Groove", s.dialogText(R.id.title_text));
        assertEquals("Asset Artist", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertNull(s.dialogText(R.id.album_text));
        assertEquals("Bundled track", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        s.choose(2, 6);
        s.finishTask("trackInfoTask");
        assertTrue(s.dialogText(R.id.title_text).startsWith("Live Remix Radio"));
        assertTrue(s.dialogText(R.id.title_text).endsWith("remote1"));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void aFailedStatusPageIsKeptAndNotAskedForAgain() throws Exception {
        // The station's server does not answer.
        String dead = "http://localhost:" + Screen.freePort() + "/live";
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(2).uri = dead;
        s.choose(2, 6);
        s.finishTask("trackInfoTask");
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Live Remix Radio", s.dialogText(R.id.title_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(dead, activity.lastBadHtml);
        // The next request for that station opens the dialog at once, without a fetch.
        s.closeInfoDialog();
        s.choose(2, 6);
        assertNull(activity.trackInfoTask);
        assertNull(s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        s.allowWriteSettings(false);
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.choose(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        s.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        s.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
        // With both grants held the alarm is set at once; a live stream and missing storage only toast.
        s.choose(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
        s.choose(2, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        s.choose(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        s.choose(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Remix Radio http://localhost:8765/live", share.getStringExtra(Intent.EXTRA_TEXT));
        s.row(0).performClick();
        s.deliver();
        s.menu(R.id.share);
        assertEquals("Listening to Night Groove", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        s.popup(1, 14);
        assertTrue(s.audio.isPlaying());
        assertEquals("Opening Beat", s.audio.getCurrentItem().title);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        s.popup(1, 16);
        assertTrue(s.audio.isPaused());
        s.popup(1, 18);
        assertEquals(0, s.audio.getPosition());
        s.popup(1, 17);
        assertTrue(s.audio.isStopped());
    }

    @Test
    public void theCacheSyncTaskBringsTheRecordsInLineWithThePlayer() throws Exception {
        String live = "http://localhost:8765/live";
        AudioCacheMap map = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        s.row(1).performClick();
        s.deliver();
        map.setState(live, CacheItem.CacheState.PLAYING);
        // The task runs when the screen comes back and the cache service is bound again.
        s.controller.pause().stop().restart();
        s.deliver();
        s.finishTask("cacheSyncTask");
        // The stream is not the current track; the playing asset is marked as such.
        assertEquals(CacheItem.CacheState.STOPPED, map.getState(live));
        assertEquals(CacheItem.CacheState.PLAYING, map.getState("track1.wav"));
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
        assertEquals("Opening Beat", s.dialogText(R.id.title_text));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).shuffleMode);
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(2);
        activity.onContextItemSelected(missing);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}

/**
 * Audio621194 and Audio621195 as the app joins them: started from the launcher entry with the real
 * AudioService and AudioCacheService bound, and the stub server on loopback. Robolectric only records
 * started services; deliver() hands them on as the system would (playlist managers and
 * SetRingtoneService run their intents), keeping the others in started.
 */
class Screen<A extends AndromoActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> screen;
    final List<Intent> started = new ArrayList<>();
    final List<Intent> handled = new ArrayList<>();
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    AudioCacheService cache;
    StubServer server;
    ActivityController<A> controller;

    Screen(Class<A> screen) {
        this.screen = screen;
    }

    void start() throws Exception {
        // Other test runs on this machine may hold the port for a moment.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = StubServer.start(8765, new File("stubs/audio"));
            } catch (java.net.BindException busy) {
                if (attempt == 900) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audioController = Robolectric.buildService(AudioService.class).create();
        cache = cacheController.get();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Settings.System.canWrite follows the app-op a user sets on the write-settings screen. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Every bundled clip is read as this source (the shadow keys file descriptors by the transform). */
    DataSource taggedAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        return DataSource.toDataSource("asset");
    }

    static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    A open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        controller = Robolectric.buildActivity(screen, launcher).setup();
        deliver();
        return controller.get();
    }

    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    void deliver() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (target.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the screen's bind (no action) among the started services.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else if (target.endsWith("_PlaylistManager") || target.equals(SetRingtoneService.class.getName())) {
                handled.add(intent);
                try {
                    ServiceController<? extends IntentService> service = Robolectric.buildService(
                            (Class<? extends IntentService>) Class.forName(target), intent).create();
                    ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                    service.destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                started.add(intent);
            }
        }
    }

    /** The last intent the screen started for the service that deliver() does not run. */
    Intent startedOf(Class<?> service) {
        Intent last = null;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        assertNotNull(service.getSimpleName() + " started", last);
        return last;
    }

    /** Runs the main looper until the condition holds (background work finishing). */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    void click(int id) {
        controller.get().findViewById(id).performClick();
        deliver();
    }

    void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        deliver();
    }

    /** Long-presses the row and picks the context-menu entry of the group. */
    void choose(int position, int group) {
        assertTrue(row(position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == group) {
                list.performItemClick(null, i, 0);
                deliver();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the context menu of row " + position);
    }

    /** Opens the row's popup and picks the entry of the group. */
    void popup(int position, int group) {
        row(position).findViewById(R.id.row_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i)));
                deliver();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the popup of row " + position);
    }

    /** Waits for the screen's background task kept in the field, then delivers its result. */
    void finishTask(String field) throws Exception {
        android.os.AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(controller.get(), field);
        if (task != null) {
            task.get();
        }
        deliver();
    }

    /**
     * Closes the track-info dialog. Robolectric's showDialog prepares a dialog only when it creates
     * it, so the dialog is also removed to have the next show prepare it, as the platform does.
     */
    void closeInfoDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        controller.get().removeDialog(2);
    }

    /** The text of the view in the showing dialog, null while the view is hidden. */
    String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
