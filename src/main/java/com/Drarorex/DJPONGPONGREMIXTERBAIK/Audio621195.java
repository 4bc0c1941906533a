/*
 * Shows one playlist of audio tracks, lets the user play, pause, seek and step through it, and
 * offers per-track actions for sharing, caching, track details and setting a track as ringtone,
 * notification or alarm sound. onCreate either builds the playlist straight from resource arrays
 * or asks Audio621195_PlaylistManager to load or expand it, and the manager's broadcasts hand the
 * result back through its static getLastPlaylist slot. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers; onStop undoes all of it, so the
 * playlist, audioService and cacheService fields may be null at any moment. Shuffle and repeat
 * modes live in shared preferences and are copied into both the local and the service playlist.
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
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu listener for PlaylistAdapter, which receives this as those listeners when
 * refreshList creates it.
 */
public class Audio621195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean useDefaultTheme = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached from this one.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate replaces it with AppInfo.getDefaultThemeId; the share paths pass it
     * to AppInfo.getAppName when the share text would otherwise be empty.
     */
    int themeId = -1;
    // Permission request codes
    private static final int WRITE_SETTINGS_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These codes go both to ActivityCompat.requestPermissions and into pendingRequestCode, so
     * onRequestPermissionsResult and the write-settings round trip can tell which of ringtone,
     * notification or alarm was asked for.
     */
    private static final int WRITE_SETTINGS_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int WRITE_SETTINGS_ALARM_PERMISSION_REQUEST = 3;
    // Permission state
    private int pendingRequestCode = -1;
    /**
     * pendingItemIndex holds the row index passed in with the request. Both pending fields are -1
     * while no sound request is in flight.
     */
    private int pendingItemIndex = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra; -1 means no track. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a service consumes it and
     * sets it back to -1, so the track is started only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one Toast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarColors overwrites both colors; primaryColor tints active controls, and
     * secondaryColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    // Service state
    private boolean serviceBound = false;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; every use checks it
     * for null because it is also null before the first bind completes.
     */
    private AudioService audioService;
    /**
     * Takes the return value of bindService, so it is true once the bind has been accepted, before
     * cacheService itself is set by the connection.
     */
    private boolean cacheBound;
    /**
     * Set only when cacheConnection reports the service; until then cache actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    /**
     * True from the moment a bind to AudioService is requested until onStop; it keeps onStart and
     * playTrack from binding twice and lets onStop unbind a connection that has not yet reported
     * back.
     */
    private boolean serviceStarting = false;
    // Feature toggles
    private boolean ringtoneEnabled = true;
    /**
     * All the toggles start true and nothing here changes them; each one gates both the entry
     * added in onCreateTrackContextMenu and the matching handler in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows share as an always-visible action with its icon; when
     * false the share item is removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers the missing ones, onStop unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    // Cache sync
    private CacheSyncTask syncTask;
    // Blink while paused
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that created it; the metadata callbacks
     * use it so removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();
    // Playlist data
    private Playlist playlist;
    // Track info
    private CacheBinding cacheBinding;
    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel listeners clear it; it is
     * saved across recreation and, when restored true, makes onCreate ask for a zero-age playlist
     * load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The metadata fetch in flight for dialog 3, or null. The progress dialog's cancel listener
     * and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Compared by hasNewHtml with a live stream's uri; it is restored from and saved under the
     * "LastBad7Html" key. Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;
    /**
     * The track whose details are being fetched. It is saved as a parcelable, and when present
     * after recreation onCreate treats the details as pending, as it does for showingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * Vertical scroll offset of the details dialog; captured in onSaveInstanceState while the
     * dialog shows and reapplied by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays. fillTrackInfo and the metadata callback write
     * them, onPrepareDialog reads them, and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource arrays must be expanded by the playlist manager rather than built
     * here; it picks between a manager load and a direct build in onCreate, and decides whether
     * onStop and onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. When true, row 0 is played as soon as both the playlist and the
     * service exist; autoPlayTrack takes precedence over it.
     */
    private boolean pendingPlay;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    // List views
    protected RecyclerView playlistView;
    /**
     * Created in onCreate and used both for the RecyclerView and for reading and restoring the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;
    // Progress indication
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * saved across recreation, as is progressWhenReady above it.
     */
    private boolean refreshPending;
    /**
     * Non-null only while the options menu holds a refresh item; showRefreshAction and
     * hideRefreshAction act on it directly.
     */
    private MenuItem refreshItem;
    // Player UI
    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached; titleView and seekBar are cleared in
     * onStop, and titleView also in playTrack, so the next access finds them again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int swatchColor;

    /**
     * RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so negative
     * positions are ignored rather than passed to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. An invalid position adds nothing. Example: row 4 with
     * every feature on and telephony present adds items with group and id pairs (6,4), (1,4),
     * (2,4), (3,4), (4,4); a null item at that row drops the details entry and uses the generic
     * header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony returns true when there is no TelephonyManager, so only devices
            // reporting PHONE_TYPE_NONE lose the ringtone entry.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the sharing text. With title "Song", artist "Band" and no album or year, the inner
     * text is "Song (Band)"; adding album "LP" gives "Song (LP, Band)". When hasShareableUri holds, the
     * URL follows after a space. With no title only the URL is used. The result goes through the
     * listening_to string only when it is not empty.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            boolean hasAlbum = track.album != null && track.album.length() > 0;
            boolean hasArtist = track.artist != null && track.artist.length() > 0;
            boolean hasYear = track.year != null && track.year.length() > 0;
            text = track.title;
            if (hasAlbum || hasArtist || hasYear) {
                text = text + " (";
                if (hasAlbum) {
                    text = text + track.album;
                    if (hasArtist) {
                        text = text + ", " + track.artist;
                    }

                    if (hasYear) {
                        text = text + ", " + track.year;
                    }
                } else if (hasArtist) {
                    text = text + track.artist;
                    if (hasYear) {
                        text = text + ", " + track.year;
                    }
                } else if (hasYear) {
                    text = text + track.year;
                }

                text = text + ")";
            }

            if (track.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }

                text = text + track.uri;
            }
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            text = track.uri;
        }

        // A null track, or one with neither title nor uri, yields an empty string that is returned
        // unformatted; both share handlers then fall back to "listening to" the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The pending fields are set first because the outcome may arrive later, through the rationale
     * dialog or onRequestPermissionsResult. If storage permission is already granted the sound is
     * set at once and the fields are cleared here; if a rationale is due the user confirms first;
     * otherwise the system prompt is shown directly.
     */
    private void requestSoundPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // tick "don't ask again"; on a first request it is false, so the system prompt appears
            // without the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingItemIndex stays set so onRequestPermissionsResult knows
                                // which row to use.
                                int targetCode = pendingRequestCode;
                                ActivityCompat.requestPermissions(Audio621195.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, targetCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The answer comes back through onRequestPermissionsResult with this same request
                // code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A request code outside the three cases sets nothing here; the pending fields are
            // still cleared below.
            switch (requestCode) {
                case WRITE_SETTINGS_RINGTONE_PERMISSION_REQUEST:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_SETTINGS_NOTIFICATION_PERMISSION_REQUEST:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_SETTINGS_ALARM_PERMISSION_REQUEST:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved JSON file. The age limit travels as an
     * extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent startIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.action.LOAD", null, this, Audio621195_PlaylistManager.class);
        startIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621195_playlist.json");
        startIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * Comparing by identity with ShoutcastInfo.empty() treats that marker like null. With stats,
     * title "A" and stream title "B" give "A", two line breaks, then "B". The status text has five
     * lines: online state, current and unique listeners, peak, max and bitrate. Artist, album and
     * year are always cleared here, so callers that have metadata must set them after this call.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo stats) {
        String statusMsg;
        if (stats != null && stats != ShoutcastInfo.empty()) {
            String delimiter = System.getProperty("line.separator");
            if (stats.getTitle().length() > 0) {
                trackInfoTitle = item.title + delimiter + delimiter + stats.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            statusMsg = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(delimiter)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(delimiter)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(delimiter)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(delimiter)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            statusMsg = "";
        }

        trackInfoShoutcast = statusMsg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Dialog work is posted to handler, so it runs on the handler's thread whichever thread the
     * listener calls from. The fetch fields are cleared first, so a state save in between does not
     * record a finished fetch as pending. removeDialog(3) drops the progress dialog entirely, so
     * the next request creates a fresh one.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

    }

    // The track-info helpers call these where showTrackInfo clears the fetch, resets the scroll
    // offset and shows dialog 2.
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrack = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills dialog 2 from the fields, so nothing else is needed before showDialog.
    void prepareTrackInfoDialog() {
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon and tints it inactive; SHUFFLE keeps whatever
     * drawable is set and tints it with primaryColor; any other mode sets the plain icon, tints it
     * inactive and returns early. A missing indicator view makes the call do nothing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon, and
     * stores the enum name under PLAYLIST_MODE. A service playlist for which isSameInstance(playlist)
     * holds is not shuffled again here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String feedback) {
        // The local list is changed in place. shuffle() is called only when switching on;
        // switching off sets the mode field and does not reorder the list here.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // When the service holds this very object it was already shuffled just above, so
            // shuffling it again would reorder it a second time; a different object, or any list
            // while the local one is null, is shuffled on its own.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }

        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is on disk when the call
                // returns; getShuffleMode reads it back from these preferences.
                editor.commit();
            }

        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }

    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * primary, ALL_TRACKS the plain icon tinted primary; the colorPrimary filter set in that case
     * is replaced by the shared setColorFilter after the switch. Other modes reset the icon, tint
     * it inactive and return.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service is told first, then the local list, so both agree even when the service holds a
     * different playlist object. Menu callers pass null feedback and get no toast; the repeat
     * button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }

        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }

        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }

    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; back or
     * an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. The playing state is shown only when the service
     * is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingState = isPlaying && isCurrentPlaylistPlaying();
        // Each button is found once and then cached; if the layout lacks it, the lookup repeats on
        // every call and that button's visibility is left alone.
        if (playButton == null) {
            int playButtonId = R.id.play;
            playButton = (ImageButton)findViewById(playButtonId);
        }

        if (playButton != null) {
            if (isPlayingState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        if (pauseButton == null) {
            int pauseButtonId = R.id.pause;
            pauseButton = (ImageButton)findViewById(pauseButtonId);
        }

        if (pauseButton != null) {
            if (isPlayingState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Called from the sync task's background work; it resolves the cache's file name to a path
     * through the cache service and checks the file system. A missing cache service or a null or
     * empty name gives false.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null page never counts as new. onPrepareDialog passes a live stream's uri here, so a uri
     * equal to lastHtml skips the fetch and shows the track with empty stats.
     */
    private boolean hasNewHtml(String pageHtml) {
        return pageHtml == null ? false : !pageHtml.equals(lastHtml);
    }

    /**
     * Used on API 23 and later when canWriteSettings is false. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult matches; cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // BUTTON_NEGATIVE and any other button drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    // BUTTON_POSITIVE opens the system screen for this package and keeps the pending
                    // fields for onActivityResult.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettings.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
                        Audio621195.this.startActivityForResult(writeSettings, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. If the service has no playlist at all,
        // the new one is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service list is the one this screen showed, its index is kept as is.
                // Otherwise the new list is handed over only if isSamePlaylist(newPlaylist) holds; if
                // not, the service keeps its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if it still points at the
                    // item the service is playing; otherwise that item is looked up in the new
                    // list, first as an item and then by uri. Example: the service plays X while
                    // its list says index 2 holds Y; X sits at row 5 of the new list, so the new
                    // list's index becomes 5. If X is absent the index is -1 and the new list
                    // keeps its own.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so its rows show the same state
                // as the list it replaces.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // startPosition is reset to 0 every time a list is handed to the service, as in
            // playTrack and onClick.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then only
     * retexted and shown again.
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
     * -1 means no color was supplied: the primary color of the toolbar theme is used, and if no
     * toolbar theme is set primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and becomes the theme's inactive shade of it when a toolbar theme exists. The
     * view lookups here are locals, so the cached view fields are not filled.
     */
    private void applyToolbarColors(int headerColor) {
        int toolbarTheme;
        if (headerColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                headerColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = headerColor;
            }
        } else {
            primaryColor = headerColor;
        }

        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        int playViewId = R.id.play;
        ImageView playView = (ImageView)findViewById(playViewId);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        int pauseViewId = R.id.pause;
        ImageView pauseView = (ImageView)findViewById(pauseViewId);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        int titleViewId = R.id.track_title;
        TextView titleView = (TextView)findViewById(titleViewId);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        int currentTimeViewId = R.id.time_current;
        TextView currentTimeView = (TextView)findViewById(currentTimeViewId);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        int prevViewId = R.id.prev;
        ImageView prevView = (ImageView)findViewById(prevViewId);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        int nextViewId = R.id.next;
        ImageView nextView = (ImageView)findViewById(nextViewId);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        int indicatorShuffleId = R.id.indicator_shuffle;
        ImageView indicatorShuffleView = (ImageView)findViewById(indicatorShuffleId);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        int indicatorRepeatId = R.id.indicator_repeat;
        ImageView indicatorRepeatView = (ImageView)findViewById(indicatorRepeatId);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        int totalTimeViewId = R.id.time_total;
        TextView totalTimeView = (TextView)findViewById(totalTimeViewId);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }

    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for ringtones (type 1). Each failure shows a long toast.
     * The outcome comes back from SetRingtoneService as RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        // Storage is checked first because every sound type needs it; the failure toast names the
        // type through getSoundTypeLabel, which is why an unknown type would throw here rather
        // than later.
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looked up once and cached; a missing view leaves the text unset.
     */
    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            int totalTimeViewId = R.id.time_total;
            totalTimeView = (TextView)findViewById(totalTimeViewId);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }

    }

    /**
     * The local list's index is moved first so the list handed to the service already points at
     * the chosen track. Without a service or an adapter row only that index changes. Clearing
     * titleView makes updatePlaybackUi replace the title with the service's now-playing text. If
     * the service is not bound, the bind starts here and the UI updates when the connection
     * reports in.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The play action and target class come from the service instance, so the start intent
            // reaches the same service class that is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String elapsed) {
        if (currentTimeView == null) {
            int currentTimeViewId = R.id.time_current;
            currentTimeView = (TextView)findViewById(currentTimeViewId);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }

    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and this file passes only those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelRes);
    }

    /**
     * statusText is recorded even when no title view exists, so the saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            int titleViewId = R.id.track_title;
            titleView = (TextView)findViewById(titleViewId);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Unlike onCreate, the builder is not given the resource arrays; their ids go to the manager
     * as extras instead. The built list, carrying the name, modes and owner class, is parked in
     * the manager's static slot before the service starts. SAVE_AFTER_EXPANDING goes with the same
     * JSON file name that startPlaylistLoad reads. Refresh progress shows until the expanded or
     * error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621195_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio621195/playlist_1068823_417767_621195";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = builder.build();
        Audio621195_PlaylistManager.setLastPlaylist(expanderPlaylist);
        expandIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621195_track_files);
        expandIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621195_track_titles);
        expandIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621195_track_descriptions);
        expandIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621195_track_types);
        expandIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621195_playlist.json");
        expandIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Yields "audio_event": "Audio" lowercased, then the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The adapter is created on the first call and afterwards only given the new list. After
     * restoring scroll and starting a cache sync, a waiting start is served: autoPlayTrack first,
     * else pendingPlay with row 0. Playback starts only if the service is stopped, or paused on a
     * different list, because && binds tighter than ||; a service paused on this playlist stays
     * paused. Without a playlist or service both requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621195));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            restoreScrollPosition();
            startCacheSync();
            if (playlist != null && audioService != null) {
                boolean same;
                if (autoPlayTrack >= 0) {
                    same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    if (!pendingPlay) {
                        return;
                    }

                    same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                }

                pendingPlay = false;
            }

        }
    }

    // Reconciles the cache records with this list once both the cache service and the list are there.
    private void startCacheSync() {
        // A sync needs both the cache service and a list, so it is started from refreshList and
        // from the cache connection, whichever comes last. cancel(true) on the previous task means
        // only the newest pass reports back.
        if (cacheService != null && playlist != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }
    }

    /**
     * Modes are stored in this named file, separate from the per-activity file from getPreferences
     * that holds the list scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode falls back to OFF, so the saved or default value wins whenever a
     * preferences object exists; the playlist and then the service are consulted only when it does
     * not.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name outside the enum, so only values
     * written by setRepeatMode through name() may be stored under REPEAT_MODE; the same holds for
     * PLAYLIST_MODE below.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads "listIndex", written by savePlaybackState, defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            String indexKey = "listIndex";
            int listIndex = prefs.getInt(indexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * The first fully visible row is stored; when no row is fully visible the layout manager
     * returns NO_POSITION and 0 is stored. With a playlist, its player state name and current
     * index are stored too. Runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                String indexKey = "listIndex";
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(indexKey, listIndex);
                    if (playlist != null) {
                        String stateKey = "playerState";
                        String stateValue = playlist.playerState.name();
                        editor.putString(stateKey, stateValue);
                        String trackKey = "currentTrack";
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(trackKey, trackIndex);
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * seekBar is looked up only when not cached; the elapsed text is reset even without a seek
     * bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds the same playlist, whether the service is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * "phone" is the telephony service name. A missing manager counts as having telephony; only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }

    }

    /**
     * progressWhenReady is cleared in both cases, so a later menu creation does not show stale
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Each run moves the seek bar and elapsed text to the service position, then re-posts itself
     * one second later only while the service is playing, so the loop ends on pause or stop. A
     * position of -1 is given to the bar unchanged and shown as 0:00. Nothing runs when the
     * service or the seek bar is missing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String current = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(current);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * The seek bar is looked up every time. With the service on this list it is enabled, sized to
     * the track duration, set to the position, and its listener re-attached; the title is replaced
     * with service text only when the view was not cached or shows no title or the no_track text.
     * Otherwise all controls reset to the no-track state, blinking stops and rows redraw.
     */
    private void updatePlaybackUi() {
        int seekBarId = R.id.seekbar;
        seekBar = (SeekBar)findViewById(seekBarId);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String current;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        current = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTimeText(current);
                    int duration = audioService.getDuration();
                    current = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(current);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // elapsed text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying() == true) {
                                audioService.seekTo(progress);
                            }

                            String current = TimeFormatter.format(progress);
                            setCurrentTimeText(current);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The intent names only the file, so the list to save is put in the manager's static slot
     * before the service starts.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.action.SAVE", null, this, Audio621195_PlaylistManager.class);
        startIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621195_playlist.json");
        Audio621195_PlaylistManager.setLastPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Both icons reflect the saved preferences first, through getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Toggles the elapsed time on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until currentTimeView has been cached by setCurrentTimeText.
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                int visibility;
                // INVISIBLE, not GONE, keeps the space of the time text, so the controls do not
                // shift while it blinks.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Restores VISIBLE so the time text is never left hidden mid-blink; when the time view was
     * never cached the blinker is not stopped here, and onStop therefore also stops it directly.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the controls background alone; the contrast color is passed on, and -1
     * there makes applyToolbarColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            int musicControlsId = R.id.music_controls;
            LinearLayout musicControls = (LinearLayout)findViewById(musicControlsId);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }

        }

        applyToolbarColors(contrastColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621195_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands the local list to the service and starts its current row, or row 0 without a
     * list. Prev and next go to the service when it holds this list; otherwise only the local
     * selection moves and the rows redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    // previous() moves only the local selection; the service keeps playing from
                    // its own list.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, stores the choice and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode cycleMode = getRepeatMode();
                switch (cycleMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action, as set up in
        // onCreateTrackContextMenu. An id of -1 means the item was not added here.
        int position = item.getItemId();
        // The menu item id carries the row, so -1 here also means a menu item from another source.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupIndex = item.getGroupId();
        // Details: the track is remembered in pendingTrack and dialog 3 is shown; onPrepareDialog
        // starts the fetch from it. A null row still consumes the selection.
        if (groupIndex == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupIndex) {
            // Groups 1 to 3 share one flow. Example on API 23 or later without write-settings
            // access: the user confirms, the system settings screen opens, onActivityResult
            // rechecks and calls requestSoundPermission, which may show the storage prompt, and a
            // grant ends in setItemAsSound. With access already granted the flow starts at
            // requestSoundPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(WRITE_SETTINGS_RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_SETTINGS_RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(WRITE_SETTINGS_NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_SETTINGS_NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(WRITE_SETTINGS_ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_SETTINGS_ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            // Share builds the text with describeTrack and falls back to "listening to" the app
            // name; a missing playlist or row shows an error toast and starts nothing.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeId);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateTrackContextMenu but follow the same
            // scheme, with the item id as row. Group 11 downloads a remote, non-live track and
            // plays it when done.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // This code belongs to the play PendingIntent; the load PendingIntent
                        // draws another one, so the two never share a code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playerIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playerIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playerIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX", Audio621195_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", trackTitle);
                        }

                        // Two PendingIntents are built: one reloads the playlist and one plays the
                        // track once the download is done. Each gets its own RequestCodes request
                        // code, because PendingIntents that differ only in their extras are
                        // treated as the same one and would be reused.
                        Intent loadIntent = Audio621195_PlaylistManager.createLoadIntent(this, "Audio621195_playlist.json");
                        playerIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without autoplay, again only for remote, non-live tracks.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs a bound cache service; without one the
            // selection is consumed and nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, like a row tap.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service
            // holds; other rows are ignored but the selection still counts as handled.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 sets the cache entry's stored int for the row's uri to 0; if the row is the
            // service's current track it also seeks to the start. Rows redraw only when something
            // changed, which needs either that current-track case or a bound cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, through the bound service or by starting it with a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Any other group goes to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The controls stub is inflated before any button lookup, since the buttons live in the
     * inflated layout. Saved state is read before the playlist decision because showingTrackInfo
     * and pendingTrack change the requested age. When the manager is already loading or expanding
     * no request is made and the list arrives by broadcast; otherwise an expandable list is loaded
     * through the manager and a plain one is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621195_activity_title);
        int musicControlsId = R.id.music_controls;
        ViewStub musicControls = (ViewStub)findViewById(musicControlsId);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated view with the id from its own layout instead of the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            int playButtonId = R.id.play;
            playButton = (ImageButton)findViewById(playButtonId);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            int pauseButtonId = R.id.pause;
            pauseButton = (ImageButton)findViewById(pauseButtonId);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        int prevButtonId = R.id.prev;
        ImageButton prevButton = (ImageButton)findViewById(prevButtonId);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        int nextButtonId = R.id.next;
        ImageButton nextButton = (ImageButton)findViewById(nextButtonId);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        int shuffleButtonId = R.id.indicator_shuffle;
        ImageButton shuffleButton = (ImageButton)findViewById(shuffleButtonId);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        int repeatButtonId = R.id.indicator_repeat;
        ImageButton repeatButton = (ImageButton)findViewById(repeatButtonId);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        int playlistViewId = R.id.recycler;
        playlistView = (RecyclerView)findViewById(playlistViewId);
        // The RecyclerView's own size does not depend on its adapter content, so item changes skip
        // a full relayout of the view.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getDefaultThemeId(this);
        }

        // Becomes true when the saved state had the details dialog open or a fetch pending; it
        // only affects the age limit of the playlist load below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            String key = "ShowingTrackInfo";
            trackInfoPending = savedInstanceState.getBoolean(key);
            showingTrackInfo = trackInfoPending;
            // The keys read here must match those written in onSaveInstanceState.
            key = "LastBad7Html";
            lastHtml = savedInstanceState.getString(key);
            key = "GettingTrackInfo";
            pendingTrack = (AudioItem)savedInstanceState.getParcelable(key);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            key = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(key);
            key = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(key);
            key = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(key);
            key = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(key);
            key = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(key);
            key = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(key);
            key = "TrackInfoScrollY";
            int defaultValue = 0;
            trackInfoScrollY = savedInstanceState.getInt(key, defaultValue);
            key = "StatusText";
            statusText = savedInstanceState.getString(key);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            key = "StartProgressWhenActionReady";
            progressWhenReady = savedInstanceState.getBoolean(key);
            key = "NeedRefreshAction";
            refreshPending = savedInstanceState.getBoolean(key);
            key = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(key);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String key = "AutoPlayTrack";
            autoPlayTrack = intent.getIntExtra(key, -1);
            String key2 = "fromNotification";
            intent.getBooleanExtra(key2, false);
        }

        pendingPlay = false;
        if (!Audio621195_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621195_track_types, R.array.Audio621195_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours. When the details dialog was showing or pending, 0 is
                // sent instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio621195/playlist_1068823_417767_621195";
                builder = builder.fromResources(this, R.array.Audio621195_track_files, R.array.Audio621195_track_titles, R.array.Audio621195_track_descriptions, R.array.Audio621195_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation it and
            // refreshPending come from the bundle. If the manager is expanding, refresh progress
            // is shown while its broadcast is awaited.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621195_track_types, R.array.Audio621195_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio621195_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the current rotation is recorded.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned as an action or removed according to shareAsAction. The refresh
     * item is kept and cached only while refreshPending holds, and a progress request made earlier
     * is shown now that the item exists; otherwise refreshItem is cleared so showRefreshAction
     * falls back to the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        int shareId;
        if (shareAsAction) {
            shareId = R.id.share;
            MenuItem shareItem = menu.findItem(shareId);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            shareId = R.id.share;
            menu.removeItem(shareId);
        }

        int refreshId;
        if (refreshPending) {
            refreshId = R.id.refresh;
            refreshItem = menu.findItem(refreshId);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            refreshId = R.id.refresh;
            menu.removeItem(refreshId);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, checking the submenu entry that matches the saved modes.
     * Example: repeat ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and
     * any other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int modeItemId = R.id.shuffle_mode;
        MenuItem shuffleItem = menu.findItem(modeItemId);
        int itemId;
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleMenu.findItem(itemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }

            }
        }

        modeItemId = R.id.repeat_mode;
        MenuItem repeatItem = menu.findItem(modeItemId);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSubItem = repeatMenu.findItem(itemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist, else the superclass gets them. Shuffle items change the mode
     * but report unhandled, so the superclass also sees them. Refresh saves the scroll position
     * first, then expands the list again. goto_current_track always answers with the
     * no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text plus the current item's shareable
                // uri; with no service track it describes the local current row; an empty result
                // becomes "listening to" the app name. Example: now-playing "Song" and uri U give
                // the listening_to text for "Song", a space, then U.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    shareMessage = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass sees the item only when nothing here handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 inflates the details view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dismissing by OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog so a later
     * request builds a new one; with no fetch tracked, cancelling does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows each section only when its text is non-empty. Empty or null text hides
        // the heading, line and text.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            int titleTextId = R.id.title_text;
            TextView titleText = (TextView)trackInfoView.findViewById(titleTextId);
            if (titleText != null) {
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(text);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            int artistTextId = R.id.artist_text;
            TextView artistText = (TextView)trackInfoView.findViewById(artistTextId);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            int albumTextId = R.id.album_text;
            TextView albumText = (TextView)trackInfoView.findViewById(albumTextId);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            int yearTextId = R.id.year_text;
            TextView yearText = (TextView)trackInfoView.findViewById(yearTextId);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            int shoutcastTextId = R.id.shoutcast_text;
            TextView shoutcastText = (TextView)trackInfoView.findViewById(shoutcastTextId);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            int descriptionTextId = R.id.description_text;
            TextView descriptionText = (TextView)trackInfoView.findViewById(descriptionTextId);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    int scrollViewId = R.id.scrollview;
                    // The scroll is posted so it runs on a later pass of the main loop, after the
                    // new text has been laid out, rather than before the text has a size.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(scrollViewId);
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Dialog 3 decides which fetch to start. Live streams either fetch the page or show
            // empty stats; assets are read through an AssetFileDescriptor; anything else is
            // fetched from its uri. Each path ends by showing dialog 2 through the handler.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        // The fetch runs on the stream uri; the listener receives this activity
                        // and the item.
                        HtmlMetadataTask.TrackListener listener = new Audio621195MetadataListener(this, audioItem);
                        HtmlMetadataTask shoutcastTask = new HtmlMetadataTask(listener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrack = audioItem;
                // The callback clears the fetch fields at once, then posts the dialog switch: the
                // playlist fields are filled first, and a non-empty metadata title, plus album,
                // artist and year, overwrite them.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(audioItem, null);
                                    if (metadata != null) {
                                        String metaTitle = metadata.title;
                                        if (metaTitle != null && metaTitle.length() > 0) {
                                            trackInfoTitle = metaTitle;
                                        }

                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    }

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // The asset path is the playlist folder joined with the item uri, e.g. folder
                // "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or missing folder uses the
                // uri alone. openFd throws IOException when the asset is missing or stored
                // compressed, and then the dialog shows the playlist's own fields.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;

                    try {
                        String filename = audioItem.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is fetched from its uri in
                // the background; the callback above finishes the dialog.
                StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[] {audioItem.uri});
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is only
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    /**
     * Receivers are registered with the local broadcast manager, so they only see broadcasts sent
     * within this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        String className;
        // serviceStarting prevents a second bind while the first is pending. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent bindIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, this, AudioService.class);
            className = "com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE";
            int playerTypeValue = 0;
            bindIntent.putExtra(className, playerTypeValue);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's result, so a refused bind is tried again on the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filters carry the DEFAULT category; each receiver is created and registered only if
        // its field is null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
            className = "android.intent.category.DEFAULT";
            intentFilter.addCategory(className);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
            className = "android.intent.category.DEFAULT";
            intentFilter.addCategory(className);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.ERROR");
            className = "android.intent.category.DEFAULT";
            intentFilter.addCategory(className);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Renders with whatever service reference is held; onServiceConnected renders again once
        // the bind completes.
        updatePlaybackUi();
    }

    /**
     * The scroll position is saved on every pause so restoreScrollPosition finds it after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The expandable list is saved unless the manager is already saving or expanding. The sync
     * pass is cancelled, both services unbound, all four receivers unregistered, blinking stopped,
     * and the cached title view and seek bar dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621195_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding when only serviceStarting is set covers a bind whose connection has not
        // reported yet; both flags are then reset.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        AudioServiceReceiver audioServiceReceiver = audioReceiver;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioReceiver = null;
        }

        SetRingtoneReceiver setRingtoneReceiver = ringtoneReceiver;
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            ringtoneReceiver = null;
        }

        PlaylistManagerReceiver playlistManagerReceiver = playlistReceiver;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        stopBlink();
        if (blinker != null) {
            blinker.stop();
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The metadata fetch is cancelled and the fetch and service references are dropped before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        MetadataTask metadataTask = this.metadataTask;
        if (metadataTask != null) {
            metadataTask.cancel(true);
            this.metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs when the activity comes back from stopped. For an expandable list the manager's stored
     * status decides: EXPANDED expands again, SAVED reloads with the 24-hour limit, other states
     * request nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio621195_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }

    }

    /**
     * The scroll offset is written only while dialog 2 shows and its view exists; otherwise the
     * key is absent and onCreate reads 0. pendingTrack is written only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            String key = "GettingTrackInfo";
            outState.putParcelable(key, pendingTrack);
        }

        String key = "LastBad7Html";
        outState.putString(key, lastHtml);
        key = "ShowingTrackInfo";
        outState.putBoolean(key, showingTrackInfo);
        View scrollView;
        if (showingTrackInfo && trackInfoView != null) {
            int id = R.id.scrollview;
            scrollView = trackInfoView.findViewById(id);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                key = "TrackInfoScrollY";
                outState.putInt(key, trackInfoScrollY);
            }
        }

        key = "TrackInfoTitle";
        outState.putString(key, trackInfoTitle);
        key = "TrackInfoAlbum";
        outState.putString(key, trackInfoAlbum);
        key = "TrackInfoArtist";
        outState.putString(key, trackInfoArtist);
        key = "TrackInfoYear";
        outState.putString(key, trackInfoYear);
        key = "TrackInfoShoutcast";
        outState.putString(key, trackInfoShoutcast);
        key = "TrackInfoDescription";
        outState.putString(key, trackInfoDescription);
        key = "StartProgressWhenActionReady";
        outState.putBoolean(key, progressWhenReady);
        key = "NeedRefreshAction";
        outState.putBoolean(key, refreshPending);
        key = "PlaylistIsExpandable";
        outState.putBoolean(key, playlistExpandable);
        key = "StatusText";
        outState.putString(key, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The row comes from pendingItemIndex, stored before the request, because the result carries
     * only the request code. An empty grantResults means the request was interrupted, and it
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_SETTINGS_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_SETTINGS_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_SETTINGS_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared whatever the outcome, so a later result cannot reuse this
        // row.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * 50 is the code used by requestWriteSettingsPermission. The result code is not consulted;
     * access is checked again with canWriteSettings, and on success the stored request goes on to
     * the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connection the service reference is taken from the LocalBinder, the UI is redrawn, and
     * blinking starts if the service is paused on this list. A service list describing the same
     * playlist replaces the local one, so both sides share one object; an empty or missing service
     * list is given the local list instead. Then any waiting autoplay starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * The cache service is pointed at "audio_cache.dat" before this screen's own cache file is
     * merged into it, and a sync pass follows now that the service exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621195_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list. STATE_CHANGED
     * updates buttons, blinking and progress for each state and redraws the rows; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as
     * the title; TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
                intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title only when a real title was showing, leaving the
                    // no_track text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }

            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. While stopped, a real title is cleared
                // instead of replaced: statusText "Song" and incoming "Next" give an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action) && "com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }

        }
    }

    /**
     * samePlaylist is computed before the playlist field is replaced, so it compares the service
     * with the list this screen showed until now; a service with no list counts as the same.
     * LOADED and EXPANDED then adopt the manager's list with the saved modes, sync it to the
     * service and refill the rows; LOADED also saves it and redraws playback. NOT_LOADED falls
     * back to expansion; an ERROR_EXPANDING status hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio621195_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio621195_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion ends the refresh progress whether or not a list came back.
                hideRefreshAction();
            } else if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // One list is read for the whole pass, even if the screen swaps its playlist meanwhile.
            final Playlist playlist = Audio621195.this.playlist;
            if (playlist != null && cacheService != null) {
                // Both policy flags are read once per pass.
                boolean cachingAllowed = CachePolicy.isCacheEnabled();
                boolean queueingAllowed = CachePolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, every row is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.matches(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A pinned entry loses its flag when caching is off or its file is
                                // gone. An unflagged DOWNLOADED entry gains the flag if caching is
                                // on and its file exists, otherwise it drops back to NONE.
                                // Example: DOWNLOADED, unflagged, file present, caching on gives
                                // setItemFlag(true) and counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Entries still QUEUED are requested again when downloads are
                                // allowed, for remote non-live tracks only; PLAYING or STREAMING
                                // marks on rows that are not the service's current track become
                                // STOPPED.
                                if (queueingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of the service's list takes STREAMING or PLAYING
                            // while the service plays and PAUSED while paused; in any other state
                            // it is left as is.
                            if (samePlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        /**
         * The adapter redraws only when the pass changed something and was not cancelled, so a
         * pass replaced by a newer one reports nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

}
