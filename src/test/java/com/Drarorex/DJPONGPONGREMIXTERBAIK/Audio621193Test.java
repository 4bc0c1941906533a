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
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * Audio621193 started from its launcher entry with its services bound (ScreenHarness9293); a live
 * stream comes from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621193Test extends ScreenHarness9293<Audio621193> {
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";

    public Audio621193Test() {
        super(Audio621193.class, "metadataTask");
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        Audio621193 activity = open();
        assertEquals("Remix Playlist 4", activity.getSupportActionBar().getTitle().toString());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote Remix One", ((TextView) row(activity, 2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals("Audio621193/playlist_1068823_417767_621193", audio.getPlaylist().id);
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPrevNextStopSeekDriveTheService() {
        Audio621193 activity = open();
        row(activity, 1).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Night Groove", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(activity, R.id.track_title));
        assertEquals("2:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(activity, R.id.time_current));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("1:01", text(activity, R.id.time_current));
        assertTrue(audio.getPosition() >= 61000);

        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());

        click(activity, R.id.next);
        assertEquals("Remote Remix One", audio.getCurrentItem().title);
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        menu(activity, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndRestored() {
        Audio621193 activity = open();
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(activity));
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(activity));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        menu(activity, R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        Audio621193 again = open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        Menu options = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteTrack() throws Exception {
        // The screen opens its own descriptor for the asset: every descriptor names the asset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        Audio621193 activity = open();
        choose(activity, 0, 6);
        assertEquals("Asset Artist", trackInfo(activity, R.id.artist_text));
        assertEquals("Opening Beat", trackInfo(activity, R.id.title_text));
        activity = open();
        choose(activity, 2, 6);
        assertEquals("Remote Album", trackInfo(activity, R.id.album_text));
        assertEquals("Remote track", trackInfo(activity, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailedPageIsKept() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/audio"));
        Audio621193 activity = withLiveStream(open(), "Audio621193/live", "http://localhost:" + server.port() + "/live");
        choose(activity, 0, 6);
        assertEquals("Remix Radio\n\nremote1", trackInfo(activity, R.id.title_text).replace(System.lineSeparator(), "\n"));
        assertTrue(trackInfo(activity, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        server.stop();

        String dead = "http://localhost:1/live";
        activity = withLiveStream(open(), "Audio621193/live", dead);
        choose(activity, 0, 6);
        assertEquals("Remix Radio", trackInfo(activity, R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(dead, activity.lastBadHtml);
        assertNull(ReflectionHelpers.getField(activity, "pendingTrackInfoItem"));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenTheServiceSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        Audio621193 activity = open();
        choose(activity, 0, 1);
        Intent set = grantSoundSteps(activity);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        runSetRingtoneService(set, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void aLiveStreamOrAMissingStorageCannotBecomeASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio621193 activity = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(withLiveStream(activity, "Audio621193/live", "http://localhost:8765/live"), 0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedOf(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio621193 activity = open();
        choose(activity, 2, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Remix One " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
        row(activity, 0).performClick();
        deliver();
        menu(activity, R.id.share);
        assertEquals("Listening to " + audio.getNowPlayingText(), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDownloadAndPlayHandsTheServiceThePlaylistIdAndCancelStopsIt() {
        Audio621193 activity = open();
        popup(activity, 2, 11);
        Intent download = startedOf(FileDownloader.class);
        assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
        PendingIntent play = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent playIntent = shadowOf(play).getSavedIntent();
        assertEquals(audio.getPlayAction(), playIntent.getAction());
        assertEquals(2, playIntent.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Audio621193/playlist_1068823_417767_621193", playIntent.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        started.clear();
        popup(activity, 2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedOf(FileDownloader.class).getAction());
        started.clear();
        popup(activity, 3, 12);
        assertEquals("http://localhost:8765/audio/remote2.wav", startedOf(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void theCacheSyncShowsWhatTheCacheHoldsAndDeleteRemovesTheFile() throws Exception {
        Audio621193 activity = open();
        String remote2 = "http://localhost:8765/audio/remote2.wav";
        AudioCacheMap map = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        map.setFileName(REMOTE, "gone.wav");
        map.setDownloaded(REMOTE, true);
        map.setFileName(remote2, "here.wav");
        map.setState(remote2, CacheItem.CacheState.DOWNLOADED);
        File here = new File(map.getFilePath(remote2));
        here.getParentFile().mkdirs();
        assertTrue(here.createNewFile());
        // Leaving the screen and coming back binds the cache again, which runs the sync.
        controller.pause().stop().restart().resume();
        deliver();
        finish(activity, "cacheSyncTask");
        assertFalse(map.getItem(REMOTE).pinned);
        assertTrue(map.getItem(remote2).pinned);
        popup(activity, 3, 19);
        waitFor(() -> !here.exists());
        assertFalse(map.getItem(remote2).pinned);
    }

    @Test
    public void popupPlaysPausesRestartsAndStopsARow() {
        Audio621193 activity = open();
        popup(activity, 3, 14);
        assertTrue(audio.isPlaying());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        popup(activity, 3, 16);
        assertTrue(audio.isPaused());
        audio.seekTo(30000);
        popup(activity, 3, 18);
        assertEquals(0, audio.getPosition());
        popup(activity, 3, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void recreationKeepsTheTrackInfoDialogTheListPositionAndTheModes() throws Exception {
        Audio621193 activity = open();
        rows(activity).scrollToPositionWithOffset(3, 0);
        shadowOf(getMainLooper()).idle();
        int firstRow = rows(activity).findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        click(activity, R.id.indicator_shuffle);
        choose(activity, 3, 6);
        assertEquals("Remote Remix Two", trackInfo(activity, R.id.title_text));
        controller.recreate();
        deliver();
        Audio621193 again = controller.get();
        assertTrue(again != activity && again.showingTrackInfo);
        assertEquals("Remote Remix Two", trackInfo(again, R.id.title_text));
        assertEquals(firstRow, rows(again).findFirstCompletelyVisibleItemPosition());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ReflectionHelpers.<Playlist>getField(again, "playlist").shuffleMode);
    }

    @Test
    public void aChoiceForARowThatIsNotThereIsToasted() {
        Audio621193 activity = open();
        RoboMenuItem share = new RoboMenuItem(9);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/**
 * What Audio621192Test and Audio621193Test share: the screen opened from its launcher entry with the
 * real AudioService and AudioCacheService bound, and the steps a user takes on it.
 */
abstract class ScreenHarness9293<A extends AndromoActivity> {
    static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    final Application app = RuntimeEnvironment.getApplication();
    /** Intents started for other services than the two bound ones and the playlist managers. */
    final List<Intent> started = new ArrayList<>();
    /** The actions the playlist managers were sent, in order. */
    final List<String> managerActions = new ArrayList<>();
    private final Class<A> screen;
    private final String metadataTaskField;
    private final Map<String, Object> managers = new HashMap<>();
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<A> controller;
    private final List<ActivityController<A>> opened = new ArrayList<>();

    ScreenHarness9293(Class<A> screen, String metadataTaskField) {
        this.screen = screen;
        this.metadataTaskField = metadataTaskField;
    }

    @Before
    public void bindServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** LocalBroadcastManager outlives a test: the screens' receivers go with their screens. */
    @After
    public void destroyServices() {
        for (ActivityController<A> screenController : opened) {
            if (!screenController.get().isDestroyed()) {
                screenController.close();
            }
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        DataSource.reset();
    }

    /** Starts the screen from its launcher entry; what it starts is not delivered yet. */
    A start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        controller = Robolectric.buildActivity(screen, launcher).setup();
        opened.add(controller);
        return controller.get();
    }

    A open() {
        A activity = start();
        deliver();
        return activity;
    }

    /**
     * Hands what was started to the two services and to the playlist managers (whose worker runs
     * the job here), as the system would, and keeps the rest in started. Robolectric lists the
     * screen's two binds among them: those are skipped.
     */
    void deliver() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            String target = intent.getComponent().getClassName();
            String action = intent.getAction() != null ? intent.getAction() : target;
            if (action.equals(P + "audio.action.START") || action.equals(AudioCacheService.class.getName())) {
                continue;
            } else if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (target.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (target.endsWith("_PlaylistManager")) {
                managerActions.add(action.substring(action.lastIndexOf('.') + 1));
                Object manager = managers.computeIfAbsent(target, name -> Robolectric.buildService(classOf(name)).create().get());
                ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            } else {
                started.add(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Intent startedOf(Class<?> service) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    static LinearLayoutManager rows(Activity activity) {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int repeatIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    /** Long-presses the row and picks the context-menu entry of that group. */
    void choose(Activity activity, int position, int group) {
        assertTrue(row(activity, position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == group) {
                list.performItemClick(null, i, 0);
                deliver();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    /** Opens the row's popup and picks the entry of that group. */
    void popup(Activity activity, int position, int group) {
        row(activity, position).findViewById(R.id.row_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i)));
                deliver();
                return;
            }
        }
        throw new AssertionError("no popup entry " + group);
    }

    /**
     * Dialog 2's text for the view id, once the fetch has finished on its executor. (Robolectric
     * prepares a managed dialog only when it first builds it, so each check uses a fresh screen.)
     */
    String trackInfo(A activity, int id) throws Exception {
        MetadataTask task = ReflectionHelpers.getField(activity, metadataTaskField);
        if (task != null) {
            task.get();
        }
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Swaps the screen's list for one holding a live stream, as a manager would hand it over. */
    static <A> A withLiveStream(A activity, String id, String url) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Live");
        ReflectionHelpers.setField(activity, "playlist", builder.addTracks(new String[]{url},
                new String[]{"Remix Radio"}, new String[]{"On air"}, new String[]{"stream"}).build());
        return activity;
    }

    void setCanWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The write-settings step, then the storage step, granted as a user grants them; returns the SetRingtoneService intent. */
    Intent grantSoundSteps(A activity) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        deliver();
        return startedOf(SetRingtoneService.class);
    }

    /** Runs SetRingtoneService on the intent and waits for the system sound of that type to be set. */
    void runSetRingtoneService(Intent intent, int type) throws InterruptedException {
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 250 && RingtoneManager.getActualDefaultRingtoneUri(app, type) == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    /** Waits for an AsyncTask of the screen (a field) to finish and runs its onPostExecute. */
    static void finish(Object activity, String taskField) throws Exception {
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, taskField)).get();
        shadowOf(getMainLooper()).idle();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
