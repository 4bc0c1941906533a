/*
 * Runs one audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * steers playback by sending action intents to a bound AudioService, while it mirrors the
 * service's state into the play and pause buttons, the seek bar, the time labels and the track
 * title. A second bound AudioCacheService keeps per-track download state, which CacheSyncTask
 * reconciles with the files on disk and with what the player is doing. Loading and expanding the
 * playlist happen in Audio621198_PlaylistManager, which answers with local broadcasts;
 * PlaylistManagerReceiver turns them into a new playlist field, a service sync and a list refresh.
 * onStart binds both services and registers four receivers, and onStop undoes each of these, so
 * most code that touches a service or view checks for null first. Context menu entries set a track
 * as a ringtone through a chain of permission steps, share it, drive its cache entry, or fetch its
 * metadata into a dialog.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is its own click listener, item click listener and context menu listener, so
 * refreshPlaylistView passes this three times to PlaylistAdapter and the row callbacks come back
 * to onItemClick, onCreateTrackContextMenu and onClick.
 */
public class Audio621198 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;
    /**
     * One ParentChecker is shared by every instance of this screen, and isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefaultThemeId. It is passed to
     * AppInfo.getAppName when share text has to fall back to the app name.
     */
    int themeIndex = -1;

    /**
     * Hold a ringtone request while permission dialogs or the system settings screen are open, and
     * -1 means nothing is pending. The type is 1 for ringtone, 2 for notification and 3 for alarm,
     * the same codes as the context menu groups, and it also serves as the storage permission
     * request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found.
     * Several places compare it with the no_track string before overwriting the title, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    private int toolbarColor;

    private Toast toast = null;
    /**
     * Both icon colours are replaced by applyThemeColors, which onCreate calls at its end; the
     * starting value only lasts until then.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * bindRequested goes true as soon as bindService is called, and serviceBound goes true only in
     * onServiceConnected. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that has not finished connecting is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates one context menu entry and the matching branch in onContextItemSelected. All
     * four start true.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * When true, onCreateOptionsMenu keeps the share action and pins it to the toolbar; when
     * false, it removes the action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState takes it from the live
     * scroll view, and onPrepareDialog posts it back once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by showTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog, shown by onPrepareDialog, and saved and restored across recreation under
     * the keys "TrackInfoTitle" through "TrackInfoDescription".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog 3 is fetching. A non-null value restored in onCreate
     * also marks track info as showing, which makes the first playlist load use a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the fetch callbacks clear it.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile so a write from the metadata listener is seen by reads on the main thread in
     * isNewHtml and onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog 2 should be on screen. The dialog's OK and cancel listeners
     * clear it, and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept. progressWhenReady
     * records a spinner request that arrived while this was null, so onCreateOptionsMenu can
     * replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * Result of Playlist.isExpandable over the track types and files. When true, the playlist
     * comes from PlaylistManager's load or expand round trip; when false, onCreate builds it
     * directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Taken from the binder and possibly null. It is cleared in onDestroy, not in
     * onServiceDisconnected.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here, so audioService keeps its last reference until a new
            // connection or onDestroy.
            serviceBound = false;
        }

        // The binder carries the service through serviceRef, which can yield null. Every
        // later use therefore checks audioService.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is handed over, so the controls show the service's state as
            // it was when the bind completed.
            updateSeekBar();

            // A service already paused on this screen's playlist restarts the blink of the current
            // time label, as the Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // If the service has no playlist or an empty one, it gets this screen's playlist
            // without autostart. If it already holds the same playlist, the screen adopts the
            // service's instance so its current index and state are shared, and the adapter is
            // pointed at that instance. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist bindPlaylist = audioService.getPlaylist();
                if (bindPlaylist == null || bindPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(bindPlaylist)) {
                        playlist = bindPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(bindPlaylist);
                    }
                }

                // A track index from the launch intent wins over autoPlayPending, which plays from
                // 0. Both are cleared so the autoplay happens once, here or in
                // refreshPlaylistView, whichever runs with a service and playlist first.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn from the persisted modes, because a newly bound service
            // may now answer getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Also drops serviceConnectionInfo; the flag is all that onStart and onStop consult.
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceConnectionInfo = null;
        }
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            // The cache service is told to use "audio_cache.dat" and to merge this screen's own
            // cache file into it. startCacheSync then runs only if the playlist is already there;
            // otherwise refreshPlaylistView starts it later.
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621198_cache.dat");
            startCacheSync();
        }
    };
    /**
     * Same pair of bind flags as serviceBound and bindRequested, with the same rules in onStart
     * and onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheBinding serviceConnectionInfo;

    /**
     * Only one sync pass is kept. startCacheSync cancels the previous one, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set in onCreate. All receivers go through this local broadcast manager, so they only hear
     * broadcasts sent from inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onCreate and after any autoplay. When set, it makes the first track start once a
     * service and playlist are both present.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, and it is saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * The views are looked up lazily with findViewById. seekBar and trackTitleView are also nulled
     * in onStop, and trackTitleView in playTrackAt, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * This screen's playlist. It is replaced by the service's instance on connect, by the
     * manager's result on LOADED or EXPANDED broadcasts, or built in onCreate.
     */
    private Playlist playlist;

    /**
     * The visibility for the next blink tick. showCurrentTime does not reset it.
     */
    private boolean progressBlinkOn = false;
    /**
     * Ticks onPlaylistItemProgressTimer while playback is paused. It is started on Paused states
     * and stopped by showCurrentTime and onStop.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            onPlaylistItemProgressTimer();
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread, where dialogs and fields can be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed once
     * in onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 from a row that is no longer bound, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so it stops by itself after a pause or stop. A position of -1 means no position; the
     * bar then gets -1, which SeekBar clamps to its minimum of 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The menu item id is the track index and the group id is the action that
     * onContextItemSelected dispatches on: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share. An invalid index gives an empty menu, and a null item gets a generic header
     * and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a telephony-capable device, checked through
                // hasPhoneService.
                if (ringtoneOptionEnabled && hasPhoneService())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

                if (notificationOptionEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

                if (alarmOptionEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

                if (shareOptionEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Compared with isSamePlaylist, not by reference, so a reloaded copy of the same playlist still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Seeds PlaylistManager with an empty playlist that carries the name, the current modes and
     * this class as owner, then sends EXPAND with the resource ids of the track arrays. The
     * manager is asked to save the result to the JSON file, and its PLAYLIST_EXPANDED broadcast is
     * handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621198_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist that onCreate builds from resources.
        builder.name = "Audio621198/playlist_1068823_417767_621198";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads the playlist from this static slot, not from the intent, so it must be
        // set before startService.
        Audio621198_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621198_track_files);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621198_track_titles);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621198_track_descriptions);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621198_track_types);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621198_playlist.json");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh action shows progress until PLAYLIST_EXPANDED, or an ERROR with
        // ERROR_EXPANDING, hides it again.
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given max age. PLAYLIST_LOADED
     * makes the receiver adopt the playlist, and PLAYLIST_NOT_LOADED makes it expand the playlist
     * from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.LOAD", null,
                this, Audio621198_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621198_playlist.json");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and swapping
     * its playlist afterwards. It then restores the saved scroll position, restarts the cache
     * sync, and runs any pending autoplay once both a playlist and a bound service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621198);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restoring runs after the adapter has data, so the saved index can be scrolled to.
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                // Playback starts while the service is stopped, or while it is paused on a
                // different playlist. && binds tighter than ||, so isStopped alone is enough.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(autoPlayTrack);
                // Cleared whether or not the track started; if the service was busy on this same
                // playlist, the autoplay is dropped rather than kept for later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(0);
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track as current, then starts it only when the adapter has an item at that
     * position and a service is bound. The service gets this playlist without autostart and a PLAY
     * intent carrying the track index. Without a service, only the current index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // recyclerView is set in onCreate, so this assumes onCreate has run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = null;

        if (adapter != null)
            playlistAdapter = (PlaylistAdapter) adapter;

        AudioItem item = playlistAdapter != null
                ? (AudioItem) playlistAdapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next updateSeekBar write the service's now-playing
            // text, because it sets the title whenever this view is null.
            trackTitleView = null;
            // If no service is bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls; otherwise they are refreshed right
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else updateSeekBar();
        }
    }

    // Toggles the current time label while playback is paused.
    private void onPlaylistItemProgressTimer() {
        if (currentTimeView != null) {
            // The visibility comes from the flag before it flips: starting from false, the ticks
            // go invisible, visible, invisible, and so on.
            int visibility = progressBlinkOn ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            progressBlinkOn = !progressBlinkOn;
        }
    }

    /**
     * An overrideColor of -1 means there is no swatch colour, and the control strip keeps its
     * background. The text colour is passed on even when it is -1, in which case applyThemeColors
     * derives it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int overrideColor, int textColor) {
        if (overrideColor != -1) {
            toolbarColor = overrideColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Second step of the ringtone chain, reached once WRITE_SETTINGS is allowed. Without storage
     * write permission it asks for it, optionally after a rationale dialog, using the type as
     * request code, and onRequestPermissionsResult finishes the job. With the permission, it sets
     * the sound at once and clears the pending request.
     */
    private void startRingtoneSetting(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType was set to type above, so the
                                        // request code is the same 1, 2 or 3 that
                                        // onRequestPermissionsResult expects.
                                        ActivityCompat.requestPermissions( Audio621198.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK, including the negative one,
                                        // clears the pending request, so a later permission result
                                        // cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else {
                // No rationale is needed, so the system permission prompt is shown directly.
                ActivityCompat.requestPermissions( Audio621198.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // The types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
            // types; any other type does nothing but clear the pending request.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Handles the control strip. Play hands the service this playlist and sends PLAY with the
     * current index, or 0 without a playlist. Pause and stop only send intents. Previous and next
     * go to the service when it is playing this playlist, and otherwise only move the local
     * current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            // Without a bound service, the play button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a non-null audioService, so the service call
            // below needs no check of its own.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // With another playlist in the service, or none, previous only moves this playlist's
            // current index and redraws the rows so the highlight follows.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group picks the action; an id of -1 and any group not
     * listed go to super, whose result is returned. Groups 1 to 3 check WRITE_SETTINGS first and
     * then go through startRingtoneSetting, 4 shares, 6 fetches track info, 11 to 13 and 19 drive
     * the cache, 14 and 15 play, 16 and 17 pause or stop, and 18 rewinds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // When the settings permission is missing, requestWriteSettingsPermission
                    // parks the type and track and opens the settings screen, and onActivityResult
                    // resumes the chain.
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings())
                            startRingtoneSetting(1, itemId);
                        else requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings())
                            startRingtoneSetting(2, itemId);
                        else requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings())
                            startRingtoneSetting(3, itemId);
                        else requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (shareOptionEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                // buildNowPlayingText is empty only when the item has neither a
                                // title nor a uri; the share text then names the app instead.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // Showing progress dialog 3 makes onPrepareDialog start the fetch for
                            // pendingTrackInfoItem, so the field must be set before this call.
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a remote, non-live track and plays it once the download is done. Play
                // and load use separate codes from RequestCodes.next, so the two PendingIntents do
                // not match each other or earlier ones and replace their extras.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int playRequestCode = RequestCodes.next();
                            Playlist playlist2 = this.playlist;
                            String title = audioItem.title;
                            // Build an intent for this request
                            Intent playIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

                            if (playlist2 != null)
                                playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", playlist2.id);

                            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio621198_PlaylistManager.getPackagePrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", title);

                            // Create playlist load intent for this playlist
                            Intent loadIntent =
                                    Audio621198_PlaylistManager.newLoadIntent(this, "Audio621198_playlist.json");

                            // The play intent carries a pending LOAD request for this playlist's
                            // JSON file.
                            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Wrap the play intent in a pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, playRequestCode, playIntent, 0);

                            // With a bound cache service the download is queued with the play
                            // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY and the
                            // same PendingIntent starts the cache service.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, again limited to remote tracks that are not live streams. The
                // unbound path sends DOWNLOAD with AUTOPLAY false and no play intent.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups simply play the chosen track, the same as a row tap.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one, so a menu on another row cannot pause the track that
                // is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewinds a track. For the current track in the service it seeks to 0 and also
                // zeroes the cache service's stored int for the uri. For any other track it zeroes
                // only that stored int, which needs the cache service. Rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemInt(playlist.getItemUri(itemId), 0);
                            modified = true;
                        }
                        else if (cacheService != null) {
                            // getItemUri looks up the uri by index, without a null check on the
                            // item.
                            cacheService.setItemInt(playlist.getItemUri(itemId), 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Title, then any of artist, album and year in parentheses, then the uri. Title "T", artist
     * "A" and album "B" give "T (A, B)". Without a title only the uri is used. The result is
     * wrapped in listening_to only when it is not empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Chooses the bracket contents: with artist "A" and year "Y" but no album, the text
            // becomes "T (A, Y)"; with only year "Y", it becomes "T (Y)".
            boolean hasArtistInfo = hasArtist || hasAlbum || hasYear;

            if (hasArtistInfo) {
                str = item.title + " (";
                if (hasArtist) {
                    str += artist;
                    if (hasAlbum)
                        str += ", " + album;
                    if (hasYear)
                        str += ", " + year;
                } else if (hasAlbum) {
                    str += album;
                    if (hasYear)
                        str += ", " + year;
                } else if (hasYear)
                    str += year;
                str += ")";
            } else
                str = item.title;

            // The uri is added after a space only when the item says it is shareable, so "T (A,
            // B)" becomes "T (A, B) uri".
            if (item.hasShareableUri())
                str += ((str.length() > 0) ? " " : "") + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            str = item.uri;
        }

        // Wrapping happens last, so the uri-only case is wrapped as well.
        if (str.length() > 0)
            str = getString(R.string.listening_to, str);
        return str;
    }

    /**
     * Runs the sync task once both the cache service and the playlist are there; a pass still
     * running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // cancel(true) only sets the flag that the loop checks between items, and a cancelled
            // pass skips its redraw in onPostExecute.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads every field through this reference, and the pass works on the
            // playlist it finds at its start.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Null or empty file names count as missing; otherwise the cache service maps the name to
        // a path and the disk is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with the disk and with the player, off the UI thread. For each
     * playlist item in the cache, pinned entries lose their flag when the file is gone, and
     * downloaded entries gain the flag or fall back to NONE. With a service bound, it also
     * requeues QUEUED downloads and moves play states to match the service. It returns whether
     * anything was written.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio621198 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            Playlist taskPlaylist = activity.playlist;
            boolean cacheEnabled;
            boolean downloadAllowed;
            // Without both a playlist and a cache service the pass changes nothing and returns
            // false.
            if (taskPlaylist != null && activity.cacheService != null) {
                // When isCacheEnabled is false, every pinned or downloaded entry below counts as
                // having no file.
                cacheEnabled = CachePolicy.isCacheEnabled();
                downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList = taskPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is only taken from the service when it holds this playlist;
                    // otherwise an empty item is used, and isCurrent is decided against it.
                    AudioItem currentItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistItems = taskPlaylist.size();

                    // isCancelled is checked before each item, so a cancelled pass stops between
                    // items.
                    for (int index = 0; index < playlistItems && !isCancelled(); index++) {
                        AudioItem item = taskPlaylist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A pinned entry whose file is gone, or any pinned entry while the
                                // cache is off, loses its flag. A pinned entry whose file is
                                // present is left as it is.
                                if (cacheItem.pinned) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned entry is always rewritten: its flag
                                    // is set when the file is there, and otherwise its state drops
                                    // to NONE. modified is set either way.
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists)
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    else activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }

                                // The state comes from the CacheItem fetched above, not from a
                                // fresh read after the writes just made.
                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry is downloaded again only while downloads are
                                // allowed and the track is remote and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.cacheService.requestDownload(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this playlist is set to STOPPED.
                                    if (!sameList || !isCurrent) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Runs for the service's current track even when it had no cache
                            // entry. Playing gives STREAMING or PLAYING depending on isStreaming,
                            // and paused gives PAUSED; a stopped service writes nothing.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    final boolean isStreamingNow = activity.audioService.isStreaming();
                                    activity.cacheService.setItemState(itemUri, isStreamingNow ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pinned and downloaded file checks run.
                    int playlistItems = taskPlaylist.size();

                    for (int index = 0; index < playlistItems && !isCancelled(); index++) {
                        AudioItem item = taskPlaylist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean hasItem = activity.cacheService.containsItem(itemUri);
                            if (hasItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists)
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    else activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (taskPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only for a finished pass that changed something.
            if (isCancelled() || !modified)
                return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws IllegalArgumentException; every call in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as having a phone. Only a device that reports
        // PHONE_TYPE_NONE returns false.
        return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 the WRITE_SETTINGS check does not exist and counts as granted; from API 23
        // on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, findFirstCompletelyVisibleItemPosition returns -1, which
            // is stored as 0.
            if (index == -1) index = 0;

            // getPreferences is tied to this activity's class, unlike the shared file from
            // getAppPreferences. commit writes synchronously because this runs from onPause.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are written here, but
                        // restoreListPosition reads back only "listIndex".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing was saved; scrollToPosition is a no-op until the layout
            // manager is set.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The request code is the ringtone type from startRingtoneSetting. A grant for 1, 2 or 3 sets
     * that sound for the parked track; an empty result array, such as from an interrupted request,
     * does nothing. Other codes go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen that lets the user allow
                                // WRITE_SETTINGS for this app, addressed by a package uri. Request
                                // code 50 is the one onActivityResult watches for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * The same listener gets both buttons and tells them apart by the button id. Back or a touch
     * outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50 belongs to the settings screen. resultCode is not used; the permission is
        // read again, and on success startRingtoneSetting continues with the storage check. super
        // runs for every code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    startRingtoneSetting(pendingPermissionType, pendingPermissionTrack);
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // At most one of the two buttons is visible: pause only while playing this screen's
        // playlist, play otherwise.
        final boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for the ringtone type a telephony device. Each failure shows a toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so later checks against
        // no_track still see the intended title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created once and reused with new text; null or empty messages are
            // dropped.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Refreshes the whole control strip from the service. The seek bar is looked up again each
     * time. When the service plays this playlist, the bar is enabled, its maximum is the duration,
     * the times and title are filled, polling starts if playing, and a drag listener is installed.
     * Otherwise everything is reset to the idle state with the no_track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is written only when the title view has not been looked
                    // up yet, or the title is missing or still no_track, so an error message shown
                    // as the title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows "0:00"; for example, getDuration
                    // returning 125000 is passed to TimeFormatter as is.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");
                    // progressUpdater then reposts itself every second for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                // recyclerView is assumed to exist here; the redraw clears any row's playing
                // marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs both the timer and the looked-up label; it stops the blink and leaves the label
     * visible.
     */
    private void showCurrentTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast; it takes no action on
     * it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts from the service are ignored unless the service is playing this screen's
     * playlist. STATE_CHANGED updates buttons, bar, time and title for each playback state and
     * redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
                intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState; valueOf throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a reset bar, so the controls
                    // react before playback has begun.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    // Paused keeps the position and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // The bar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // A stopped player blanks the title, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // keeps an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
            }
            else if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
                // This branch is reached only for ERROR; TRACK_CHANGED matches no branch and has
                // no effect.
                String message = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. The index is fixed up only when the
        // service's list does not match the old playlist field but is the same playlist as the new
        // one. For example, if the service's current item moved from index 3 to 5, indexOf finds
        // 5, and indexOfUri is tried when that fails.
        if (audioService != null && newPlaylist != null) {
            Playlist rebindPlaylist = audioService.getPlaylist();
            if (rebindPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!rebindPlaylist.matches(playlist)) {
                    if (!rebindPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = rebindPlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the item is searched for in the new playlist.
                    if (index == -1 || !AudioItem.areSame(rebindPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else index = -1;
                    }
                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so row rendering matches
                // the player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's playlist, apply
     * the persisted modes, sync it into the service and refresh the list. NOT_LOADED starts an
     * expansion. ERROR with ERROR_EXPANDING hides the refresh progress, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean sameList = false;

                // sameList is captured before playlist is replaced. It is true when the bound
                // service has no playlist or holds the same one as the old playlist field. It stays false
                // while the service is unbound, which guards the audioService use below.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    sameList = currentPlaylist == null
                            ? true
                            : currentPlaylist.isSamePlaylist(playlist);
                }
                // The modes come from preferences, not from the loaded file, so a saved playlist
                // cannot override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadPlaylist = Audio621198_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // LOADED also saves the adopted playlist back through the manager; the
                    // EXPANDED branch skips this because expansion was asked to save.
                    savePlaylist();

                    // A true sameList means the service was bound when it was computed, so
                    // audioService is set.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only LOADED refreshes the seek bar and restarts the blink for a paused
                    // service.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameList = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    sameList = currentPlaylist == null
                            ? true
                            : currentPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadPlaylist = Audio621198_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends even when the manager had no playlist to give.
                hideRefreshItem();
            }
            else if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // STATUS must be a PlaylistStatus name; valueOf throws on an unknown one.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // A hide also drops any spinner request still waiting for the menu.
        progressWhenReady = false;
    }

    private void showRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // When the menu item does not exist yet, progressWhenReady remembers the request, and
        // onCreateOptionsMenu expands the item once it has been created.
        progressWhenReady = refreshMenuItem == null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls, restores the saved state, reads the autoplay extra and picks where the
     * playlist comes from. Services and receivers are not touched here; onStart sets them up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621198_activity_title);

        // NO_ID as inflated id leaves the inflated layout's own root id in place rather than
        // replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in the layout; it is used without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppInfo.getDefaultThemeId(this);

        // The local copy is also set when a metadata fetch was in progress, while the field keeps
        // the saved flag; both feed the max age chosen below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including the spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy, no second load is started; the result comes through the
        // receiver registered in onStart. The expandable flags are computed only on a fresh start,
        // because a recreated screen gets them from the saved state.
        if (Audio621198_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Audio621198_track_types,
                        R.array.Audio621198_track_files);
            if (Audio621198_PlaylistManager.isExpanding(this))
                showRefreshItem();
        } else {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio621198_track_types,
                R.array.Audio621198_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (24 hours) old is used; when track info was
                // showing or being fetched, the max age is 0 instead.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Playlists that cannot be expanded skip the manager and are built directly from
                // the four resource arrays, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio621198/playlist_1068823_417767_621198";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio621198_track_files,
                        R.array.Audio621198_track_titles,
                        R.array.Audio621198_track_descriptions,
                        R.array.Audio621198_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals lastBadHtml, and live-stream
     * info is fetched only for new uris.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while
     * fetching; other ids go to super. onPrepareDialog fills dialog 2 and starts the fetch for
     * dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag, so it is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the fetch and removes dialog 3, so the
                        // next request builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The steps of showTrackInfo that the track-info helpers call: drop the finished fetch, reset
     * the scroll offset, and get dialog 2 ready. onPrepareDialog fills dialog 2 from the fields,
     * so the last one has nothing more to do.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Called when a fetch ends for live streams or when one cannot run. The task fields are
     * cleared at once, and the rest runs on the UI thread: it closes the progress dialog, fills
     * the info fields from the item and the Shoutcast data, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by reference, so only a real info object
                    // builds the station summary.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a station title, the track title is followed by two line separators
                        // and the station title, for example "Track", blank line, "Station".
                        boolean hasDescription = info.getTitle().length() > 0;
                        if (hasDescription)
                            trackInfoTitle = item.title + sep + sep + info.getTitle();
                        else trackInfoTitle = item.title;

                        // Five lines joined by the platform line separator: online or offline from
                        // a status other than 0, current and unique listeners, peak, maximum, and
                        // bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast =  "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which copies these fields into the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Only filled while the info should show and the view from onCreateDialog exists.
                // Each section shows its heading, rule and text together, or hides all three when
                // its value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted because the dialog has not been laid out yet;
                            // it is only restored when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Starts the fetch for the item parked by the track info menu entry. Live streams
                // use the HTML metadata task unless the uri matches lastBadHtml; local assets are
                // read through a file descriptor; every other item goes to the stream metadata
                // task.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            HtmlMetadataTask.TrackListener listener = new ShoutcastTrackListener(this, item);
                            HtmlMetadataTask task = new HtmlMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A uri recorded as bad is not fetched again; the dialog opens with
                            // empty Shoutcast info instead.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        return;
                    }

                    // Non-live items are read through a TrackInfoCallback, whose callback clears
                    // the task fields and posts the dialog switch to the UI handler.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A non-empty fetched title wins over the item's title,
                                        // and a null info leaves album, artist and year empty.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "tracks" and uri "a.mp3", the asset path is
                            // "tracks/a.mp3"; a null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
                else if (uiHandler != null) {
                    // Posted so the progress dialog is removed after onPrepareDialog has returned,
                    // not while it is being prepared.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status expands again, and a
        // SAVED one reloads the file with the same 24-hour max age as onCreate.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio621198_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Same content ad call as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can return to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The audio service is bound with a START intent and player type 0; onServiceConnected
        // then syncs the playlist and runs any pending autoplay.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection loads this screen's cache file.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered before the bind completes; until then isPlayingThisPlaylist is
        // false, so AudioServiceReceiver ignores early broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        // Draws the idle or playing controls at once, with whatever service is bound at this
        // point.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio621198_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is also called when only a bind was requested, which is valid because
        // bindService has already been called.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // showCurrentTime only stops the blink when the label has been looked up, so the timer is
        // stopped again unconditionally.
        showCurrentTime();
        if (blinkTimer != null)
            blinkTimer.stop();

        // Both views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action so it is not left expanded while the screen is stopped.
        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled and the service reference dropped, so callbacks that
        // arrive late find no task and no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parked item is saved only while a fetch is pending; onCreate treats its presence as
        // track info showing.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                // Checks the submenu item that matches the persisted shuffle mode; any mode other
                // than SEQUENTIAL checks "on".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Unknown repeat modes check the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A progress request made before
        // the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A textColor of -1 takes the primary colour of the toolbar theme; with no toolbar theme
     * attribute, primaryIconColor keeps its value. The secondary colour is the theme's inactive
     * variant of the primary one. Transport buttons and texts get the primary tint, while the
     * shuffle and repeat indicators get the secondary.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryIconColor = textColor;
            }
        } else {
            primaryIconColor = textColor;
        }

        // The secondary colour starts equal to the primary one and is only changed when a toolbar
        // theme is found.
        secondaryIconColor = primaryIconColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryIconColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryIconColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Stop, share and refresh are always consumed, and repeat only when a playlist exists.
        // Shuffle changes leave consumed false, so the item also goes to super and its result is
        // returned.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = item.getItemId() == R.id.shuffle_mode_off
                        ? Playlist.ShuffleMode.SEQUENTIAL
                        : Playlist.ShuffleMode.SHUFFLE;
                // A null message means no toast; the checked submenu state shows the mode instead.
                setShuffleMode(mode, null);
            } break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = item.getItemId() == R.id.repeat_mode_off
                            ? Playlist.RepeatMode.OFF
                            : item.getItemId() == R.id.repeat_mode_single
                                ? Playlist.RepeatMode.ONE_TRACK
                                : Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
            } break;

            // This action always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // With a track in the service, the text is listening_to with the now-playing title,
            // unless that title is no_track, plus the item's uri when shareable. Without one, it
            // is built from the playlist's current item. An empty result falls back to the app
            // name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
            } break;

            // The row position is saved before the expansion replaces the list, and
            // refreshPlaylistView scrolls back to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
            } break;

            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on this playlist and shuffles it. The service's playlist gets the mode too,
     * but is shuffled only when it is a different instance, so a shared instance is not shuffled
     * twice. The mode is persisted under "PLAYLIST_MODE", which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service is told through setRepeatMode, and its playlist object is not touched
        // directly; the mode is persisted under "REPEAT_MODE".
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String nameValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
            // RepeatMode. Null is returned only when the preferences cannot be opened.
            return Playlist.RepeatMode.valueOf(nameValue);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Defaults to SEQUENTIAL; the same valueOf rule applies to the stored name.
            String nameValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(nameValue);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The persisted value wins whenever it can be read. The playlist, then the service, then
        // SEQUENTIAL are only used when loadShuffleMode returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored value, then the playlist, the service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * A named preferences file, unlike getPreferences in saveListPosition, which is tied to this
     * activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.SAVE", null,
                this, Audio621198_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621198_playlist.json");

        // The playlist goes to the manager through its static slot, so it is set before the SAVE
        // intent starts the manager.
        Audio621198_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the secondary tint. SHUFFLE keeps the current
            // icon and uses the primary tint. Any other value also resets to the secondary tint.
            switch (value) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;

                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (value) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;

                // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain
                // repeat icon, with the secondary and primary tint respectively.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The screen's layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the shared ParentChecker whether a parent screen can be reached, with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621198_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
