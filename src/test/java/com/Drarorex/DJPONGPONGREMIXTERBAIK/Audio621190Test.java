package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * Audio621190's jobs, started from its launcher entry, with the real services bound and the stub
 * server on loopback. Audio621191Test runs the same jobs on its screen through the hooks below.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621190Test {
    static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    static StubServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheMap cache = new AudioCacheMap(16, null);
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    // The screen's hooks: its class, title and rows (two assets, a remote file, the live stream).
    Class<? extends AndromoActivity> screen() { return Audio621190.class; }
    String title() { return "Remix Playlist 1"; }
    String[] rows() { return new String[] {"Opening Beat", "Night Groove", "Remote Remix One", "Live Remix Radio"}; }
    String remote() { return "http://localhost:8765/audio/remote1.wav"; }
    String infoTaskField() { return "infoTask"; }
    /** The artist the fetch found shows only where the screen keeps it. */
    String shownArtist() { return null; }

    /** The asset cannot be opened: the progress dialog goes, a toast names the track. */
    void assertAssetFailure() {
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Listening to " + rows()[1], ShadowToast.getTextOfLatestToast());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // bindService reaches the services the manifest declares, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        server = startStub();
    }

    /** The tracks name port 8765, which another test run on this machine may hold for a while. */
    static StubServer startStub() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return StubServer.start(8765, new File("stubs/audio"));
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's player: every track lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The screens' cache file, which the bound cache service makes current.
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, cache);
        open();
    }

    void open() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launcher = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen().getName())) {
                launcher = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        controller = Robolectric.buildActivity(screen(), launcher).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        close();
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
    }

    void close() {
        controller.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    AudioService service() {
        return ReflectionHelpers.getField(activity, "audioService");
    }

    /** Hands the commands the screen started to the bound AudioService, as the system would. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())
                    && !intent.getAction().endsWith("action.START")) {
                service().onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    Intent nextStarted(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + service.getSimpleName() + " started");
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context-menu entry of the group. */
    void contextChoice(int position, int group) {
        assertTrue(row(position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (((MenuItem) list.getAdapter().getItem(i)).getGroupId() != group) {
            i++;
        }
        list.performItemClick(null, i, 0);
        idle();
    }

    /** Opens the row's popup and picks the entry of the group. */
    void popupChoice(int position, int group) {
        row(position).findViewById(R.id.row_menu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        int i = 0;
        while (menu.getItem(i).getGroupId() != group) {
            i++;
        }
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        idle();
    }

    /** Waits for the running track-info fetch and delivers its result. */
    void finishInfoTask() throws Exception {
        MetadataTask task = ReflectionHelpers.getField(activity, infoTaskField());
        if (task != null) {
            task.get();
        }
        idle();
    }

    /** A text of the info dialog (2), null while its section is hidden. */
    String dialogText(int id) {
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
        TextView view = (TextView) shadowOf(activity).getDialogById(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensWithTitleRowsControlsAndEmptyAdSlot() {
        assertEquals(title(), activity.getSupportActionBar().getTitle().toString());
        for (int i = 0; i < 4; i++) {
            assertEquals(rows()[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        // The list has no feed: no refresh action; "go to current track" only says so.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        row(1).performClick();
        deliver();
        assertTrue(service().isPlaying());
        assertEquals(rows()[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getProgress(), 200);
        // Paused, the time text blinks.
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(rows()[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rows()[1], text(R.id.track_title));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service().getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToastAreKeptAndComeBack() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The next start builds its list with the kept modes.
        close();
        open();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrackSwapsTheProgressForTheInfoDialog() throws Exception {
        contextChoice(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        finishInfoTask();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(rows()[0], dialogText(R.id.title_text));
        assertEquals("Bundled track", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfTheLiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(remote(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        contextChoice(2, 6);
        finishInfoTask();
        assertEquals(rows()[2], dialogText(R.id.title_text));
        assertEquals(shownArtist(), dialogText(R.id.artist_text));
        assertEquals("Remote track", dialogText(R.id.description_text));
        shadowOf(activity).getDialogById(2).dismiss();
        // Robolectric's showDialog prepares a kept dialog only the first time; a device does it each time.
        activity.removeDialog(2);
        contextChoice(3, 6);
        finishInfoTask();
        // The stub's status page: its first file is the song, online, bitrate 128.
        assertEquals(rows()[3] + "\n\nremote1", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void failingFetchesEndWithTheProgressDialogGone() throws Exception {
        // Restored with no pending item.
        activity.showDialog(3);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).folder = "missing";
        contextChoice(1, 6);
        assertAssetFailure();
        // The status page cannot be had: the stream is remembered and its info shown without it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AudioItem live = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(3);
        live.uri = "http://localhost:" + closed.getLocalPort() + "/live";
        activity.removeDialog(2);
        contextChoice(3, 6);
        finishInfoTask();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(rows()[3], dialogText(R.id.title_text));
        assertEquals(live.uri, ReflectionHelpers.getField(activity, "lastBadHtml"));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextChoice(1, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent set = nextStarted(SetRingtoneService.class);
        assertEquals(1, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("audio", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(rows()[1], ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        // Both permissions held, the alarm is set at once; a live stream and missing storage only toast.
        contextChoice(0, 3);
        assertEquals(4, nextStarted(SetRingtoneService.class).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        contextChoice(3, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextChoice(0, 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        contextChoice(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + rows()[2] + " " + remote(), share.getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + rows()[1], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupPlaybackEntriesDriveTheService() {
        popupChoice(0, 14);
        deliver();
        assertTrue(service().isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        popupChoice(0, 16);
        deliver();
        assertTrue(service().isPaused());
        popupChoice(0, 18);
        assertEquals(0, service().getPosition(), 50);
        popupChoice(0, 17);
        deliver();
        assertTrue(service().isStopped());
    }

    @Test
    public void popupDownloadAndPlayThenCancelGoThroughTheCacheService() {
        popupChoice(2, 11);
        Intent download = nextStarted(FileDownloader.class);
        assertEquals(remote(), download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // Once downloaded, the track plays from this list: its id and index travel with the download.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(((Playlist) ReflectionHelpers.getField(activity, "playlist")).id, play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(remote()).state);
        popupChoice(2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", nextStarted(FileDownloader.class).getAction());
    }

    @Test
    public void theSyncTaskFixesTheCacheAndThePopupDownloadsAndDeletes() throws Exception {
        // A record kept as downloaded whose file is gone: the sync run at start unmarks it.
        close();
        cache.setDownloaded(remote(), true);
        cache.setFileName(remote(), "remote.wav");
        open();
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "cacheTask")).get();
        idle();
        assertFalse(cache.getItem(remote()).pinned);
        popupChoice(2, 12);
        assertFalse(nextStarted(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        File file = new File(cache.getFilePath(remote()));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(remote(), true);
        popupChoice(2, 19);
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(file.exists());
    }

    @Test
    public void recreationKeepsTheTrackInfoAndTheModes() throws Exception {
        click(R.id.indicator_shuffle);
        contextChoice(0, 6);
        finishInfoTask();
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).shuffleMode);
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "showingTrackInfo"));
        // A device shows the kept dialog again by itself; Robolectric keeps no managed dialogs.
        activity.showDialog(2);
        assertEquals(rows()[0], dialogText(R.id.title_text));
        assertEquals("Bundled track", dialogText(R.id.description_text));
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(2);
        activity.onContextItemSelected(missing);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
