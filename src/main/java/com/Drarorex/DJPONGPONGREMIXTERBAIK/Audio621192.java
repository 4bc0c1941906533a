/*
 * Shows one fixed set of audio tracks as a scrolling list with a player bar, and hands playback to
 * a bound AudioService and downloads to a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * service-dependent state is only live between those calls. The playlist is either built straight
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio621192_PlaylistManager; PlaylistManagerReceiver installs the result, syncs it into the
 * service and refreshes the adapter. AudioServiceReceiver and a once-a-second poller keep the seek
 * bar, time labels, title and play/pause buttons in step with the service. Row context menus share
 * tracks, show their metadata, control caching, or set them as ringtone, notification or alarm
 * sound after a chain of permission checks.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own button, row-click and row-context-menu listener; refreshPlaylistAdapter
 * passes this for all three when it creates the PlaylistAdapter, so taps land in onClick,
 * onItemClick and onCreateTrackContextMenu. Shuffle and repeat modes live in a named preferences
 * file and override whatever a loaded playlist carries.
 */
public class Audio621192 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The three PERMISSION_REQUEST_* values double as the pending ringtone type and as the request
     * code given to requestPermissions, so onRequestPermissionsResult can map a result straight
     * back to a RingtoneManager type. They must stay apart from the 50 used for the write-settings
     * screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Context-menu group ids. onCreateTrackContextMenu stores the track index as the item id and
     * one of these actions as the group id, and onContextItemSelected switches on the group. The
     * popup and spinner ids from 11 upward are handled there as well, so every value in this list
     * has to stay unique.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int CACHE_AND_PLAY_TRACK_POPUP_MENU = 11;
    private static final int CACHE_TRACK_POPUP_MENU = 12;
    private static final int REMOVE_FROM_CACHE_POPUP_MENU = 13;
    private static final int PLAY_TRACK_POPUP_MENU = 14;
    private static final int PLAY_TRACK_SPINNER_MENU = 15;
    private static final int PAUSE_TRACK_POPUP_MENU = 16;
    private static final int STOP_TRACK_POPUP_MENU = 17;
    private static final int REWIND_TRACK_POPUP_MENU = 18;
    private static final int DELETE_FILE_POPUP_MENU = 19;
    /**
     * Ids for the managed dialogs passed to showDialog; onCreateDialog builds each once and
     * onPrepareDialog fills it on every show. They form a separate id space from the menu groups
     * above, so the shared value 2 does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;
    /**
     * Set up in onCreate before anything reads the adapter; playTrackAt, the receivers and the
     * rewind handler dereference recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text of the track-info dialog. showTrackInfo writes these, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so a dialog open during
     * rotation reappears with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; while true, onCreate loads the
     * playlist with a max age of 0 and onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched. A non-null value makes the waiting dialog start a
     * task when it is prepared, and it is saved under "GettingTrackInfo" so the fetch restarts
     * after recreation. showTrackInfo, clearTrackInfo, the cancel listener and onDestroy reset it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, if any; cancelled with interruption when the waiting dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * Compared with each live-stream URL in isNewHtml, and kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not resolved yet; onCreate replaces it with the default theme id, which
     * AppInfo.getAppName later uses for the share-text fallback.
     */
    int appThemeId = -1;
    /**
     * The list the activity shows. It can be swapped for the service's own instance in
     * onServiceConnected or for the manager's in PlaylistManagerReceiver, and it stays null while
     * an expandable playlist is still loading.
     */
    private Playlist playlist;
    /**
     * Chooses between the two playlist paths: true sends loading, saving and refreshing through
     * Audio621192_PlaylistManager; false builds the playlist directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this false; onServiceConnected and refreshPlaylistAdapter play the first track
     * when it is true and then clear it, so it causes at most one start.
     */
    private boolean playOnReady;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several checks compare
     * it with the no_track string to tell the placeholder from a real title, and it is saved as
     * "StatusText".
     */
    private String statusText;
    private int accentColor;
    /**
     * A ringtone request waiting on a permission step: the PERMISSION_REQUEST_* type and the track
     * index. Both are -1 when nothing is pending, and every dialog button, cancel and permission
     * result sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private boolean retainingInstance;
    /**
     * Obtained in onCreate; every receiver registration in onStart and unregistration in onStop
     * goes through this local manager, so only broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new shuffle or repeat message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors runs at the end of onCreate and again in
     * onToolbarSwatchReady. Primary tints the transport buttons and labels; secondary marks
     * inactive shuffle and repeat indicators.
     */
    private int primaryControlColor = 0xdfffffff;
    private int secondaryControlColor = 0xdfffffff;
    /**
     * Null until serviceConnection delivers the instance and again after onDestroy; every use
     * checks it.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs each time the bind completes: refreshes the controls, reconciles the service's
        // playlist with the activity's, then consumes a queued auto-play or playOnReady request.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's LocalBinder; its serviceRef can yield null, which is why
            // each later step checks audioService again.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are brought in line with the service before the playlist is reconciled;
            // a queued play below may then start a track and refresh them again.
            refreshPlayerUi();

            // A paused track on this playlist makes the current-time label blink, the same as the
            // Paused broadcast does while the activity is open.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the activity's playlist
                // with auto-start off, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds the same playlist, so the activity adopts the
                    // service's instance and points the adapter at it; current index and player
                    // state are then shared rather than copied.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A queued auto-play track takes priority over playOnReady. Both are cleared
                // so this block runs at most once per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnReady = false;
                } else if (playOnReady) {
                    playTrackAt(0);
                    playOnReady = false;
                }
            }

            // The icons follow the stored modes, not the playlist's own fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * serviceBound is set by the connection callback; bindRequested marks a bind in flight. onStop
     * unbinds when either is true and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context-menu entries and for their handlers in onContextItemSelected; the
     * ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in cacheConnection. Handlers call it directly when present and otherwise send an intent
     * to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels the current one.
     */
    private PlaylistCacheSyncTask syncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service gets its current file set and the per-activity cache file
        // merged, then the sync starts.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same LocalBinder pattern as the audio service; here the result is used without a
            // null check.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621192_cache.dat");
            // Both cache-file calls complete before the sync starts; startCacheSync still returns
            // without doing anything when no playlist exists yet.
            startCacheSync();
        }

        // Only the flag and cacheTaskRef are cleared; cacheService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTaskRef = null;
        }
    };
    /**
     * Holds bindService's return value from onStart, so it is true as soon as the bind is
     * accepted; onStop unbinds and clears it.
     */
    private boolean cacheServiceBound;
    private CacheBinding cacheTaskRef;
    /**
     * Each tick flips the current-time label's visibility. blinkState starts false, so the first
     * tick hides the label. stopTitleBlink stops the blinker and leaves the label visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * View references filled lazily by findViewById. onStop nulls seekBar and trackTitleView so
     * the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by the blinker on every tick and not reset by stopTitleBlink, so a later blink
     * starts from whatever phase the last one left.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted by showTrackInfo
     * and onPrepareDialog touch views on that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Set when showRefreshItem is asked to spin before refreshMenuItem exists; onCreateOptionsMenu
     * then applies it. Saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressPending;
    /**
     * Whether the menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service once a second and reschedules itself only while isPlaying is true;
     * refreshPlayerUi posts it again when playback resumes. Because it checks seekBar first, it
     * stops doing anything after onStop nulls that field.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // getPosition returns -1 when there is no position; the label then shows 0:00
                // instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private static boolean enabledFlag = true;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated like missing storage and
     * setTrackAsRingtone stops with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * One checker shared by every instance, used by isParentReachable with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * The parent class names come from the string-array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621192_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main holds the recycler, the music_controls stub and the content ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present. For example, title
     * "T", artist "A" and year "Y" give "T (A, Y)", and title "T" with only album "B" gives "T
     * (B)". With no title the URL is used, and remote tracks append " " plus the URL. The result
     * is wrapped in listening_to only when it is not empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With no title, only the URI is used and nothing else is appended. Example: title ""
            // and uri "u" give "u", which listening_to then wraps.
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // The URI is appended only when the item reports a shareable URI. Example: title
                // "T", artist "A" and shareable uri "u" give "T (A) u".
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
        }
        // Empty text stays empty so callers can substitute the app name.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Rebuilds the menu from audio_list_options_menu and strips the items that do not apply to
     * this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its own icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because showRefreshItem and hideRefreshItem act on it.
        // A spin requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and menu with false as third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * stored modes, even after the player bar changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleMenuItemId;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMenuItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the off entry so a mode without a case still checks something.
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items for which bHandled ends false also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;

        switch (item.getItemId()) {
            // This action only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the expansion starts, so
                // refreshPlaylistAdapter can scroll back to it once the new playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one the mode is not
                // changed and the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    bHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    bHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    bHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bHandled = false;
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text unless it is the no_track
                // placeholder, plus the current URI when shareable. Without a service track, the
                // playlist's current item is formatted by buildNowPlayingText, and if all of that
                // is empty the app name is shared.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to,
                                    title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appThemeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // Stop goes through startService with the service's own stop action rather than a
                // direct call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                bHandled = false;
                break;
        }

        return bHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Second step of setting a ringtone, after write-settings access. The request is recorded in
     * the pending fields, then storage write permission is checked. If missing, the system request
     * goes out directly or after a rationale dialog, with the type as request code, and
     * onRequestPermissionsResult finishes the job. If present, the sound is set at once. Example:
     * NOTIFICATION on track 3 with permission held calls setTrackAsRingtone(3, TYPE_NOTIFICATION)
     * and clears both pending fields.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if ((ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String alertMsg =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // One listener serves both buttons; the OK branch reads
                                // pendingPermissionType at click time, so the request code is
                                // whatever is still pending then.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio621192.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showConfirmDialog(alertMsg, clickListener, cancelListener);
            } else {
                // No rationale needed: the request goes out at once with the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the PERMISSION_REQUEST_* type to the matching RingtoneManager type.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * An empty grantResults, as when the request is interrupted, counts as a denial.
     * pendingPermissionTrack was set before the request, so the chosen track is used. The pending
     * fields are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return with write access and a request still pending, the flow continues into
     * requestRingtonePermission for the storage step; without access the request is dropped. Every
     * code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType,
                            pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when canWriteSettings is false: a confirm dialog whose OK opens the system screen
     * for changing system settings for this package, with request code 50. The return arrives in
     * onActivityResult, which resumes the chain from the pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType,
                                                int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        String alertMsg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
                        Audio621192.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(alertMsg, clickListener, cancelListener);
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument; closing
     * the dialog by back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = b.create();
        confirmDialog.show();
    }

    /**
     * Binds the two services, registers the receivers, then refreshes the player. Everything set
     * up here is torn down in onStop, so the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound only turns true in onServiceConnected, which arrives later. bindRequested
        // keeps a second onStart from binding again before that callback. onStop resets both flags
        // so the next start binds afresh.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 matches the value sent with the play intents elsewhere in this class.
            audioIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way; the cache sync runs once it is connected.
        if (!cacheServiceBound) {
            // A failed bind leaves the flag false, so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, so a second onStart without an onStop does not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // While audioService is null, as on the first start, this shows the no-track state;
        // onServiceConnected refreshes again once connected.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist, stops the sync, unbinds both services, unregisters all four
     * receivers and resets the player bar's blink and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves of the same file
        // are not queued.
        if (playlistExpandable &&
                !Audio621192_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // stopTitleBlink only acts when currentTimeView exists, so the blinker is stopped again
        // directly for the case where that label was never looked up.
        stopTitleBlink();

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Nulled so refreshPlayerUi and setTrackTitle look the views up again after the next
        // start; a null trackTitleView also makes refreshPlayerUi reload the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending request, so a spin from this
        // session is not replayed when the menu is rebuilt.
        hideRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the player bar, builds or requests the playlist, restores the dialog and refresh state
     * from the bundle, and applies theme colors. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621192_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id from music_controls instead of taking
            // one from the stub; onToolbarSwatchReady later looks the bar up by
            // R.id.music_controls.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, which lets RecyclerView avoid
        // relaying out the list itself on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeId == -1) {
            appThemeId = AppInfo.getDefaultThemeId(this);
        }

        // Marks a metadata fetch that was in progress when the old instance was saved; it forces a
        // fresh playlist load below.
        boolean resuming = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys here must match onSaveInstanceState exactly. Several keys differ from
            // the field names, for example "GettingTrackInfo" holds pendingTrack.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read from every launch intent; -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnReady = false;

        // While the playlist manager is loading or expanding, nothing is built here. Only the
        // expandability and refresh flags are set, and only on a fresh start, since recreation
        // restored them above.
        if (!Audio621192_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files arrays whenever no load is running; only the
            // loading branch below keeps the restored value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621192_track_types,
                    R.array.Audio621192_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed to the manager as
                // MAX_AGE_MILLISECS. It drops to 0 when the info dialog is showing or a fetch is
                // resuming.
                long maxAgeMillisecs = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || resuming) {
                    maxAgeMillisecs = 0;
                }
                startLoadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable path: the playlist is built at once from four resource arrays
                // with the stored modes and AUTOMATIC source, under the same name expandPlaylist
                // uses, and shown immediately.
                String uniquePlaylistId = "Audio621192/playlist_1068823_417767_621192";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = uniquePlaylistId;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio621192_track_files,
                        R.array.Audio621192_track_titles,
                        R.array.Audio621192_track_descriptions,
                        R.array.Audio621192_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load or expansion started by an earlier instance is still running and its
            // broadcast will deliver the playlist. The flags are set only on a fresh start because
            // recreation restored them above, and the spinner is shown if expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621192_track_types,
                        R.array.Audio621192_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621192_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme; the palette callback
        // may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Builds the row menu with the track index as item id and the action as group id. An invalid
     * index gives an empty menu. Track info is offered only when the item exists; the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index. Returns true for every
     * known group even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // -1 as item id belongs to no row, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case RINGTONE_MENU:
                if (ringtoneEnabled) {
                    // With write-settings already allowed, the storage step runs directly;
                    // otherwise the write-settings dialog goes first and onActivityResult resumes
                    // the chain. Notification and alarm follow the same pattern.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_RINGTONE,
                                index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE,
                                index);
                    }
                }
                break;

            case NOTIFICATION_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                index);
                    }
                }
                break;

            case ALARM_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND,
                                index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND,
                                index);
                    }
                }
                break;

            case SHARE_MENU:
                if (shareEnabled) {
                    // A share intent is built only for an existing item; otherwise a toast
                    // explains why nothing opens.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appThemeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_INFO_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // pendingTrack must be set before showDialog, since the waiting dialog's
                        // onPrepareDialog starts the fetch from it.
                        pendingTrack = track;
                        showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it when ready. A PLAY intent for
            // AudioService carries track index, player type, playlist id, manager key prefix,
            // title and a PendingIntent for the manager's load action; it is wrapped in its own
            // PendingIntent and handed to the cache service as the autoplay action.
            case CACHE_AND_PLAY_TRACK_POPUP_MENU: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep each call's
                        // PendingIntents separate; with flags 0, an earlier PendingIntent for an
                        // equal intent and the same code would be returned with its old extras.
                        int cacheAndPlayTrackRequestCode =
                                RequestCodes.next();
                        Playlist pl = playlist;
                        String title = track.title;

                        Intent audioServiceIntent = new Intent(
                                "com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            audioServiceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", pl.id);
                        }

                        audioServiceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621192_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", title);
                        }

                        // The load intent names Audio621192_playlist.json, the same file
                        // savePlaylist and startLoadPlaylist use, and travels as
                        // PLAYLIST_LOAD_INTENT.
                        Intent loadIntent =
                                Audio621192_PlaylistManager.buildLoadIntent(this,
                                        "Audio621192_playlist.json");

                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0);

                        audioServiceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                cacheAndPlayTrackRequestCode,
                                audioServiceIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache service bound the call is direct. Otherwise the same
                            // download goes through a DOWNLOAD intent with the URI, autoplay true
                            // and the play PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CACHE_TRACK_POPUP_MENU: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Download only, without autoplay; the unbound path sends the same
                        // DOWNLOAD action with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra(
                                    "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            }

            case REMOVE_FROM_CACHE_POPUP_MENU: {
                // Needs a bound cache service; with none the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            case PLAY_TRACK_POPUP_MENU:
            case PLAY_TRACK_SPINNER_MENU:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_TRACK_POPUP_MENU: {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case STOP_TRACK_POPUP_MENU: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // For the service's current track, playback seeks to 0 and the cache service's stored
            // integer for that URI is set to 0; for any other row only that integer is zeroed,
            // which needs the cache service. The list is redrawn only when something changed.
            case REWIND_TRACK_POPUP_MENU: {
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemUri(index), 0);
                        }
                        playlistChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getItemUri(index), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the track, directly when the cache service is bound and
            // otherwise through a DELETE intent.
            case DELETE_FILE_POPUP_MENU: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called once per id until removeDialog; the info dialog's content is filled later in
     * onPrepareDialog, which is why its view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Clearing showingTrackInfo on OK and on cancel keeps the dialog from
                            // coming back after recreation.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case WAITING_FOR_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog so the next request
                // builds it afresh; with no task running the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation, so both dialogs
     * take everything from fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional field below follows one rule: heading, divider line and value are
                // hidden together when the value is null or empty and shown together otherwise.
                // Example: trackInfoArtist "" hides artist_heading, artist_line and artist_text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle == null ||
                                trackInfoTitle.length() <= 0) {
                            text.setText(R.string.track_has_no_title);
                        } else {
                            text.setText(trackInfoTitle);
                        }
                    }

                    View view = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);

                    if (trackInfoArtist == null ||
                            trackInfoArtist.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);

                    if (trackInfoAlbum == null ||
                            trackInfoAlbum.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);

                    if (trackInfoShoutcast == null ||
                            trackInfoShoutcast.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);

                    if (trackInfoDescription == null ||
                            trackInfoDescription.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has given the
                                // scroll view its content; trackInfoScrollY is 0 for a fresh
                                // dialog and the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case WAITING_FOR_TRACK_INFO_DIALOG:
                // pendingTrack non-null means a fetch is due. The task's listener or callback
                // later reports back to the activity, which shows the result.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream()) {
                        // For live streams the HTML metadata task runs only when isNewHtml is
                        // true, which is any non-null URL other than lastBadHtml. Otherwise the
                        // dialog shows empty listener data without a network request.
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;

                            // Audio621192MetadataListener receives the stream page's metadata for
                            // this item.
                            HtmlMetadataTask.TrackListener metadataListener = new Audio621192MetadataListener(this, item);

                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(metadataListener);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;

                        TrackInfoCallback metadataListener = new Audio621192TrackInfoCallback(this, item);

                        // Asset tracks are read through an AssetFileDescriptor; other non-live
                        // tracks go to StreamMetadataTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            infoTask = assetTask;
                            try {
                                String localUri = item.uri;
                                // Assets sit under the playlist's folder when one is set. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    localUri = subfolder + "/" + item.uri;
                                }
                                AssetFileDescriptor assetFd =
                                        getAssets().openFd(localUri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch is abandoned and
                                // showTrackInfo runs with null info, so the dialog still shows the
                                // item's own title and description. It is posted because this runs
                                // inside dialog preparation.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No track to fetch, as when the dialog is reshown after recreation with
                    // nothing pending; the dialog is removed on a later pass rather than during
                    // its own preparation.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A running metadata task is cancelled and the service reference dropped so neither outlives
     * the activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only sets retainingInstance; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, acts on the manager's saved status when returning from stopped:
     * EXPANDED triggers another expansion, SAVED a load with a one-day max age, and any other
     * status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status =
                    Audio621192_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keys here must match those read in onCreate. The info dialog's scroll offset is read live
     * from its view, since trackInfoScrollY is otherwise only set by showTrackInfo.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list position is saved on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Dispatches the player bar buttons by view id.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service first, so a press
                    // here replaces whatever the service held. The index sent is the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);

                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means derive the primary color from the toolbar theme; any other value is used as given.
     * The secondary color is the theme's inactive variant of the primary, or equal to it when the
     * toolbar theme attribute is missing.
     */
    private void applyThemeColors(int colorFromPalette) {
        if (colorFromPalette == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryControlColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryControlColor = colorFromPalette;
        }

        secondaryControlColor = primaryControlColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryControlColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    primaryControlColor);
        }

        // Primary tints the transport buttons and the title and time texts; secondary tints the
        // shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon retint for
        // active modes.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryControlColor,
                    PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryControlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryControlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryControlColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryControlColor,
                    PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryControlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryControlColor,
                    PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryControlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryControlColor);
        }
    }

    /**
     * The bar background changes only for a real swatch color; the text color is always passed on,
     * and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor,
                                        int swatchPrimaryTextColor) {
        if (swatchPrimaryColor != -1) {
            accentColor = swatchPrimaryColor;
            LinearLayout controls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(swatchPrimaryTextColor);
    }

    /**
     * Ends a fetch and shows its result. The fetch fields are cleared at once, and the view work
     * is posted to handler so callers on other threads reach the views through the main thread.
     * The waiting dialog is removed, the fields filled and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                    String newlineChar = System.getProperty("line.separator");

                    // Null info and the shared empty instance, compared by identity, both mean no
                    // stream data: the item title only and no listener section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream title is appended after a blank line. Example: item
                        // "Radio" and stream title "Song" give "Radio", a blank line, then "Song".
                        if (info.getTitle().length() <= 0) {
                            trackInfoTitle = item.title;
                        } else {
                            trackInfoTitle = item.title + newlineChar +
                                    newlineChar + info.getTitle();
                        }

                        // One line each for status (offline when status is 0, online otherwise),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                                newlineChar +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newlineChar +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newlineChar +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newlineChar +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // This path never fills album, artist or year, so those sections stay hidden
                    // in onPrepareDialog; the description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers (Audio621192TrackInfoCallback, Audio621192ShowTrackInfoTask) call these three at the points where showTrackInfo clears
    // the fetch, resets the scroll offset and shows dialog 2.
    void clearTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills dialog 2 from the fields, so nothing else is needed before showDialog.
    void prepareTrackInfoDialog() {
    }

    /**
     * Example: with lastBadHtml "a", the URL "a" gives false and "b" gives true; null gives false
     * whatever lastBadHtml holds.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;

        if (url != null && (!url.equals(lastBadHtml))) {
            result = true;
        }

        return result;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Points the service at the newly loaded playlist, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's playlist differs from the activity's old one but is the same
                // playlist as the new one, the service's position is carried over. A service
                // playlist unrelated to the new one leaves the service untouched through the early
                // return.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();

                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise that item is looked up in the new playlist, first as an item, then
                    // by URI. Example: the playing track moved from index 4 to 2, so index becomes
                    // 2; with no current item it becomes -1 and the new playlist's index is left
                    // alone.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();

                        if (newTrack != null) {
                            index = newPlaylist.indexOf(newTrack);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(newTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Reached whenever the service had a playlist and did not return early, so the new
                // playlist carries the service's real play state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service adopts the new playlist and its start position is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Before API level M no special permission is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Final step after the permissions. Checks in order: storage mounted, playlist present, index
     * valid with an item, not a live stream, and telephony when the type is TYPE_RINGTONE; each
     * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type. Example: TYPE_ALARM on a live stream shows unable_to_set_live_stream with the
     * alarm_sound label.
     */
    private void setTrackAsRingtone(int trackIndex, int settingsType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(settingsType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            boolean itemOk = false;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    itemOk = true;
                }
            }

            if (itemOk) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(settingsType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() &&
                            settingsType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE",
                                settingsType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels and any other value throws; every call here
     * passes one of the three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the newest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index. The item is
     * taken from the adapter, so no adapter or an out-of-range row means no play request.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);
            startService(intent);

            // A null view forces the next refreshPlayerUi to reload the title from the service.
            trackTitleView = null;

            // Not bound yet: bind with the same play intent so onServiceConnected will refresh the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row, with -1 (no such
     * row) stored as 0, plus the playlist's player state name and current index. commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file, separate from the getPreferences file used for list position; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        String prefsFileName =
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity";
        return getSharedPreferences(prefsFileName,
                MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * The stored mode wins. The playlist, the service and SEQUENTIAL are consulted only when
     * loadSavedShuffleMode returns null, which happens only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same rules as loadSavedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
     * and tints it primary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = primaryControlColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, stores it and shows the
     * optional toast. Turning shuffle on reorders each playlist once: the service's is shuffled
     * only when it is a different instance, so a shared instance is not shuffled twice. Turning it
     * off changes only the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
     * primary, ALL_TRACKS the plain repeat icon in primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryControlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryControlColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the playlist, the icon and the stored value in that order; the toast
     * shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
     * saved scroll row. A queued auto-play or playOnReady starts playback only when the service is
     * stopped, or paused on a different playlist. This playlist's own paused track is never
     * replaced.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio621192));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each adapter refresh restores the saved scroll row and restarts the cache sync for the
        // current playlist.
        restoreListScroll();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isThisPlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnReady) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isThisPlaylist))) {
                    playTrackAt(0);
                }
            } else {
                // Without an auto-play track or playOnReady, the method returns here.
                return;
            }

            // Reached only after one of the two branches ran, so playOnReady stays set until the
            // service and a playlist are both present.
            playOnReady = false;
        }
    }

    /**
     * Runs the cache sync task once both the cache service and the playlist are there. A sync
     * still running for an earlier playlist is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new PlaylistCacheSyncTask();
            // The task reads everything through this reference, so it has to be set before
            // execute.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not the intent; the
     * intent only names the file, the same one startLoadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.SAVE",
                null, this, Audio621192_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621192_playlist.json");
        Audio621192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * startProgressPending means "requested before the menu item existed". If the menu is not
     * built yet, the flag is set so onCreateOptionsMenu can apply it later. If the item exists,
     * the request is applied at once and nothing stays pending.
     */
    private void showRefreshItem() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressPending = pending;
    }

    /**
     * Collapses the spinner when the menu item exists and clears any pending request either way.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * PlaylistManagerReceiver handles what follows: a loaded playlist is installed, and
     * PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.LOAD",
                null, this, Audio621192_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
                "Audio621192_playlist.json");

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Puts an empty playlist carrying the name, source, modes and owner into the manager, then
     * asks it to fill that playlist from the four resource arrays and save it. The spinner shows
     * until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621192_PlaylistManager.class);
        String uniquePlaylistId = "Audio621192/playlist_1068823_417767_621192";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = uniquePlaylistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio621192_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621192_track_files);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621192_track_titles);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621192_track_descriptions);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621192_track_types);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
                "Audio621192_playlist.json");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the view up once and reuses it afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With the service on this playlist, the seek bar is enabled, its max set to the duration in
     * ms, progress and times filled, polling started if playing, and the title reloaded when no
     * view is cached, no status exists or the status is the placeholder. Otherwise everything
     * resets to the no-track state and the rows are redrawn. Nothing happens without a seek bar.
     */
    @SuppressWarnings("deprecation")
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTimeMilliSecs = audioService.getPosition();

                    if (currentTimeMilliSecs != -1) {
                        seekBar.setProgress(currentTimeMilliSecs);
                        setCurrentTimeText(TimeFormatter.format(
                                currentTimeMilliSecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTimeMilliSecs = audioService.getDuration();

                    if (totalTimeMilliSecs != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTimeMilliSecs));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only if it still holds this playlist at that moment;
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
     * Exactly one of the two buttons is visible: pause only when playing is reported and the
     * service holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
        if (bPlaying && isPlayingThisPlaylist()) {
            bPlaying = true;
        } else {
            bPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Walks the playlist in the background and brings each track's cache entry in line with the
     * files on disk and with playback. It returns true when it wrote any entry, and onPostExecute
     * then redraws the rows. The loop checks isCancelled on every item so a cancel from
     * startCacheSync or onStop ends it early.
     */
    final class PlaylistCacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {
        Audio621192 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Read once, so a playlist swapped in while the task runs does not change this pass.
            final Playlist playlist = activity.playlist;

            if (playlist != null &&
                    activity.cacheService != null) {
                // cacheEnabled decides whether a cached file counts at all; downloadsAllowed
                // decides whether queued entries are requested.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadsAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistIsCurrent =
                            playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playlistIsCurrent) {
                        currentTrack =
                                activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist, a placeholder empty item stands in for the current
                        // track.
                        currentTrack = AudioItem.empty();
                    }

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem =
                                playlist.getItem(i);

                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean isCurrentTrack =
                                    audioItem.matches(currentTrack);
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem item =
                                        activity.cacheService.getItem(audioUrl);
                                // An entry with pinned set keeps its flag only while caching is on
                                // and its file exists; otherwise the flag is cleared. A downloaded
                                // entry gets the flag when the file exists with caching on and
                                // falls back to NONE otherwise; result is set either way.
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(audioUrl, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries are requested only for remote, non-live tracks
                                // and only when downloads are allowed. PLAYING or STREAMING on
                                // anything other than the current track of the service's playlist
                                // is reset to STOPPED.
                                if (downloadsAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(playlistIsCurrent && isCurrentTrack)) {
                                    activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's state is written on every pass while playing or
                            // paused, so result is true then and each sync redraws the list.
                            if (playlistIsCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming =
                                            activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.cacheService.setItemState(audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and entries needing no change
                    // skip result through continue. Example: a pinned entry whose file exists with
                    // caching on changes nothing, and an unpinned entry that is not DOWNLOADED is
                    // skipped.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem =
                                playlist.getItem(i);

                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem item =
                                        activity.cacheService.getItem(audioUrl);
                                if (item.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(audioUrl,
                                            false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl,
                                                true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, or an activity whose list is gone, triggers no redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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
     * Turns the service's broadcasts into player-bar updates. Everything is ignored while the
     * service holds another playlist, so the bar never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
                intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant. A missing
                // or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: title from the service, pause button shown, blink stopped,
                    // progress and time reset.
                    case Preparing:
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

                    // Playing runs a full refresh, which also restarts the once-a-second poller.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets the bar; a real title is cleared to "" while the placeholder
                    // stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                (!statusText.equals(
                                        getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in ms, the same unit as the seek bar's max.
                if (seekBar != null) {
                    int currentTimeMilliSecs =
                            intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentTimeMilliSecs);
                    setCurrentTimeText(TimeFormatter.format(currentTimeMilliSecs));
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While stopped, non-empty text
                // blanks the title unless it already shows the placeholder, matching what the
                // Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it.
                String errorMessage =
                        intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: installs a loaded or expanded playlist, expands
     * when loading failed, and hides the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceIsPlayingThisPlaylist = true;

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced, so it compares against the old playlist. &&
                // binds tighter than ||: a null service gives false, a service without a playlist
                // gives true, and one holding a different playlist gives false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsPlayingThisPlaylist = false;
                }
                // The stored modes are read first and applied to the manager's playlist, so they
                // override whatever the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistManagerPlaylist = Audio621192_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so the isSamePlaylist
                    // checks in refreshPlaylistAdapter compare against the playlist the service
                    // now holds.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here; the expansion request already asked for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // A true flag implies a non-null service, since a null service sets it false.
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistManagerPlaylist = Audio621192_PlaylistManager.getCurrentPlaylist();

                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshItem();
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE action and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
