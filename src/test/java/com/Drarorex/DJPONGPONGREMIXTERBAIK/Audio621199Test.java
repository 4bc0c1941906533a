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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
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
import java.net.ServerSocket;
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
import org.robolectric.annotation.Config;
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

/** Audio621199 started from its launcher entry with the real AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio621199Test {
    private static final String P = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
    private static final String REMOTE = "http://localhost:8765/audio/remote1.wav";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private StubServer server;
    private ActivityController<Audio621199> controller;
    private Audio621199 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        serve(new Intent(P + "audio.action.START", null, app, AudioService.class), audio);
        serve(new Intent(app, AudioCacheService.class), cache);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        if (server != null) {
            server.stop();
        }
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
    }

    /** The screen's bindService gets the running service's binder, as from the system. */
    private void serve(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio621199.class);
        controller = Robolectric.buildActivity(Audio621199.class, launcher).setup();
        activity = controller.get();
        deliver();
    }

    /** Runs what the screen started in the two services; binds are skipped, other starts kept in started. */
    private void deliver() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                if (!(P + "audio.action.START").equals(intent.getAction())) {
                    audio.onStartCommand(intent, 0, 1);
                }
            } else if (target.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                started.add(intent);
            }
        }
    }

    private Intent startedOf(Class<?> service) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName()) && started.remove(intent)) {
                return intent;
            }
        }
        return null;
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    /** Long-presses the row and picks the context-menu entry of the group. */
    private void choose(int position, int group) {
        assertTrue(row(position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (((MenuItem) list.getAdapter().getItem(i)).getGroupId() != group) {
            i++;
        }
        list.performItemClick(null, i, 0);
        deliver();
    }

    /** Opens the row's popup and picks the entry of the group. */
    private void popup(int position, int group) {
        row(position).findViewById(R.id.row_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        int i = 0;
        while (popup.getMenu().getItem(i).getGroupId() != group) {
            i++;
        }
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i)));
        deliver();
    }

    /** Dialog 2's text of the view (null when hidden), once the running fetch has ended. */
    private String trackInfo(int id) throws Exception {
        MetadataTask task = ReflectionHelpers.getField(activity, "metadataTask");
        if (task != null) {
            task.get();
        }
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Closes dialog 2 for good: Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo() {
        activity.removeDialog(2);
    }

    @Test
    public void opensWithTitleRowsControlsAndAnEmptyAdSlot() {
        open();
        assertEquals("Remix Playlist 8", activity.getSupportActionBar().getTitle().toString());
        String[] titles = {"Night Groove", "Opening Beat", "Remote Remix One", "Live Remix Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals("Audio621199/playlist_1068823_417767_621199", audio.getPlaylist().id);
        // No feed in this list: no refresh action; "go to current track" only says so.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysThenPauseBlinksAndPrevNextStopSeekDriveTheService() {
        open();
        row(1).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Opening Beat", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("1:01", text(R.id.time_current));
        assertTrue(audio.getPosition() >= 61000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BEAT_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Remote Remix One", audio.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Night Groove", audio.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndRestored() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        controller.pause().stop().destroy();

        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).repeatMode);
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetARemoteTrackAndTheLiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        choose(1, 6);
        assertEquals("Opening Beat", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
        assertNull(trackInfo(R.id.artist_text));
        closeInfo();
        choose(2, 6);
        assertEquals("Remote Remix One", trackInfo(R.id.title_text));
        assertEquals("Remote Album", trackInfo(R.id.album_text));
        assertEquals("1999", trackInfo(R.id.year_text));
        closeInfo();
        // The stub server on a free port (others may hold 8765) stands for the station; the song is its first file.
        server = StubServer.start(0, new File("stubs/audio"));
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(3).uri = "http://localhost:" + server.port() + "/live";
        choose(3, 6);
        assertEquals("Live Remix Radio\n\nremote1", trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aFailedStatusPageIsKeptAndNotFetchedAgainAndAMissingAssetStillShowsTheTrack() throws Exception {
        open();
        String dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://localhost:" + socket.getLocalPort() + "/live";
        }
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(3).uri = dead;
        choose(3, 6);
        assertEquals("Live Remix Radio", trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.shoutcast_text));
        assertEquals(dead, activity.lastInfoUrl);
        closeInfo();
        // Asked again, the failed page is not fetched: the dialog comes at once.
        choose(3, 6);
        assertNull(ReflectionHelpers.getField(activity, "metadataTask"));
        assertEquals("Live Remix Radio", trackInfo(R.id.title_text));
        closeInfo();
        // An asset that cannot be opened shows the track's own title and description.
        playlist.folder = "missing";
        choose(0, 6);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() throws Exception {
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        deliver();
        Intent set = startedOf(SetRingtoneService.class);
        assertEquals("Opening Beat", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        ServiceController<SetRingtoneService> ringtone = Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        for (int i = 0; i < 250 && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        ringtone.destroy();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // Both steps done: the alarm is set at once; a live stream and a missing storage only toast.
        choose(0, 3);
        assertEquals(RingtoneManager.TYPE_ALARM, startedOf(SetRingtoneService.class).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        choose(3, 2);
        String sound = activity.getString(R.string.notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, sound), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, sound), ShadowToast.getTextOfLatestToast());
        assertNull(startedOf(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        choose(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Remix One " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        row(3).performClick();
        deliver();
        menu(R.id.share);
        assertEquals("Listening to Live Remix Radio http://localhost:8765/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** What the downloader answers to a request the cache service sent it. */
    private void downloader(String event, Intent request) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast." + event).putExtras(request));
        deliver();
    }

    @Test
    public void popupDownloadsCancelsPlaysAndDeletesAndTheRowsFollowTheSyncedCache() throws Exception {
        // A kept record says REMOTE is downloaded, but its file is gone: the sync on start drops the flag.
        cache.setCurrentFile(PlaylistAdapter.CACHE_FILENAME);
        cache.setItemFlag(REMOTE, true);
        cache.getItem(REMOTE).fileName = "remote1.wav";
        open();
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "cacheSyncTask")).get();
        shadowOf(getMainLooper()).idle();
        assertFalse(cache.getItem(REMOTE).pinned);

        popup(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        assertFalse(startedOf(FileDownloader.class).getBooleanExtra(P + "extra.AUTOPLAY", true));
        popup(2, 13);
        downloader("CANCELLED", startedOf(FileDownloader.class));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).state);
        // Download and play: once the file is there, the track plays.
        popup(2, 11);
        Intent download = startedOf(FileDownloader.class);
        File file = new File(download.getStringExtra(P + "extra.TO_PATH"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        downloader("DOWNLOADED", download);
        assertEquals("Remote Remix One", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        popup(2, 19);
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertFalse(cache.getItem(REMOTE).pinned);

        popup(1, 14);
        assertEquals("Opening Beat", audio.getCurrentItem().title);
        popup(1, 16);
        assertTrue(audio.isPaused());
        audio.seekTo(5000);
        popup(1, 18);
        assertEquals(0, audio.getPosition());
        popup(1, 17);
        assertTrue(audio.isStopped());
    }

    private LinearLayoutManager layoutManager() {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void anOpenTrackInfoDialogTheListPositionAndTheModesSurviveRotation() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        choose(0, 6);
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        // On this short screen fewer rows fit; the list is scrolled to the third.
        layoutManager().scrollToPositionWithOffset(2, 0);
        shadowOf(getMainLooper()).idle();
        controller.recreate();
        activity = controller.get();
        deliver();
        assertEquals("Night Groove", trackInfo(R.id.title_text));
        assertEquals("Bundled track", trackInfo(R.id.description_text));
        assertEquals(2, layoutManager().findFirstVisibleItemPosition());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).shuffleMode);
        // The screen keeps the position itself: the next start comes back to it too.
        controller.pause().stop().destroy();
        open();
        assertEquals(2, layoutManager().findFirstVisibleItemPosition());
    }

    @Test
    public void aChoiceForATrackThatIsNotThereToasts() {
        open();
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(4);
        assertTrue(activity.onContextItemSelected(missing));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
