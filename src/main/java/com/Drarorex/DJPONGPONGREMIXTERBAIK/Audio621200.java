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

public class Audio621200 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gates both the notification-sound context entry and its handling, so turning it off hides
     * the entry and also ignores a stale selection.
     */
    private boolean notificationEnabled = true;

    /**
     * Gates the per-track share entry in the context menu and the MENU_GROUP_SHARE branch that
     * builds the ACTION_SEND intent.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item entirely; when true the item
     * is forced to show as an action with its icon.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True when Playlist.isExpandable says the resource arrays must go through the playlist
     * manager. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it survives recreation through instance state.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next bound-service path plays track 0 and then clears it. onCreate resets it
     * to false, and autoPlayTrack takes precedence over it wherever both are checked.
     */
    private boolean reloadPending;

    /**
     * Tint for active controls and enabled indicators; applyThemeColors replaces this starting
     * value with the toolbar theme's primary color or a supplied swatch.
     */
    private int activeTint = -536870913;

    /**
     * Tint for disabled indicators such as shuffle off or repeat off; derived from activeTint in
     * applyThemeColors, and equal to it when no toolbar theme is set.
     */
    private int inactiveTint = -536870913;

    /**
     * The running cache reconciliation pass, if any; startCacheSync cancels it before starting a
     * new one and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the activity hands out a non-configuration instance and reset in the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, held only while refreshNeeded keeps it in the menu; null
     * otherwise, in which case showRefreshAction only records refreshActive.
     */
    private MenuItem refreshItem;

    /**
     * Records that the refresh spinner should be shown while the menu item does not exist yet;
     * onCreateOptionsMenu expands the action when it finds this true.
     */
    private boolean refreshActive;

    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists and
     * restored from instance state.
     */
    private boolean refreshNeeded;

    /**
     * Shared by all instances of this activity and queried with the "material" key in
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean enabled = true;

    /**
     * Last toolbar swatch received in onToolbarSwatchReady; used as the music controls background.
     */
    private int toolbarColor;

    /**
     * The trackInfo fields hold the text shown in the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog renders them, and they round-trip through instance state so the dialog can
     * be rebuilt after rotation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose metadata fetch is in progress, or whose dialog is about to start one; saved
     * as a parcelable so onCreate can tell a fetch was pending and load the playlist with a zero
     * max age.
     */
    AudioItem pendingItem;

    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask metadataTask;

    /**
     * A live-stream URI equal to this value skips the HTML fetch and goes straight to
     * showTrackInfo without listener statistics; marked volatile because it can be read and
     * written from more than one thread.
     */
    volatile String lastFailedSource;

    /**
     * Root of the track-info dialog content, inflated once per dialog creation in onCreateDialog
     * and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The last text given to setTrackTitle, kept even when the title view is absent; it is saved
     * in instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    /**
     * The three text views are looked up lazily by their setters; onStop nulls trackTitleView so
     * the next start finds a fresh view.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Set when the player connection delivers its binder and nulled in onDestroy; every use checks
     * for null because the connection may not have arrived yet.
     */
    private AudioService audioService;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding cacheListener;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that never connected.
     */
    private boolean serviceBindRequested;

    private boolean serviceBound;

    /**
     * Local broadcast manager through which all four receivers are registered, so the service
     * broadcasts stay inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Bound cache service. When it is null the cache actions fall back to starting
     * AudioCacheService with an intent, except cancel-download, which needs the binding.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private boolean cacheBindRequested;

    /**
     * Context menu group (ringtone, notification or alarm) of a sound-setting request awaiting a
     * permission step, or -1 for none. The same value is used as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist position that goes with pendingPermissionType; -1 when no request is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * Together with a phone radio, gates the ringtone context entry; alarmEnabled gates the alarm
     * entry the same way.
     */
    private boolean ringtoneEnabled = true;

    private boolean alarmEnabled = true;

    /**
     * The four receivers are non-null only while registered: onStart registers each one only if it
     * is null, and onStop unregisters and nulls it, so a start-stop cycle never leaves a duplicate
     * registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The list shown by the adapter. It is replaced on every load or expand broadcast and may be
     * swapped for the service's own instance when both describe the same playlist, so that they
     * share the current index.
     */
    private Playlist playlist;

    /**
     * Play and pause occupy the same place; updatePlayPauseButtons makes exactly one of them
     * visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on every start; intents in this class still send 0 as the
     * player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;

    /**
     * Starts at -1 and is replaced in onCreate by the default theme id; it is passed to
     * AppInfo.getAppName when building fallback share text.
     */
    private int themeColor = -1;

    /**
     * One Toast is kept and its text replaced for each message, rather than creating a new toast
     * every time.
     */
    private Toast toast = null;

    /**
     * Expects a RingtoneManager TYPE_* constant, not a menu group; any other value throws
     * IllegalArgumentException, so the error toasts in setTrackAsSound must always be passed the
     * ringtone type.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(stringId);
    }

    /**
     * soundType here is a context menu group (1, 2 or 3), not a RingtoneManager type. With storage
     * permission granted it maps the group to a type and sets the sound at once; otherwise it
     * shows a rationale dialog first when the system asks for one, or requests the permission
     * directly. The pending fields carry the request across the asynchronous result.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored before any dialog or permission prompt so the callbacks and
        // onRequestPermissionsResult can read which track and sound type were chosen.
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with pendingPermissionType as the request code;
                // Cancel or dismissing the dialog drops the pending request so a later result
                // cannot act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio621200.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);

                                        break;
                                    }
                                    
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The menu group becomes the request code, and onRequestPermissionsResult switches
                // on it to pick the ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        }
        else {
            // The request type is the context menu group; map it to the ringtone type.
            switch (soundType) {
                case MENU_GROUP_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;

                // Any other group leaves the sound untouched, but the pending request is still
                // cleared below.
                default:
                    break;
            }

            // Cleared once the sound was handed to setTrackAsSound, so a later permission result
            // finds no pending request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings page
     * for this app and waits in onActivityResult, which re-checks the setting and continues to the
     * storage permission step with the stored pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: URI scheme makes the settings page open on this
                                // app's entry instead of the full list.
                                intent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                                break;
                            }
                            
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as dialog
     * removal and showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation recorded in onCreate; stays -1 if the window manager has no default display.
     */
    private int displayRotation = -1;

    /**
     * Before Android M the check is skipped and true is returned; from M on it asks
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Example: title "Song", album "Best", artist "Ann", year "2001" gives "Song (Best, Ann,
     * 2001)". Without the album it gives "Song (Ann, 2001)". A direct source adds " " and its URI.
     * With no title the URI alone is used, else an empty string. The result is wrapped in
     * listening_to only when it is not empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A shareable URI is appended even with no metadata in brackets, e.g. "Song" with
                // a direct URI becomes "Song " followed by the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackText = title;
            }
            else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }

        // Both share paths test this result for length 0 and then fall back to listening_to with
        // the app name.
        if (trackText.length() > 0) {
            trackText = this.getString(R.string.listening_to, trackText);
        }

        return trackText;
    }

    /**
     * Null or empty messages are dropped. The toast is created lazily on the first message and
     * then only has its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A null URI yields false, so a live item without a URI always skips the HTML fetch in
     * onPrepareDialog.
     */
    private boolean isNewSource(String uri) {
        return (uri != null) && !uri.equals(lastFailedSource);
    }

    /**
     * The same click listener is attached to OK and Cancel, so callers must switch on which:
     * BUTTON_POSITIVE means OK and anything else means Cancel. Back or an outside touch goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Looks the view up only on first use; if the layout has no time_current view the call does
     * nothing. setTotalTimeText follows the same pattern for time_total.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * reset to the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
                
                default: {
                    indicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint and differ only in drawable (repeat versus
     * repeat-one); OFF and unknown values show the repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));

                    indicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));

                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case OFF: {
                    indicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
                
                default: {
                    indicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so state saving and the no_track
     * comparisons always see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * On connection this stores the service, refreshes the seek bar and restarts the paused blink,
     * then reconciles playlists. An empty service playlist receives ours; if the service already
     * holds the same playlist, this activity adopts the service's instance so both share one
     * current index. A pending autoplay track or reload runs last, followed by the shuffle and
     * repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;

            // The binder's reference may yield null, which is why every later step checks
            // audioService before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or absent service playlist gets ours, with auto start off so handing it
                // over does not begin playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                   audioService.setPlaylist(playlist);
                   audioService.startPosition = 0;
                   audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.
                            getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack from the launching intent runs once and also clears reloadPending,
                // so a single connection never starts two tracks.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);

                    reloadPending = false;
                }
            }

            // Icons are redrawn here because the connection is the first point where the service's
            // modes are reachable for getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, selects the shared cache file, merges this screen's own cache file
     * into it, and only then starts a sync so the pass runs after the merge call has returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;

            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621200_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each run toggles the current-time view between visible and invisible, which makes the time
     * blink while playback is paused. It is started on Paused and stopped by stopTitleBlink.
     */
    private BlinkController titleBlinker =
            new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                        View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Does nothing when the time view was never found, which is why onStop also stops the blinker
     * directly afterwards.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;

    /**
     * Copies the service position to the seek bar and time text, then reposts itself after 1000 ms
     * only while the service is playing. The loop therefore ends by itself on pause or stop, or
     * once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * False without a service or playlist; otherwise it defers to Playlist.isSamePlaylist against
     * whatever list the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist)) {
                same = true;
            }
        }

        return same;
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed by the first
     * bound-service path that sees it.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves our playlist's current index, reads the row item from the adapter, hands the playlist
     * to the service with auto start off, and sends the service's play action with TRACK_INDEX. If
     * the adapter or service is absent, only the index moves. recyclerView must already exist,
     * because the adapter is read without a null check on the view.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play action and target class both come from the bound service, so the intent
            // reaches that same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to find the title view again the next time it is called.
            trackTitleView = null;

            // If not yet bound, the play intent doubles as the bind intent so the connection
            // callback can later update the UI; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Audio621200.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the row position as its item id, which
        // onContextItemSelected decodes. An invalid position leaves the menu empty, and the info
        // entry appears only when the item exists.
        AudioItem item = null;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices with a phone radio; notification and
            // alarm entries need no telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids must stay distinct. Groups 1 to 3 are also used as permission request codes, so
     * they must not clash with other codes handled in onRequestPermissionsResult.
     */
    private final static int MENU_GROUP_INFO = 6;

    private final static int MENU_GROUP_RINGTONE = 1;

    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;

    private final static int MENU_GROUP_ALARM_SOUND = 3;   
    
    private final static int MENU_GROUP_SHARE = 4;

    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    
    private final static int MENU_GROUP_PLAY = 14;

    private final static int MENU_GROUP_PLAY_ALT = 15;

    private final static int MENU_GROUP_PAUSE_ALT = 16;

    private final static int MENU_GROUP_STOP_ALT = 17;

    private final static int MENU_GROUP_RESET = 18;

    private final static int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Request code for the system write-settings page; checked in onActivityResult and kept apart
     * from the group-based permission codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The item id is the track position and the group is the action, both set in
     * onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass. Every known
     * group reports handled, even if it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {
            int group = item.getGroupId();

            switch (group) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first, then storage permission inside
                        // setSoundWithPermission; either step can pause the request until the user
                        // answers.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }

                    break;
                }

                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }

                    break;
                }

                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                        }
                    }

                    break;
                }

                case MENU_GROUP_INFO: {
                    if (playlist != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // then starts the metadata fetch for it.
                        AudioItem infoItem = playlist.getItem(index);

                        if (infoItem != null) {
                            pendingItem = infoItem;

                            this.showDialog(DIALOG_ID_METADATA);
                        }
                    }

                    break;
                }

                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        // Builds plain-text share content for the chosen row, with the app name as
                        // a fallback when the item yields no text.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(index);
                            String description = "";

                            if (sharedItem != null) {
                                description = buildNowPlayingText(sharedItem);

                                // buildNowPlayingText returns an empty string when the item has
                                // neither title nor URI.
                                if (description.length() == 0) {
                                    description = this.getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.
                                        EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.
                                        error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_ALT: {
                    playTrack(index);

                    Audio621200.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop are only sent when the service plays this playlist and the chosen
                // row is its current track.
                case MENU_GROUP_PAUSE_ALT: {
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                Intent pauseIntent =
                                        new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());

                                this.startService(pauseIntent);
                            }
                        }
                    }
                    
                    break;
                }

                case MENU_GROUP_STOP_ALT: {
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                Intent stopIntent =
                                        new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());

                                this.startService(stopIntent);
                            }
                        }
                    }

                    break;
                }

                // When the service is on this playlist and the track is current, the service
                // also seeks to 0. In either branch the cache entry for the track's URI is set to
                // 0 and the rows are redrawn.
                case MENU_GROUP_RESET: {
                    boolean reloadTitles = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemInt(playlist.
                                        getItemUri(index), 0);
                            }

                            reloadTitles = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemUri(index), 0);
                            reloadTitles = true;
                        }

                        if (reloadTitles) {
                            RecyclerView.Adapter adapter = recyclerView.
                                    getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                
                // Only remote, non-live items can be cached. Without a binding the cache service
                // is started with a DOWNLOAD intent and AUTOPLAY false; with one, the download is
                // requested directly.
                case MENU_GROUP_CACHE_NOW: {
                    Intent intent;

                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            if (cacheItem.isRemote() &&
                                    !cacheItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent(
                                            "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra(
                                            "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
                                            cacheItem.uri);

                                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY",
                                            false);

                                    startService(intent);
                                }
                                else {
                                    cacheService.requestDownload(cacheItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }

                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }

                    break;
                }

                // Builds a pending PLAY intent for this track and hands it to the cache service
                // along with the download. The intent carries the track index, playlist id,
                // manager action prefix, title and a pending playlist-load intent.
                case MENU_GROUP_CACHE_AND_PLAY: {
                    Intent intent;

                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            if (cacheItem.isRemote() &&
                                    !cacheItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, since pending intents with equal intents and
                                // the same request code resolve to the same token and would
                                // overwrite each other's extras.
                                int requestCode = RequestCodes.next();

                                // The local copy is null-checked before its id is added; without
                                // an id the PLAYLIST_ID extra is left out.
                                Playlist playlist = this.playlist;
                                String title = cacheItem.title;
                                Intent playIntent = new Intent(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY", null, this,
                                        AudioService.class);

                                playIntent.putExtra(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);

                                playIntent.putExtra(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE",
                                        0);

                                if (playlist != null) {
                                    playIntent.putExtra(
                                            "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                playIntent.putExtra(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio621200_PlaylistManager.
                                        getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", title);
                                }

                                Intent loadIntent =
                                        Audio621200_PlaylistManager.createLoadIntent(
                                        this, Audio621200.DEFAULT_FILENAME);

                                playIntent.putExtra(
                                    "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT", 
                                    PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent =
                                        PendingIntent.getService(this,
                                        requestCode, playIntent,
                                        0);

                                // A null pending intent shows an error toast instead of starting
                                // the download.
                                if (autoPlayIntent != null) {
                                    if (cacheService == null) {
                                        intent = new Intent(
                                                "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra(
                                                "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
                                                cacheItem.uri);

                                        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY",
                                                true);

                                        intent.putExtra(
                                                "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);

                                        startService(intent);
                                    }
                                    else {
                                        cacheService.enqueueDownload(cacheItem.uri,
                                                false, true, autoPlayIntent);
                                    }

                                    Audio621200.getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.
                                            error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file through the binding when there is one, otherwise through
                // a DELETE intent to AudioCacheService.
                case MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            Intent deleteIntent;

                            if (cacheService == null) {
                                deleteIntent = new Intent(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.
                                        putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
                                        cacheItem.uri);

                                startService(deleteIntent);
                            }
                            else {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            }
                        }
                    }
                    
                    break;
                }

                // Unknown groups return the superclass result directly and skip the handled flag
                // below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below needs the content view, so the superclass call comes first.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621200_activity_title);

        // The controls stub is inflated with the music_controls layout. setInflatedId(View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control found here gets this activity as its click listener; onClick tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed to be in the layout; many later methods read it without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultThemeId(this);
        }

        boolean isPending = false;

        // Restores the track-info dialog fields, the refresh flags and the title before any
        // playlist work, so the load below can choose its max age from trackInfoShowing and
        // isPending.
        if (savedInstanceState != null) {
            trackInfoShowing =
                    savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);

            lastFailedSource =
                    savedInstanceState.getString(STATE_LAST_BAD_METADATA_SOURCE);

            pendingItem =
                    savedInstanceState.getParcelable(STATE_TRACK_INFO_STARTING);

            // A saved pending item means a metadata fetch was running when the state was saved.
            isPending = (pendingItem != null);

            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);

            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);

            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);

            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);

            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);

            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y,
                    0);

            statusText = savedInstanceState.getString(STATE_TRACK_INFO_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshActive = savedInstanceState.getBoolean(STATE_REFRESH_ACTIVE);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset before the playlist decision; autoPlayTrack is the only autoplay request carried
        // in from the intent.
        reloadPending = false;

        // When the manager is not already loading, an expandable playlist goes through the
        // manager, and a plain one is built here from the resource arrays.
        if (!Audio621200_PlaylistManager.isLoading(this)) {
            boolean isResource = Playlist.isExpandable(this,
                    R.array.Audio621200_track_types, R.array.Audio621200_track_files);

            playlistExpandable = isResource;

            if (isResource) {
                refreshNeeded = true;

                // A max age of 0 ms is used when the track-info dialog was showing or a fetch was
                // pending; otherwise 86400000 ms, that is 24 hours.
                if (trackInfoShowing || isPending) {
                    loadPlaylist(0);
                }
                else {
                    loadPlaylist(86400000L);
                }
            }
            else {
                // Direct build from the file, title, description and type arrays with saved modes
                // and this class as owner. refreshAdapter runs before any service is bound, so
                // autoplay waits for the player connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio621200/playlist_1068823_417767_621200";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio621200_track_files,
                  R.array.Audio621200_track_titles, R.array.
                  Audio621200_track_descriptions, R.array.
                  Audio621200_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();

                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // A load is already in flight and its broadcast will deliver the playlist; the
            // expandable flags are recomputed only for a fresh start, not after recreation.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio621200_track_types, R.array.Audio621200_track_files);

                playlistExpandable = refreshNeeded;
            }

            if (Audio621200_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the tints come from the toolbar theme rather than from a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so a change in preferences applies without recreating the
        // activity.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the audio service if needed; the START action and player
            // type travel with the bind intent.
            Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, this,
                AudioService.class);

            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

            this.bindService(intent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection loads this screen's cache file.
        if (!cacheBound) {
            // Marked as requested so onStop unbinds even if the connection has not arrived.
            cacheBindRequested = true;

            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, position, title, track change and errors are routed to
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");

            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver listens for the set-ringtone service's success and error
        // broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's load, not-loaded, saved, expanded and error broadcasts go to
        // PlaylistManagerReceiver, which finishes the work started by loadPlaylist and
        // expandPlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Cache status changes are routed to AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Usually runs before the service connects, showing the no-track state until the
        // connection refreshes the seek bar.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable playlists and not while a save is already
        // running.
        if (playlistExpandable) {
            if (!Audio621200_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called whenever either flag is set, so unbinding here matches each bind,
        // even one that never connected.
        if (serviceBound || serviceBindRequested) {
            this.unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
        }

        // Receivers are unregistered and nulled so onStart can register fresh instances.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stops the blink and also stops the blinker directly, in case the time view was never
        // found.
        stopTitleBlink();

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Views are forgotten so the next start looks them up again, and progressUpdater stops
        // reposting once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels an open metadata fetch so its callback does not act on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands our playlist to the service and starts the current index, or 0 without a
            // playlist; pause and stop forward the service's own actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE",
                        0);

                    this.startService(intent);

                    Audio621200.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are delegated to it;
                // otherwise only the local index moves and the list is redrawn, and with no
                // playlist an error toast appears.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));

                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));

                        break;
                    }

                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));

                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the enum
     * name under REPEAT_MODE with a synchronous commit. getRepeatMode reads it back from there,
     * and null or empty messages skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.
                        name());

                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both playlists and reshuffles each one when turning shuffle on. Turning it
     * off only changes the mode, and the mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds our very instance it was already shuffled above, so
                    // it is not shuffled a second time.
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());

                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * With -1 the active tint comes from the toolbar theme's primary color; with no toolbar theme
     * the previous activeTint is kept. The inactive tint is derived from the active one, and then
     * the controls are tinted.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeTint = swatchColor;
            }
        }
        else {
            activeTint = swatchColor;
        }

        // Without a toolbar theme the inactive tint stays equal to the active tint.
        inactiveTint = activeTint;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeTint);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView)findViewById(R.id.pause);

        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = (TextView)findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeTint);
        }

        play = (ImageView)findViewById(R.id.prev);

        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView)findViewById(R.id.next);

        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive; updateShuffleIcon and updateRepeatIcon recolor them when
        // a mode is on.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, and a
        // SAVED one reloads with a 24-hour max age.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus =
                    Audio621200_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file unless it is older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.action.LOAD",
            null, this, Audio621200_PlaylistManager.class);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
            Audio621200.DEFAULT_FILENAME);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * The playlist is passed through the manager's static loaded-playlist slot, so it must be set
     * before the service intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.action.SAVE",
            null, this, Audio621200_PlaylistManager.class);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
            Audio621200.DEFAULT_FILENAME);

        Audio621200_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, modes and owner, and passes
     * the four resource array ids. The manager is asked to save once expanded, and the refresh
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio621200_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same name as the direct build in onCreate, so both routes produce playlists with one
        // name.
        builder.name = "Audio621200/playlist_1068823_417767_621200";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio621200_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID", R.array.
          Audio621200_track_files);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID", R.array.
          Audio621200_track_titles);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.
          Audio621200_track_descriptions);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.
          Audio621200_track_types);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
            Audio621200.DEFAULT_FILENAME);

        intent.putExtra(
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and reused. Autoplay only runs while the service is stopped, or
     * while it is paused on another playlist, so running playback is not replaced. autoPlayTrack
     * is used up even when nothing plays. reloadPending is cleared only when the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio621200);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each call restores the saved list scroll position and restarts the cache sync for the
        // new playlist.
        restoreListScroll();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (reloadPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            reloadPending = false;
        }

    }

    /**
     * typeFlags is a RingtoneManager type. The checks run in order: mounted storage, a playlist, a
     * valid index, not a live stream, and a phone radio for ringtones. Any failure shows its toast
     * and returns; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int typeFlags) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeName(typeFlags)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        this.getString(R.string.unable_to_set_live_stream,
                            this.getSoundTypeName(typeFlags)), Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasTelephony() && (typeFlags == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();

                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", item);

                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);

                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE",
                    typeFlags);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void updateSeekBar() {
        // The seek bar is always looked up again, since onStop nulls the field.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only when the service is on this playlist is the bar enabled and synced; otherwise
            // everything resets to the no-track state and the rows are redrawn.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, nothing has been
                    // shown yet, or the no_track placeholder is showing, so error text or
                    // broadcast titles are not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String disp;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        disp = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);

                        disp = "0:00";
                    }

                    setCurrentTimeText(disp);

                    // A duration of -1 means the service has none, so the total shows 0:00.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        disp = TimeFormatter.format(duration);
                    }
                    else {
                        disp = "0:00";
                    }

                    setTotalTimeText(disp);

                    if (audioService.isPlaying()) {
                        // The first progress update runs after 1000 ms and keeps reposting itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only while the
                // service is still on this playlist; programmatic setProgress calls pass fromUser
                // false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause is shown only when the service is playing and on this playlist; every other case shows
     * play, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlayback = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisPlayback) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (thisPlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a non-configuration instance; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListScroll can return to it.
        saveListScroll();

        retainingInstance = false;
    }

    /**
     * getPreferences(Context.MODE_PRIVATE) is this activity's own private preference file,
     * separate from the file getPrefs uses.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Without a saved index the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1). When a playlist
     * exists it also saves its player state name and current index, committed synchronously.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());

                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with its icon; without it
        // the item is removed from the menu.
        if (this.shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshActive) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // A manual refresh saves the scroll position first, then expands the playlist again
            // from resources.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();

                Audio621200.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    this.startService(intent);
                }

                handled = true;

                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            // Prefers the service's now-playing text plus the current item's shareable URI.
            // Without a service track it uses the local current item, and with no text at all it
            // uses listening_to with the app name.
            case R.id.share: {
                String description = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(shareIntent);

                handled = true;

                break;
            }

            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saved preferences come first. loadSavedShuffleMode returns a value whenever preferences
     * exist (defaulting to SEQUENTIAL), so the playlist, service and SEQUENTIAL fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity-private
     * file used for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Treats the device as having telephony when no TelephonyManager is available, and as lacking
     * it only when the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * One file name shared by the load, save and expand intents and by the load intent sent with
     * cache-and-play.
     */
    private static final String DEFAULT_FILENAME = "Audio621200_playlist.json";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // requestCode is the menu group given to requestPermissions. An empty grantResults array,
        // which an interrupted request produces, counts as a denial.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            
            case MENU_GROUP_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);

                break;
            }
        }

        // The pending request is cleared whatever the outcome, including for codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the write-settings page: if writing is now allowed, the stored request
            // continues to the storage permission step; otherwise it is dropped.
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        SubMenu subMenu;

        // Checks the shuffle submenu entry that matches the current mode; the same variable is
        // then reused for the repeat submenu.
        shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                int subMenuItemId;

                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_off;
                }
                else {
                    subMenuItemId = R.id.shuffle_mode_on;
                }

                shuffleItem = subMenu.findItem(subMenuItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);

        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                int subMenuItemId;

                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // OFF and any unknown mode both check repeat_mode_off.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        subMenuItemId = R.id.repeat_mode_all;

                        break;
                    }

                    case ONE_TRACK: {
                        subMenuItemId = R.id.repeat_mode_single;

                        break;
                    }

                    case OFF:
                    default: {
                        subMenuItemId = R.id.repeat_mode_off;

                        break;
                    }
                }

                shuffleItem = subMenu.findItem(subMenuItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a menu item the action view is expanded and refreshActive stays false; without one,
     * refreshActive is set true so onCreateOptionsMenu expands it once the item exists.
     */
    private void showRefreshAction() {
        boolean newValue = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            newValue = true;
        }

        refreshActive = newValue;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshActive = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio621200_activity_title);
    }

    /**
     * Evaluates to "audio_event"; the callers discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarSwatch of -1 leaves the controls' background as it is. The second color is
     * passed on, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // The view with this id must be a LinearLayout, or the cast throws ClassCastException.
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad container that onCreate uses.
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Vertical offset of the track-info scroll view; saved when the dialog is showing and applied
     * by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until the track-info dialog is confirmed or cancelled; it gates both
     * filling and saving the dialog.
     */
    boolean trackInfoShowing;

    /**
     * Managed dialog ids: 2 shows the collected track info and 3 is the progress dialog that
     * starts the metadata fetch.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;

    private static final int DIALOG_ID_METADATA = 3;
    
    /**
     * These strings are Bundle keys for instance state, so renaming one means a state saved under
     * the old key is no longer found.
     */
    private static final String STATE_TRACK_INFO_SHOWING =
            "ShowingTrackInfo";
    
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    private static final String STATE_LAST_BAD_METADATA_SOURCE = "LastBad7Html";
    
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    
    private static final String STATE_REFRESH_ACTIVE = "StartProgressWhenActionReady";
    
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    
    private static final String STATE_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    
    private static final String STATE_TRACK_INFO_STARTING =
            "GettingTrackInfo";
    
    private static final String STATE_PLAYLIST_EXPANDABLE =
            "PlaylistIsExpandable";

    private static final String STATE_TRACK_INFO_STATUS_TEXT = "StatusText";
    

    /**
     * Cache group ids share the space of the other MENU_GROUP constants and must stay distinct
     * from them.
     */
    private final static int MENU_GROUP_CACHE_NOW = 12;

    private final static int MENU_GROUP_CACHE_AND_PLAY = 11;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts a
        // new metadata fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String text;

                    // An empty or null title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text together when its field is non-empty, and hides all
                // three otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the newly set description is
                            // laid out; scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_METADATA) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams whose URI differs from lastFailedSource get an HTML metadata fetch
                // that reports to MetadataTrackListener; otherwise the info is shown at once
                // without listener statistics.
                if (item.type.isLiveStream()) {
                    if (this.isNewSource(item.uri)) {
                        pendingItem = item;

                        HtmlMetadataTask.TrackListener listener = new MetadataTrackListener(this, item);

                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);

                        metadataTask = htmlTask;
                        htmlTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

                    // Bundled assets are read through an AssetFileDescriptor in the background;
                    // other items get a stream metadata fetch by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        metadataTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path;

                            // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3";
                            // a null or empty folder uses the URI alone.
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }
                            else {
                                path = uri;
                            }

                            // openFd throws an IOException when the asset cannot be opened, which
                            // leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            // On failure the fetch state is cleared and basic info is shown
                            // through a posted runnable, after the dialog preparation has
                            // finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);

                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed through a posted runnable
                // so the call runs after showDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_ID_METADATA);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog; OK and cancel both
            // clear trackInfoShowing so it is not restored after rotation.
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();

                break;
            }

            // Indeterminate progress while metadata loads. Cancelling stops the task and removes
            // the dialog, so the next showDialog creates it again and onPrepareDialog fetches
            // afresh.
            case DIALOG_ID_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_ID_METADATA);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending item is saved only when a fetch is running; onCreate treats its presence as
        // a pending fetch.
        if (pendingItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_STARTING,
                pendingItem);
        }
        
        outState.putString(STATE_LAST_BAD_METADATA_SOURCE,
            lastFailedSource);
        
        outState.putBoolean(STATE_TRACK_INFO_SHOWING,
                trackInfoShowing);
        
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTIVE, refreshActive);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE,
            playlistExpandable);

        outState.putString(STATE_TRACK_INFO_STATUS_TEXT, statusText);
    }

    /**
     * Runs the sync task once both the cache service and the playlist are there; a pass still
     * running is cancelled first.
     */
    private void startCacheSync() {
        if ((cacheService != null) && (playlist != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with playback, off the
     * main thread. Pinned entries lose their flag when their file is gone or cached playback is
     * off. Downloaded entries are flagged when the file exists and reset to NONE otherwise. Queued
     * entries are re-requested, stale playing entries are stopped, and the service's current item
     * gets its live state. Any change triggers a redraw of the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it from the background thread.
         */
        Audio621200 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist taskPlaylist = activity.playlist;

            if ((taskPlaylist != null) && (activity.cacheService != null)) {
                boolean allowPlayback = CachePolicy.isCacheEnabled();
                boolean allowDownloads = CachePolicy.isDownloadAllowed();
                int playlistIndex;
                int playlistSize;
                boolean samePlaylist;
                AudioItem currentItem;

                // With an audio service, playback state is also reconciled; without one, the loop
                // further down only checks files.
                if (activity.audioService != null) {
                    samePlaylist = taskPlaylist.isSamePlaylist(activity.audioService.
                        getPlaylist());

                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    playlistSize = taskPlaylist.size();

                    for (playlistIndex = 0; (playlistIndex < playlistSize) &&
                        !this.isCancelled(); playlistIndex++) {
                        AudioItem playlistItem =
                            taskPlaylist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(currentItem);

                            if (activity.cacheService.containsItem(playlistUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(playlistUri);

                                CacheItem.CacheState itemState = cacheItem.state;
                                boolean isCached;

                                // Example: a pinned entry whose file name is empty, whose file no
                                // longer exists, or with cached playback disabled gets its flag
                                // cleared and counts as a change.
                                if (cacheItem.pinned) {
                                    isCached = (allowPlayback && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(playlistUri,
                                            false);

                                        changed = true;
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = (allowPlayback && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (isCached) {
                                        activity.cacheService.setItemFlag(playlistUri,
                                            true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(playlistUri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read again from the cache item after the updates
                                // above, before the queue and playback checks.
                                itemState = cacheItem.state;

                                // Queued entries are re-requested only when downloads are allowed
                                // and the item is a remote, non-live track.
                                if (allowDownloads && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(playlistItem.uri);
                                    }
                                }
                                else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(playlistUri,
                                        CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves the state
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(playlistUri,
                                            CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(playlistUri,
                                            CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(playlistUri,
                                        CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded file checks run, the same
                    // way as above.
                    playlistSize = taskPlaylist.size ();

                    for (playlistIndex = 0; (playlistIndex < playlistSize) &&
                            !this.isCancelled(); playlistIndex++) {
                        AudioItem playlistItem = taskPlaylist.
                                getItem(playlistIndex);

                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;

                            if (activity.cacheService.containsItem(playlistUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(playlistUri);

                                if (cacheItem.pinned) {
                                    boolean isCached =
                                            (allowPlayback &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.
                                            getFilePath(cacheItem.fileName)).exists()));

                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(playlistUri,
                                                false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.
                                        CacheState.DOWNLOADED) {
                                    boolean isCached =
                                            (allowPlayback &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.
                                            getFilePath(cacheItem.fileName)).exists()));

                                    if (isCached) {
                                        activity.cacheService.setItemFlag(playlistUri,
                                                true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(playlistUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (taskPlaylist != null) {
                AudioCacheService itemCache = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the boolean returned by doInBackground.
            Boolean changed = (Boolean)result;

            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The steps of showTrackInfo that the track-info helpers call: drop the finished fetch, reset
     * the scroll offset, and get dialog 2 ready. onPrepareDialog fills dialog 2 from the fields,
     * so the last one has nothing more to do.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the fetch state at once, then on the handler thread removes the progress dialog,
     * fills the trackInfo fields and shows dialog 2, which onPrepareDialog renders. Artist, album
     * and year are always cleared here, so only title, shoutcast and description sections appear.
     */
    void showTrackInfo(final AudioItem item,
            final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio621200.this.removeDialog(DIALOG_ID_METADATA);

                    String shoutcast;

                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // selects the no-statistics path.
                    if ((shoutcastInfo != null) &&
                            (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSep =
                                System.getProperty("line.separator");

                        // Example: item title "Radio" with stream title "Song" gives "Radio", two
                        // line separators, then "Song"; an empty stream title keeps "Radio" alone.
                        if (shoutcastInfo.getTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + lineSep + lineSep +
                                    shoutcastInfo.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online string, and zero shows offline;
                        // listener counts and bitrate follow, one per line.
                        shoutcast =
                                Audio621200.this.getString((shoutcastInfo.
                                status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSep + Audio621200.this.getString(R.string.
                                metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + lineSep +
                                Audio621200.this.getString(R.string.
                                metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineSep +
                                Audio621200.this.getString(R.string.
                                metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineSep +
                                Audio621200.this.getString(R.string.
                                metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    Audio621200.this.showDialog(DIALOG_ID_TRACK_INFO);
                    Audio621200.this.isNewSource(item.uri);
                }
            });
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service holds a different playlist that is also not the loaded one, nothing
        // changes and the service keeps it. If it holds a copy of the loaded playlist, its current
        // track is carried over by index, then by item, then by URI, and its player state is
        // copied. In every other case the service receives the loaded list with start position 0.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();

                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = audioServicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when its item equals the service's
                    // current item. Example: the current track sits at index 5 in the loaded copy,
                    // but the service's index 3 holds a different item, so indexOf or indexOfUri
                    // finds 5.
                    if ((index == -1) ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the loaded list, such as -1, leaves its
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playerState =
                        audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every player broadcast is ignored unless the service is on this playlist, so playback from
     * other screens does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");

                intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is absent or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopped resets the position, shows play, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Paused shows play and starts the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    }

                    // Playing re-syncs the seek bar, which also restarts the progress loop, and
                    // stops the blink.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast without the SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra(
                            "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String descr = intent.getStringExtra(
                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; with the service stopped and a real title showing,
                // the title is blanked instead.
                if ((descr == null) || (descr.length() == 0)) {
                    descr = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    descr = "";
                }

                setTrackTitle(descr);
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; an intent without a message changes
                // nothing.
                String error =
                        intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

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
     * Completes the manager requests. A loaded or expanded playlist becomes the shown list with
     * the saved modes and is synced into the service. A not-loaded answer starts an expand, and an
     * expand error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restartPlayback;
            String action = intent.getAction();

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service's list with
                // the previously shown one.
                restartPlayback = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio621200_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away; the expanded branch skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();

                    // When the service was empty or on the old copy, it is pointed at the new
                    // instance with start position 0.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Re-starts the time blink if the service is paused on this playlist after the
                    // swap.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; completion arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlayback = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio621200_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner ends once an expand answer arrives, even if no playlist was
                // delivered.
                hideRefreshAction();
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus; only
                    // ERROR_EXPANDING acts, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();

                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
