/*
 * Shows a list of audio tracks with transport controls and drives a bound playback service by
 * sending it action intents. onStart binds the playback and cache services and registers local
 * broadcast receivers, and onStop releases all of them. The connection callbacks hand the list to
 * the player, apply any pending autoplay and start a background task that reconciles per-track
 * cache records. A fixed list is built from string-array resources. An expandable one is loaded,
 * expanded and saved by a playlist manager service, whose broadcasts replace the playlist field.
 * Shuffle, repeat and scroll position persist in preferences, and dialog state persists in the
 * instance bundle.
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
 * Serves as the click listener for its own transport buttons and as the item-click and
 * context-menu listener of the PlaylistAdapter built in refreshList. cacheService is cleared in
 * onStop and audioService in onDestroy, and either may still be null when a click or broadcast
 * arrives, so the uses below guard against null. Most state is per instance, but the shuffle and
 * repeat modes live in a named preferences file.
 */
public class Audio621191 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Off the main thread, reconciles the cache service's per-track records with the files on disk
     * and with what the player is doing, then redraws the list if any record changed. The activity
     * field must be set before execute, as startCacheSync does. With the player connected it also
     * marks the current item as playing, streaming or paused and stops stale playing markers;
     * without it only the file checks run.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reaches the services and the playlist
         * through it.
         */
        Audio621191 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false unless a record's flag or state was written, and onPostExecute skips the
            // adapter refresh when it is false.
            boolean itemsChanged = false;
            // The service and playlist are read once into locals so the null check just below
            // covers the whole loop; activity.audioService, by contrast, is read from the activity
            // at each use.
            final AudioCacheService cacheService = activity.cacheService;
            final Playlist playlist = activity.playlist;

            if (playlist != null && cacheService != null) {
                // When caching is disabled every file check below reads false, so a pinned record
                // loses its flag and a downloaded one drops back to NONE even if its file is still
                // on disk.
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();

                // Only gates the QUEUED branch; records in other states are reconciled whether or
                // not downloads are allowed.
                final boolean invokeDownloads = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // True when the player holds this same list. When false, currentItem becomes
                    // AudioItem.empty(), so no row is treated as the current one and any PLAYING
                    // or STREAMING record is stopped.
                    final boolean onRightPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = onRightPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = playlist.size();
                    // Checking isCancelled on each pass lets cancel(true) from startCacheSync or
                    // onStop end the walk between items instead of finishing the whole list.
                    for (int i = 0; i < itemCount && !(isCancelled()); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        // A null entry has no URI to key a record on, so it is skipped.
                        if (audioItem == null) {
                            continue;
                        }

                        final String itemId = audioItem.uri;
                        // Compared against the service's current item; when the player holds
                        // another list this compares against the empty item.
                        final boolean isCurrentItem = audioItem.matches(currentItem);

                        // Only items that already have a cache record are reconciled here; the
                        // playback-status step further down runs for the current item whether or
                        // not it has a record.
                        if (cacheService.containsItem(itemId)) {
                            CacheItem cacheItem = cacheService.getItem(itemId);
                            // A pinned record is kept while its file exists; if the file is gone,
                            // or caching is off, the flag is cleared and the change is reported.
                            if (cacheItem.pinned) {
                                final boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheService, cacheItem.fileName);
                                if (!cacheFileExists) {
                                    cacheService.setItemFlag(itemId, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record that is not yet pinned gets pinned when its
                                // file exists and is reset to NONE when it does not; either way
                                // the list is refreshed. For example, a downloaded track whose
                                // file is present is flagged on this pass, and on the next pass it
                                // takes the pinned branch, where it changes only if the file
                                // disappears.
                                final boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheService, cacheItem.fileName);
                                if (cacheFileExists) {
                                    cacheService.setItemFlag(itemId, true);
                                } else {
                                    cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // A queued record is handed to requestDownload only while downloads
                            // are allowed, and only for a remote item whose type is not a live
                            // stream; live streams are left queued.
                            if (invokeDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                // Check if item should be downloaded.
                                if (audioItem.isRemote()) {
                                    boolean shouldStreamContent = audioItem.type.isLiveStream();
                                    if (!shouldStreamContent) {
                                        cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for an item that is
                                // not the current one of the played list is set to STOPPED, so a
                                // marker left from an earlier track or another list does not
                                // linger on this row.
                                if (!onRightPlaylist || !isCurrentItem) {
                                    cacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }

                        // Check playback status.
                        if (onRightPlaylist && isCurrentItem) {
                            // For the current item of the played list, the record follows the live
                            // player: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // player that is neither leaves the record as the branches above set
                            // it.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setItemState(itemId, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemState(itemId, CacheItem.CacheState.PLAYING);
                                }
                                itemsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setItemState(itemId, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only reconcile the cached files.
                    final int itemCount = playlist.size();
                    // Same walk as the branch above without the player-dependent steps, so queued
                    // downloads are not requested on this path.
                    for (int i = 0; i < itemCount && !(isCancelled()); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        final String itemId = audioItem.uri;

                        if (cacheService.containsItem(itemId)) {
                            CacheItem cacheItem = cacheService.getItem(itemId);
                            if (cacheItem.pinned) {
                                final boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheService, cacheItem.fileName);
                                if (!cacheFileExists) {
                                    cacheService.setItemFlag(itemId, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheService, cacheItem.fileName);
                                if (cacheFileExists) {
                                    cacheService.setItemFlag(itemId, true);
                                } else {
                                    cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed to a Boolean because this raw AsyncTask returns Object;
            // onPostExecute casts it back.
            return itemsChanged;
        }

        /**
         * Left empty; AsyncTask calls onCancelled instead of onPostExecute once the task is
         * cancelled, so a cancelled run does not refresh the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the Boolean returned by doInBackground; a different return type
            // there would throw ClassCastException here.
            Boolean changed = (Boolean)result;

            // A result is applied only when the run was not cancelled and reported a change;
            // notifyDataSetChanged redraws every row rather than just the changed ones.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id, and removeDialog discards the progress dialog after each fetch so it is rebuilt
     * next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity's own private preferences, written by saveListPosition;
     * restoreListPosition reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Name of the preferences file that stores the shuffle and repeat modes;
     * getActivityPreferences opens it, while the list position goes to getPreferences instead.
     */
    private static final String ACTIVITY_PREFS_NAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity";

    /**
     * Values are enum constant names; savedShuffleMode and savedRepeatMode turn them back with
     * valueOf, which throws IllegalArgumentException on a name that does not match a constant.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog fields, the fetch in progress and the status text survive a configuration change.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String SAVED_HTML = "LastBad7Html";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_TRACK_INFORMATION_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String SAVED_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Starting value for the five feature flags below that gate the context-menu entries and the
     * share action.
     */
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set by playerConnection when the playback service connects and cleared in onDestroy;
     * onServiceDisconnected leaves it in place, so serviceBound is the flag that tracks the live
     * connection.
     */
    private AudioService audioService;

    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Must exist after onCreate, since several methods call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved in the bundle and compared against the no-track string.
     */
    private String statusText;

    /**
     * True when the list comes from the playlist manager rather than straight from resources;
     * onRestart and onStop talk to the manager only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * Records a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressPending;

    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;

    /**
     * -1 until onCreate fills it with the default theme id; used to look up the app name for share
     * text.
     */
    int themeIndex = -1;

    /**
     * A value of -1 means no ringtone request is pending. It is set together with
     * pendingTrackIndex.
     */
    private int permissionRequestCode = -1;

    /**
     * Track index waiting for the ringtone flow; -1 means none, and it is set and cleared together
     * with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    private Toast toast = null;

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, which also paints it on the music-controls
     * bar.
     */
    private int toolbarSwatch;

    /**
     * activeColor tints the play, pause, previous and next buttons and the time and title text;
     * inactiveColor tints the shuffle and repeat icons when they are off. Both start at the same
     * value, and applyToolbarTint, called from onCreate, replaces them.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called for the player and cleared in onStop, so onStart does not
     * issue a second bind while the first is still connecting.
     */
    private boolean bindRequested = false;

    /**
     * Holds what bindService returned, so it is true as soon as the bind was accepted, before
     * cacheConnection actually connects.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    private boolean ringtoneEnabled = defaultEnabled;

    private boolean notificationEnabled = defaultEnabled;

    private boolean alarmEnabled = defaultEnabled;

    private boolean shareEnabled = defaultEnabled;

    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * autoPlayOnStart asks the connection callback or refreshList to start track 0. autoPlayTrack,
     * read from the launch intent's AutoPlayTrack extra, asks for a given track and takes
     * priority. Both are cleared after the first attempt.
     */
    private boolean autoPlayOnStart;

    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be up; set by showTrackInfo and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched behind the progress dialog; saved as a Parcelable so it
     * survives recreation, and onCreate counts it as restored state.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running fetch for that item, one of the metadata task types started in onPrepareDialog;
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    MetadataTask trackInfoTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Values shown in the track-info dialog; showTrackInfo sets them and onPrepareDialog renders
     * them, hiding the section of any null or empty value.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Volatile so a write from another thread is visible on the main thread. isNewHtml compares a
     * track URI against it, and an equal URI skips the status-page fetch.
     */
    volatile String lastBadHtml;

    /**
     * At most one reconciliation task is kept; startCacheSync cancels the previous one before
     * starting another.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * The four receivers are registered with broadcastManager in onStart and unregistered and
     * nulled in onStop; a non-null field means that receiver is registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created while the activity is constructed, so its posts run on the main thread;
     * showTrackInfo and the fetch failure paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible to mark a paused
     * player. It starts when the player reports Paused and is stopped by stopBlinkTimer, which
     * also forces the label back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the label and the next one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar and time label from the player's position, then schedules itself again
     * after 1000 ms only while the player is still playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private CacheBinding pendingLoader;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder svcBinder) {
            // The service comes from the binder's serviceRef; the checks below allow for it being
            // null.
            LocalBinder binder = (LocalBinder)svcBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar, times and title reflect the
            // service's state before the list is handed over.
            refreshPlaybackUi();

            // Resumes blinking if the service is paused on this list, since the paused state is
            // shown by the blinking time label.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // When the service already holds a non-empty copy of this same list, the activity
            // adopts the service's instance so both share one current index and order; a service
            // holding a different non-empty list is left alone. When the service has no list or an
            // empty one, it receives this one. The adopting and handing-over branches both set the
            // start position to 0 and turn auto-start off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A specific track from the launch intent wins over autoPlayOnStart; both are
                // cleared after the first try, so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        playTrack(0);
                        autoPlayOnStart = false;
                    }
                }

            }

            // Icons are redrawn once the service is known, since currentShuffleMode and
            // currentRepeatMode can fall back to the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder svcBinder) {
            LocalBinder binder = (LocalBinder)svcBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Sets the service's current file before merging the file kept for this list, then
            // starts reconciliation. startCacheSync does nothing while the playlist is still null,
            // and refreshList starts it later in that case.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621191_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Type and title strings reported to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621191_activity_title);
    }

    /**
     * Always yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * For title "Intro" with artist "Band" and album "Live", the result is "Intro (Band, Live)".
     * With only album "Live" it is "Intro (Live)". A shareable URI is appended after a space. An
     * empty title falls back to the bare URI. The result passes through
     * R.string.listening_to only when the name is not empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Built up from empty, so a null item, or one with neither title nor URI, returns "" and
        // callers supply their own fallback text.
        String trackName = "";
        if (item != null) {
            String info = item.title;
            if (info == null || info.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the title is used when artist, album and year are all empty; otherwise the
                // present parts are joined inside parentheses with ", ".
                if (!hasArtist && !hasAlbum && !hasYear) {
                    trackName = info;
                } else {
                    trackName = info + " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        // The year follows whichever of artist or album came before it, so artist
                        // "Band" plus a year gives "Intro (Band, <year>)" and a year alone gives
                        // "Intro (<year>)".
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }

                // hasShareableUri decides whether the URI is added; an untitled item already shows
                // its URI and skips this step.
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }
            }
        }

        // The listening_to format is applied only when something was built, so an empty result
        // stays empty.
        if (trackName.length() > 0) {
            trackName = getString(R.string.listening_to, trackName);
        }
        return trackName;
    }

    /**
     * Play hands the service this list and sends a play intent with the list's current index, or 0
     * with no list; pause and stop send the bare actions. Each intent targets the bound service's
     * own class. Previous and next go to the service only when it holds this list; otherwise they
     * move the local cursor and redraw rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The intent is delivered through startService; the bound instance supplies
                    // the action string and class, so nothing is sent while the service is not yet
                    // connected.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
                    final int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value sent with the bind intent in onStart and
                    // with the download-and-play intent.
                    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // If the same playlist is being played, notify the service that we want to go to the previous track.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service holding this list, only the local current index moves
                    // and no playback starts.
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                // If the same playlist is being played, notify the service that we want to go to the next track.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it back to
                // SEQUENTIAL.
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {

        // Do not trigger playback when nothing was selected.
        if (itemIndex < 0) {
            return;
        }

        // playTrack sets the list's current index and then resolves the item through the adapter
        // before sending the play intent.
        playTrack(itemIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // This callback is used to create a context menu for an item in the recycler view.
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int itemIndex) {
        // The menu item's group id encodes the action and its item id carries the track index,
        // which onContextItemSelected reads back. Only indexes valid for the current list get a
        // menu, and the ringtone entry also needs a device with phone service.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                // Track info is offered only when the item could be read; otherwise a generic
                // header title is used.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checked before setting a ringtone, which needs shared storage mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        // With no TelephonyManager the device is treated as having a phone, so the ringtone entry
        // stays; PHONE_TYPE_NONE hides it.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before Android M there is no runtime check for writing system settings, so writing
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * This is false when service is null or the name is null or empty.
     */
    private boolean cacheFileExists(AudioCacheService service, String fileName) {
        // Checks existence only, at the path the service builds from the name; an empty file still
        // counts.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu, and -1 marks an
        // entry without one, which the base class handles.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int menuType = item.getGroupId();
        switch (menuType) {
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingTrackInfoItem.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Groups 1 to 3 pass the group number as the request code through the write-settings
            // step and then the storage-permission step, and that code picks the ringtone type at
            // the end.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            }

            // Sharing falls back to the app name when the item gives no text, and shows an error
            // toast when the item or list is absent.
            case 4: {
                if (shareEnabled) {
                    Intent startIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeIndex);
                                text = getString(R.string.listening_to, appName);
                            }

                            startIntent = new Intent(android.content.Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the track.
            case 14:
            case 15: {
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Group 11 downloads a remote, non-live track with autoplay: a play intent for this
            // track and list is wrapped in a PendingIntent and passed along with the download
            // request.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the load and play PendingIntents distinct,
                        // since the system treats PendingIntents with the same request code and
                        // equal intents as one.
                        final int playRequestCode = RequestCodes.next();

                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent autoplayIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX", Audio621191_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a PendingIntent for loading this list's saved
                        // file, next to the list id and manager prefix.
                        final Intent loadIntent = Audio621191_PlaylistManager.createLoadIntent(this, "Audio621191_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, autoplayIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // cache service is started with a download intent carrying the same
                            // URI, the autoplay flag and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent queueIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT", playPendingIntent);

                                this.startService(queueIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 is the same download without autoplay, again falling back to a service
            // intent when the cache service is not bound.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                final Intent startIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                                this.startService(startIntent);
                            } else {
                                cacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling goes only through the bound cache service and has no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Group 19 deletes the cached file, directly or through a delete intent to the cache
            // service.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent startIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                            this.startService(startIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
            // list the service holds; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(startIntent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent startIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(startIntent);
                }
                break;
            }

            // Group 18 seeks the player to 0 when the row is the current track of the held list,
            // and writes 0 into the row's cache record through setItemInt, then redraws the list.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean invokeNotifyDataSetChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemUri(position), 0);
                        }
                        invokeNotifyDataSetChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getItemUri(position), 0);
                        invokeNotifyDataSetChanged = true;
                    }

                    if (invokeNotifyDataSetChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Handled groups return true even when a guard inside skipped the action, so the base
        // class does not see them.
        return true;
    }

    /**
     * The music-controls stub is inflated before the buttons are looked up, and the recycler's
     * layout manager is set before refreshList can attach an adapter. The bundle is read before
     * the list is loaded, because restored dialog state changes the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup the window.
        setToolbarTitle(R.string.Audio621191_activity_title);

        // Inflate the music controls.
        ViewStub stub;
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultThemeId(this);
        }

        // Set when the bundle shows an open dialog or a fetch in progress. For a dynamic list it
        // picks the load age: restored state loads with 0, a plain start with 86,400,000 ms, that
        // is 24 hours.
        boolean restored = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            restored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restored = true;
            }

            trackTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFORMATION_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The saved status text goes back on the title line at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_IS_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on each creation, so only the intent extra can request autoplay here.
        autoPlayOnStart = false;

        // When the playlist manager is busy, the list is not built here; its LOADED or EXPANDED
        // broadcast supplies it later.
        if (!Audio621191_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is neither loading nor expanding the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621191_track_types, R.array.Audio621191_track_files);
            if (!playlistExpandable) {
                // This is not a dynamic playlist.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same name string is used by expandPlaylist.
                playlistBuilder.name = "Audio621191/playlist_1068823_417767_621191";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio621191_track_files, R.array.Audio621191_track_titles, R.array.Audio621191_track_descriptions, R.array.Audio621191_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The list starts with the stored shuffle and repeat modes.
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // refreshList creates the adapter, restores the scroll position and starts the
                // cache sync, which waits for the cache service if it is not bound yet.
                refreshList();
            } else {
                // This is a dynamic playlist.
                needRefreshAction = true;
                boolean canUseSavedStatus = showingTrackInfo || restored;
                loadPlaylist(canUseSavedStatus ? 0L : 86400000L);
            }
        } else {
            // The playlist manager is loading or expanding the playlist.
            if (savedInstanceState == null) {
                // On the first creation of this activity, mark it for reloading the new playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621191_track_types, R.array.Audio621191_track_files);
                // On re-creation the flags restored from the bundle are kept instead.
                needRefreshAction = playlistExpandable;
            }

            if (Audio621191_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress, or marks it pending until the options menu exists.
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into the content layout here, and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint to take the colour from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Binds and registers here, paired with the teardown in onStop; each bind and receiver is
     * guarded, so a repeated onStart does not register twice. The local broadcast manager carries
     * only broadcasts sent inside this app.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the player preferences.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the service used to play tracks.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the start action and player type 0, the same type the play
            // intents use.
            Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Unlike the player bind, success is recorded at once from bindService's return value.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver that we can use to receive notifications
        if (audioServiceReceiver == null) {
            // Five actions from the playback service; AudioServiceReceiver ignores all of them
            // unless the service holds this list.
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

        // Create a receiver that we can use to receive notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a receiver that we can use to receive notifications
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Redraws controls from whatever service reference is held; with none yet, this shows the
        // idle state.
        refreshPlaybackUi();
    }

    /**
     * On return from the background, a dynamic list is expanded again if the manager last expanded
     * it, or reloaded with a 24-hour age if it last saved it; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus playlistStatus = Audio621191_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on each pause, so restoreListPosition picks it up the next time the list is shown.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Reverses onStart: the list is saved, the reconciliation task cancelled, both services
     * unbound and all four receivers unregistered. The cached title and seek bar views are dropped
     * so the next refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio621191_PlaylistManager.isSavingOrExpanding(this)) {
            // Only save the playlist if we are not in the middle of saving or expanding it.
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that is still pending, since bindRequested alone is
            // enough to enter here.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is dropped with the binding, so later cache actions take their intent
            // fallbacks or are skipped.
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // stopBlinkTimer acts only when the label exists, so the timer is also stopped directly.
        stopBlinkTimer();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any pending request to show it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the pending item is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Cleared here rather than in onStop, so the reference survives a stop and start until the
        // connection is made again.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats a non-null value as restored
        // state.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(SAVED_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is up; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_TRACK_INFORMATION_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the stored fields into the view; for
     * the progress dialog it starts the fetch for pendingTrackInfoItem, so showing that dialog is
     * what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title shows the track_has_no_title text instead.
                            String pageTitle = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                            textView.setText(pageTitle);
                        }

                        // Each section has a heading, a divider and a text view; all three are
                        // shown when the value is non-empty and set to GONE otherwise, so no empty
                        // heading is left.
                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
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
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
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
                        if (trackYear != null && trackYear.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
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

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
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
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after this pass, once the
                                // description text is in place; only a dialog with a description
                                // restores its offset.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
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
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams get a status-page fetch unless their URI equals lastBadHtml, in
                    // which case the dialog is shown straight away with empty Shoutcast info.
                    if (audioItem.type.isLiveStream()) {
                        final String trackUri = audioItem.uri;
                        if (isNewHtml(trackUri)) {
                            pendingTrackInfoItem = audioItem;

                            // Audio621191MetadataListener also keeps a failing status page in lastBadHtml.
                            HtmlMetadataTask.TrackListener listener = new Audio621191MetadataListener(this, audioItem);
                            trackInfoTask = new HtmlMetadataTask(listener);
                            trackInfoTask.execute(new String[]{trackUri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        // Audio621191TrackInfoCallback shows the artist, album and year the fetch found.
                        TrackInfoCallback listener = new Audio621191TrackInfoCallback(this, audioItem);
                        // Assets are opened through the AssetManager and passed as a file
                        // descriptor; other items are fetched by URI.
                        if (audioItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String assetPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The list's folder, when set, prefixes the asset path: folder
                                // "music" with URI "a.mp3" opens "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new StreamMetadataTask(listener);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * For the fetch callbacks: forgets the running task and item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfoFields() {
        // Reset so freshly fetched details open scrolled to the top.
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills dialog 2 from the fields, so nothing else is needed before showDialog.
    void prepareTrackInfoDialog() {
    }

    /**
     * Returns false for null and for a URI equal to the last failed status page.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with the item and its stream status. Task state is cleared at once; the dialog swap
     * runs later on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String pageTitle;
                    String statusText;
                    // The != comparison treats only a reference equal to ShoutcastInfo.empty() as
                    // no info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // With a stream title, the page title becomes the track title, a blank
                        // line, then the stream title.
                        if (shoutcastInfo.getTitle().length() > 0) {
                            pageTitle = audioItem.title + newLine + newLine + shoutcastInfo.getTitle();
                        } else {
                            pageTitle = audioItem.title;
                        }
                        // Status reads online for any non-zero value, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        statusText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        statusText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine;
                        statusText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine;
                        statusText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine;
                        statusText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        pageTitle = audioItem.title;
                        statusText = "";
                    }

                    trackTitle = pageTitle;
                    // Artist, album and year are blanked so sections left from an earlier track
                    // stay hidden.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackShoutcast = statusText;
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which renders the fields just set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * onCreateDialog runs once per id until removeDialog is called, so the info view is reused
     * across showings and refreshed only by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = (LayoutInflater.from(this).inflate(R.layout.audio_track_info, null));

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag, so the dialog no longer
                                // counts as restored state after recreation.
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next showing
                        // builds a new one; with no task running the cancel only hides it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share item is pinned to the action bar or removed according to shareMenuEnabled, and the
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now that refreshMenuItem
            // is known.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets handled for the items it fully owns; shuffle items change the mode but still fall
     * through to the base class, and repeat items count as handled only with a list loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (menuItemId == R.id.refresh) {
            saveListPosition();

            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (menuItemId == R.id.share) {
            // Share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, then appends the current item's URI when shareable. Without a service
            // track it uses the list's current item, and with nothing at all the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }

            if (shareText.length() == 0) {
                String appName = AppInfo.getAppName(this, themeIndex);
                shareText = getString(R.string.listening_to, appName);
            }

            Intent startIntent = new Intent(android.content.Intent.ACTION_SEND);
            startIntent.setType("text/plain");
            startIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(startIntent);

            handled = true;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; an unlisted
        // repeat mode checks Off.
        final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final int resId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final Playlist.RepeatMode repeatMode = currentRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageThenSet, which stores the track index in
     * pendingTrackIndex. Whatever the outcome, both pending fields are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        final int trackIndex;
        switch (requestCode) {
            // Each code maps to a ringtone type; the index is read before the pending fields are
            // cleared below, and a denial only clears them.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // 50 is the request code used by showWriteSettingsDialog. On return the permission is
            // checked again; if granted, the flow continues with the storage step using the stored
            // code and index, otherwise the pending request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate uses.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Sets the list's current index first, so the chosen track becomes current even without the
     * service; the play intent is sent only when the adapter yields an item and the service is
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the title view makes refreshPlaybackUi fetch a fresh now-playing title.
            trackTitleView = null;

            // If the player is not bound, the same play intent is used to bind and the connection
            // callback refreshes the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks in order: storage mounted, list present, valid index, not a live stream, and phone
     * service for ringtones only. Each failure shows its own toast; success hands the item, folder
     * and type to SetRingtoneService. For example, on a device without phone service a
     * notification sound goes through, but a ringtone gets the ringtone-on-wifi toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the code and index first, since both permission result paths read them back. Without
     * storage permission it shows a rationale dialog when the platform asks for one, or requests
     * directly; with permission granted, it maps code 1, 2 or 3 to ringtone, notification or alarm
     * and clears the pending state.
     */
    private void requestStorageThenSet(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Requests with the stored code, which is the value
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio621191.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The list itself reaches the manager through setLastPlaylist; the intent carries only the
     * action and file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.SAVE", null, this, Audio621191_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621191_playlist.json");
        Audio621191_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.LOAD", null, this, Audio621191_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621191_playlist.json");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a track-less list with this list's name and current modes, plus the
     * resource arrays of files, titles, descriptions and types, and asks it to save after
     * expanding. The result arrives as a PLAYLIST_EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621191_PlaylistManager.class);

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio621191/playlist_1068823_417767_621191";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Playlist lastPlaylist = playlistBuilder.build();
        Audio621191_PlaylistManager.setLastPlaylist(lastPlaylist);

        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621191_track_files);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621191_track_titles);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621191_track_descriptions);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621191_track_types);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621191_playlist.json");
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress stays up until the EXPANDED or expanding-error broadcast hides it.
        showRefreshAction();
    }

    private void stopBlinkTimer() {
        // Acts only when the label exists, and leaves it visible so a stopped blink does not hide
        // the time.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the audio service, keeping the current track when both refer to the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or list. When the service's list differs from the
        // playlist field but is the same list as the new one, the current track carries over: the
        // service's index is kept if it still points at the current item, otherwise the item is
        // looked up in the new list, first as an item and then by URI. For example, if index 3 no
        // longer matches and the current item is found at 5, index 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // If the service holds some other list, the method returns without handing
                // anything over.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playlistItem = audioService.getCurrentItem();
                        if (playlistItem != null) {
                            index = newPlaylist.indexOf(playlistItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playlistItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists match, so the new list reports
                // what the player is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list, and then the new list is handed over as
            // it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The adapter is created once. Later calls only hand it the current playlist, then scroll back
     * to the saved list position.
     */
    // Reconciles the cache records with this list once both the cache service and the list are there.
    private void startCacheSync() {
        // Needs both the cache service and the list, so it is called from the cache connection and
        // from refreshList; a running task is cancelled so only the newest run reports.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter receives this activity as its three listeners.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621191));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            startCacheSync();

            if (playlist != null && audioService != null) {
                // Autoplay waits for both list and service. It starts when the player is stopped,
                // or paused on another list; a player that is playing, or paused on this list, is
                // left alone, and the request is cleared either way. For example, with the service
                // paused on this list, autoPlayTrack is reset without playing.
                if (autoPlayTrack >= 0) {
                    final boolean onRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean startPlaying = false;
                    if (audioService.isStopped()) {
                        // Nothing is playing.
                        startPlaying = true;
                    } else {
                        if (audioService.isPaused()) {
                            startPlaying = !onRightPlaylist;
                        }
                    }

                    if (startPlaying) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        final boolean onRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean startPlaying = false;
                        if (audioService.isStopped()) {
                            // Nothing is playing.
                            startPlaying = true;
                        } else {
                            if (audioService.isPaused()) {
                                startPlaying = !onRightPlaylist;
                            }
                        }

                        if (startPlaying) {
                            playTrack(0);
                        }

                        autoPlayOnStart = false;
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar each time because onStop drops it. With the service on this list it
     * shows duration, position and title and starts the progress loop if playing; otherwise it
     * resets the controls to the idle state and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no title view is cached, no text is set, or
                    // the text is the no-track placeholder, so an error or status message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The progress loop starts one second later and keeps itself going only
                        // while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh; seeks reach the
                // service only when it holds this list, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkTimer();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One of play and pause is visible at a time: pause while this list is playing, play
     * otherwise. The button fields are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the position reads -1 and is stored as 0. commit writes
            // synchronously, and the player state and current track are stored only when a list
            // exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the saved row, or to the top when none was saved.
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // savedShuffleMode returns a value whenever the preferences open, defaulting to
        // SEQUENTIAL, so the playlist and service fallbacks apply only when getSharedPreferences
        // returns null.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds the same list as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local list is reshuffled; the service's list is shuffled separately only when it is
        // a different instance, so a shared instance is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.isSameInstance(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored so currentShuffleMode returns it on the next start.
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SHUFFLE changes only the tint and keeps whatever icon is set; the other modes
                // reset the icon.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            // Defaults to SEQUENTIAL when nothing is stored.
            final String shuffleModeString = preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeString);
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode savedRepeatMode() {
        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            // Same default-and-valueOf pattern as savedShuffleMode, with OFF as the default.
            final String repeatModeString = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // As in currentShuffleMode, the stored value wins whenever the preferences open.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // The service gets the mode through its setter and the local list through its field, since
        // the two can be different instances.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call sets the final tint, so ALL_TRACKS shows in
                    // activeColor like ONE_TRACK and differs only by icon.
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view is looked up, so it is kept even when the controls
        // were not inflated.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Lazy view lookup; unlike the title view, this field is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this list. A state change updates
     * buttons, seek bar, title and blink timer and then redraws every row; position, text and
     * error broadcasts update single controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
                intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState playbackState;
                // The state extra must name a PlaybackState constant; valueOf throws
                // NullPointerException for an absent extra and IllegalArgumentException for an
                // unknown name.
                playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; a real text arriving while the
                // player is stopped is blanked, unless the title currently shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the field, takes the
     * stored modes, is synced to the service and shown; a failed load triggers expansion, and an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: false without a service, true when the
                // service holds no list, else whether its list is this one. For example, a
                // connected service with no list gives true, so the loaded list is handed to it
                // below.
                final boolean onRightPlaylist;
                if (audioService != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        onRightPlaylist = audioServicePlaylist.isSamePlaylist(playlist);
                    } else {
                        onRightPlaylist = true;
                    }
                } else {
                    onRightPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist lastPlaylist = Audio621191_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // A loaded list is saved again at once; the expanded branch below has no save
                    // call, since expansion was requested with save-after-expanding.
                    savePlaylistFile();

                    if (onRightPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean onRightPlaylist;
                if (audioService != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        onRightPlaylist = audioServicePlaylist.isSamePlaylist(playlist);
                    } else {
                        onRightPlaylist = true;
                    }
                } else {
                    onRightPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist lastPlaylist = Audio621191_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (onRightPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status must name a PlaylistStatus constant; only ERROR_EXPANDING changes
                    // anything.
                    final PlaylistStatus playlistStatusType = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistStatusType) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch, leaving the bar's background as it is; the primary colour is still
        // passed on to tint the controls.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout toolbarContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTint(primaryColor);
    }

    private void applyToolbarTint(int tint) {
        // -1 asks for the toolbar theme's primary colour; without that theme attribute,
        // activeColor keeps its value. inactiveColor is derived from activeColor when a toolbar
        // theme exists and equals it otherwise.
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = tint;
            }
        } else {
            activeColor = tint;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // retint them from the current modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showToast(String message) {
        // One Toast is reused, so rapid mode changes replace its text rather than queue messages.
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

    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        // Only the three ringtone types are accepted; any other value throws
        // IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    private void showWriteSettingsDialog(final int requestCode, final int trackIndex) {
        // Stores the pending code and index; on OK it opens the system write-settings screen for
        // this package with request code 50, and onActivityResult continues from there. Any other
        // button, or a cancel, clears the pending state.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent startIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                startIntent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
                                startActivityForResult(startIntent, 50);
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }
}
