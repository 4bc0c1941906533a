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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * What the Audio6211NN screen tests share: the screen started from its launcher entry with the real
 * AudioService and AudioCacheService bound, the stub server on port 8765 (the port the tracks name),
 * and the steps a user takes on the screen. Robolectric only records started services: deliver()
 * hands them on as the system would (the playlist managers and SetRingtoneService run their intents
 * here) and keeps every intent for other services in started.
 */
public abstract class ScreenHarness<A extends AndromoActivity> {
    static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    private final Class<A> screen;
    private final String infoTaskField;
    private final List<ActivityController<A>> opened = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    AudioService audio;
    AudioCacheService cache;
    StubServer server;
    ActivityController<A> controller;
    A activity;

    /** The screen and the field holding its running track-info fetch. */
    ScreenHarness(Class<A> screen, String infoTaskField) {
        this.screen = screen;
        this.infoTaskField = infoTaskField;
    }

    /** Starts the stub server, waiting up to 30 s while another run on this machine holds the port. */
    static StubServer startStub(int port, File folder) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (true) {
            try {
                return StubServer.start(port, folder);
            } catch (BindException busy) {
                if (System.nanoTime() > deadline) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Serves the folder on port 8765 in place of the running stub server. */
    void serve(File folder) throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        server = startStub(8765, folder);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void bindServices() throws Exception {
        serve(new File("stubs/audio"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's player: every track lasts two minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        audio = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** LocalBroadcastManager outlives a test: the screens' receivers go with their screens. */
    @After
    public void closeAll() {
        for (ActivityController<A> screen : opened) {
            if (!screen.get().isDestroyed()) {
                screen.close();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    /** The running service of the class, created on first use and destroyed after the test. */
    private Service service(String name) {
        return services.computeIfAbsent(name, key -> Robolectric.buildService(classOf(key)).create()).get();
    }

    /** Starts the screen from its launcher entry; what it started is not delivered yet. */
    A start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entry = info.activityInfo.name.equals(screen.getName()) ? info.activityInfo.name : entry;
        }
        assertNotNull(screen.getSimpleName() + " has a launcher entry", entry);
        controller = Robolectric.buildActivity(screen, launcher.setClassName(app, entry)).setup();
        opened.add(controller);
        return activity = controller.get();
    }

    A open() {
        start();
        deliver();
        return activity;
    }

    /** Leaves the screen for good (the next open() starts it anew). */
    void close() {
        controller.pause().stop().destroy();
        idle();
    }

    /** Leaves the screen and comes back: it binds the cache again, which runs its sync task. */
    void comeBack() {
        controller.pause().stop().restart().resume();
        deliver();
    }

    A recreate() {
        controller.recreate();
        deliver();
        return activity = controller.get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    void deliver() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                // The screen's bind (START) is listed among the started services.
                if (!(P + "audio.action.START").equals(intent.getAction())) {
                    audio.onStartCommand(intent, 0, 1);
                }
            } else if (target.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                started.add(intent);
                if (runsHere(target)) {
                    // An IntentService: its job runs here as on its worker, then the service goes.
                    ServiceController<? extends Service> service = Robolectric.buildService(classOf(target), intent).create();
                    ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                    service.destroy();
                }
            }
        }
    }

    private static boolean runsHere(String target) {
        return target.endsWith("_PlaylistManager") || target.equals(SetRingtoneService.class.getName());
    }

    private static Class<? extends Service> classOf(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The last intent started for the service, null if none. */
    Intent startedOf(Class<?> service) {
        Intent last = null;
        for (Intent intent : started) {
            last = intent.getComponent().getClassName().equals(service.getName()) ? intent : last;
        }
        return last;
    }

    /** The actions the playlist managers were sent, in order. */
    List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    /** Runs the services the cache service started (downloader, updater, saver, loader) until done holds. */
    void runStarted(BooleanSupplier done) throws Exception {
        for (int i = 1; i < 500 && !done.getAsBoolean(); i++) {
            while (!started.isEmpty()) {
                Intent intent = started.remove(0);
                String target = intent.getComponent().getClassName();
                if (!runsHere(target)) {
                    service(target).onStartCommand(intent, 0, i);
                }
            }
            deliver();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper until the condition holds (background work finishing). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the screen's background task kept in the field, then delivers its result. */
    void finish(String taskField) throws Exception {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, taskField);
        if (task != null) {
            task.get();
        }
        deliver();
    }

    Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    static AudioCacheMap map() {
        return AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    int rowCount() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    LinearLayoutManager rows() {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    int repeatIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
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

    /** The text of the view in the shown track-info dialog once its fetch has ended; null while hidden. */
    String trackInfo(int id) throws Exception {
        finish(infoTaskField);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the track-info dialog. Robolectric's showDialog prepares a dialog only when it creates
     * it, so the dialog is also removed to have the next show prepare it, as the platform does.
     */
    void closeInfoDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    /** Every bundled clip is read as this source (the shadow keys file descriptors by the transform). */
    static DataSource taggedAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        return DataSource.toDataSource("asset");
    }

    /** Settings.System.canWrite follows the app-op a user sets on the write-settings screen. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the sound steps as a user: yes to the write-settings question, allowed on the system's
     * page, then storage granted. Returns the request codes of the two steps.
     */
    int[] grantSoundSteps() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        return new int[] {settings.requestCode, storage.requestCode};
    }

    // The jobs every screen has, checked the same way on each; the tests add what their screen shows.

    /** Just opened: the title, the rows in order, no track, the play button and an empty ad slot. */
    void assertOpened(String title, String... rowTitles) {
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        assertEquals(rowTitles.length, rowCount());
        for (int i = 0; i < rowTitles.length; i++) {
            assertEquals(rowTitles[i], rowTitle(i));
        }
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    /**
     * Taps the row: it plays and the controls follow the service (time, seek bar, pause with its
     * blinking time, play, next and back). Ends playing the row again.
     */
    void tapPlaysAndTheControlsDriveTheService(int position) {
        row(position).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals(position, audio.getPlaylist().getCurrentIndex());
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("2:00", text(R.id.time_total));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress(), 200);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(61000, audio.getPosition(), 100);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.next);
        assertEquals(position + 1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(position, audio.getPlaylist().getCurrentIndex());
    }

    /** Stop from the menu: the service stops and the play button comes back. */
    void assertStopFromTheMenu() {
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    /**
     * Every shuffle and repeat step toasts and shows its icon; the modes chosen in the menu are kept
     * for the next start of the screen.
     */
    void assertModesAreToastedAndKept() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        close();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    /** Shares the row from its context menu, then what plays after tapping playRow: the two texts. */
    String[] shareRowThenWhatIsPlaying(int position, int playRow) {
        choose(position, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        row(playRow).performClick();
        deliver();
        menu(R.id.share);
        return new String[] {share.getStringExtra(Intent.EXTRA_TEXT), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)};
    }

    /** The row's popup plays it, pauses it, restarts it from the beginning and stops it. */
    void assertPopupPlaysPausesRestartsAndStops(int position) {
        popup(position, 14);
        assertTrue(audio.isPlaying());
        assertEquals(position, audio.getPlaylist().getCurrentIndex());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        popup(position, 16);
        assertTrue(audio.isPaused());
        assertTrue(audio.getPosition() > 0);
        popup(position, 18);
        assertEquals(0, audio.getPosition());
        popup(position, 17);
        assertTrue(audio.isStopped());
    }

    /**
     * The row's track info, made a live stream of the stub server: the info dialog shows the song its
     * status page names and that the stream is online. Returns the shown title.
     */
    String assertLiveStatusPageShown(int position) throws Exception {
        AudioItem item = playlist().getItem(position);
        item.type = AudioItem.TrackType.STREAM;
        item.uri = "http://localhost:8765/live";
        choose(position, 6);
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(trackInfo(R.id.shoutcast_text).contains("128"));
        String title = trackInfo(R.id.title_text).replace(System.lineSeparator(), "\n");
        assertTrue(title.endsWith("\n\nremote1"));
        closeInfoDialog();
        return title;
    }

    /**
     * The row made a live stream whose station does not answer: the info dialog comes without the
     * status page in place of the progress, and asked again it opens at once, without a fetch.
     * Returns the station's address.
     */
    String assertFailedStatusPageIsKept(int position) throws Exception {
        AudioItem item = playlist().getItem(position);
        item.type = AudioItem.TrackType.STREAM;
        item.uri = "http://localhost:" + freePort() + "/live";
        choose(position, 6);
        assertNull(trackInfo(R.id.shoutcast_text));
        assertNull(shadowOf(activity).getDialogById(3));
        closeInfoDialog();
        choose(position, 6);
        assertNull(ReflectionHelpers.getField(activity, infoTaskField));
        assertNull(trackInfo(R.id.shoutcast_text));
        return item.uri;
    }

    /**
     * Download-and-play from the row's popup: the downloader gets the address and, for once the file
     * is in, a play request naming this list and row; the record is queued. Cancel reaches the
     * downloader. Returns the play request.
     */
    Intent assertDownloadAndPlayCancelAndDownload(int position) {
        String uri = playlist().getItem(position).uri;
        popup(position, 11);
        Intent download = startedOf(FileDownloader.class);
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(playlist().id, play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(position, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(CacheItem.CacheState.QUEUED, map().getItem(uri).state);
        popup(position, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedOf(FileDownloader.class).getAction());
        return play;
    }

    /**
     * The cache sync run when the screen comes back: a record kept as downloaded whose file is gone
     * loses its mark (the row's popup offers a download, which does not play), one whose file is
     * there gets it; the row's popup then deletes the file.
     */
    void assertSyncFollowsTheFileAndDeleteRemovesIt(int position, String syncTaskField) throws Exception {
        String uri = playlist().getItem(position).uri;
        AudioCacheMap map = map();
        map.setFileName(uri, "cached.wav");
        map.setDownloaded(uri, true);
        comeBack();
        finish(syncTaskField);
        assertFalse(map.getItem(uri).pinned);
        popup(position, 12);
        assertFalse(startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        started.clear();
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        comeBack();
        finish(syncTaskField);
        assertTrue(map.getItem(uri).pinned);
        popup(position, 19);
        runStarted(() -> !file.exists());
        assertFalse(map.getItem(uri).pinned);
        assertFalse(cache.isCached(uri));
    }

    /** A context-menu choice of the group for a track the list does not have only toasts. */
    void assertChoiceForAMissingTrackToasts(int group) {
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(group);
        assertTrue(activity.onContextItemSelected(missing));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
