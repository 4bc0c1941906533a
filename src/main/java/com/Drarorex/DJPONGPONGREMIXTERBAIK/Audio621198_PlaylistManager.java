/*
 * Loads a playlist file, expands the current playlist with tracks read from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. IntentService hands
 * LOAD, EXPAND and SAVE intents to onHandleIntent one at a time on a worker thread. A CANCEL
 * intent is acted on at once in onStartCommand on the main thread: it sets the flag and cancels
 * whatever loader or builder is running, which is why those fields are volatile. A loaded or
 * expanded playlist goes to AudioService and into the static currentPlaylist, which EXPAND and
 * SAVE then read, so a LOAD or setCurrentPlaylist must come first. Each setStatus call also writes
 * the status to SharedPreferences, where readStatus and the is... helpers poll it.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621198_PlaylistManager extends IntentService {

    // Commands:
    //   -- Actions:
    private static final String
            ACTION_LOAD = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.action.CANCEL";
    //   -- Common Extras for commands:
    private static final String
            EXTRA_FILENAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME";
    //   -- Extras for LOAD command:
    private static final String
            EXTRA_MAX_AGE_MILLISECS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 fits in an int, so the int product does not overflow before it is widened to
     * long; it is the fallback when a LOAD intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 24 hours
    //   -- Extras for EXPAND command:
    private static final String
            EXTRA_PLAYLIST_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            // optional:
            EXTRA_SAVE_AFTER_EXPANDING = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // if true, call savePlaylist with filename
    //   -- Common Extras, used in broadcasts (eg, success or failure):
    static final String
            EXTRA_STATUS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS";
    // Broadcasts:
    //   -- Actions:
    static final String
            BROADCAST_PLAYLIST_LOADED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_LOADED",         // extras FILENAME, PLAYLIST_ID
            BROADCAST_PLAYLIST_NOT_LOADED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",         // extras FILENAME, STATUS
            BROADCAST_PLAYLIST_EXPANDED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_EXPANDED",     // extra PLAYLIST_ID
            BROADCAST_PLAYLIST_SAVED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.PLAYLIST_SAVED",         // extra FILENAME
            BROADCAST_ERROR = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.broadcast.ERROR";                  // extra STATUS, optionally FILENAME and PLAYLIST_ID



    /**
     * Set in onCreate and used by every broadcast, so broadcasts rely on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * accessors at the end of the class.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, whether it was made for a load or for a save, so a cancel acts
     * on whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set true by a CANCEL in onStartCommand and not cleared anywhere in this class, so every
     * later LOAD or EXPAND that the same instance handles also sees it.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which loadPlaylist
     * treats as no limit, so loads started this way are never STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621198_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // maxAgeMillisecs <= 0 means infinity, greater than 0 means stale if last modified too long ago
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The new loader is stored in the field before load() runs, so a CANCEL arriving on the
        // main thread can mark this load as cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader skips the age check, returns null and leaves status
                // at the caller's value.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms, a file modified 25 h earlier has
                    // an age of 90,000,000 ms and is STALE, so null is returned. A negative age
                    // (timestamp after now) is also STALE unless the limit is <= 0.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // stale: more than maxAgeMillisecs since last modified
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, which the caller passes on in its
                // NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Audio621198_PlaylistManager() {
        super(Audio621198_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check, so isLoadingOrExpanding reports true for the
                // whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the load with ERROR_LOADING; with a null name,
                // broadcastError leaves the FILENAME extra out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel that arrives during the load discards the result: currentPlaylist is
                // left unchanged and AudioService is not told of it.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader; the STATUS
                    // extra tells listeners which of these happened.
                    if (playlist == null) {
                        Intent broadcast;
                        // notify UI that load attempt is complete, but status is not success/fresh (eg, stale, not found, error)
                        // extras: last status, last filename
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        // Listeners' intent filters must include CATEGORY_DEFAULT, because the
                        // receiving filter has to contain every category the intent carries.
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // AudioService gets the playlist before currentPlaylist is replaced and
                        // before the broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        // load succeeded, notify UI that loading is complete
                        // extras: filename, playlist ID
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Becomes the source for later EXPAND and SAVE intents.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a setCurrentPlaylist call during expansion cannot change
                // the playlist being expanded.
                Playlist contracted = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                int filesResId = 0, descriptionsResId = 0, trackTypesResId = 0, titlesResId = 0;
                String filename = null;
                boolean saveAfterExpansion = false;
                if (contracted != null) {
                    playlistId = contracted.id;
                    // Each resource-id extra must name a string array; the 0 default matches no
                    // resource, and getStringArray would throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so the flag can still be true;
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                    saveAfterExpansion =  (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // short-circuits call to expand if user canceled even before expansion got started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contracted.id);
                        return;
                    } else {
                        if (contracted != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before addTracks() runs, so onStartCommand
                                // and onDestroy can cancel the build while it is in progress.
                                expander = new Playlist.PlaylistBuilder(contracted.id, contracted.title);
                                if (expander != null) {
                                    String[] filesRes = res.getStringArray(filesResId);
                                    String[] titlesRes = res.getStringArray(titlesResId);
                                    String[] descriptionsRes = res.getStringArray(descriptionsResId);
                                    String[] trackTypesRes = res.getStringArray(trackTypesResId);
                                    // These values are copied onto the expander before addTracks()
                                    // runs.
                                    expander.tempTypicalNumBeforeExpanding = contracted.typicalNumBeforeExpanding;
                                    expander.tempTypicalNumAfterExpanding = contracted.typicalNumAfterExpanding;
                                    expander.tempTypicalIntervalBeforeExpanding = contracted.typicalIntervalBeforeExpanding;
                                    expander.tempTypicalIntervalAfterExpanding = contracted.typicalIntervalAfterExpanding;

                                    expanded = expander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during addTracks() or build() discards any result, and
                    // currentPlaylist keeps the contracted playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before
                            // currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save sends its own SAVED or ERROR broadcast after the EXPANDED
                            // one, so listeners receive two broadcasts for this intent.
                            if (saveAfterExpansion) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    // called internally when trying to save
    private void savePlaylist(Playlist playlist, String filename) {
        // Every failing path ends in ERROR_SAVING with the filename: a null playlist, a null or
        // empty filename, or an IOException from save().
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later CANCEL reaches the save loader, while
            // onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // only called by service
    private void setStatus(PlaylistStatus status) {
        // The field is set before the value is persisted, so a broadcastError right after this
        // reports the new status.
        this.status = status;
        // Persisted so that components without a reference to this service can read the status
        // through readStatus.
        persistStatus("STATUS", status);
    }

    // only called by this service
    private void broadcastError(String filename, String playlistId) {
        // Takes the STATUS extra from the status field at send time, so callers must call
        // setStatus first; null arguments leave their extras out.
        Intent broadcast;
        // notify UI that a failure or cancellation happened
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // only called by this service
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy with an earlier intent,
        // so cancellation reaches a running load or expansion at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // if status is SAVING, leave loader operating
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A builder that is pending or running is cancelled no matter what the status is, unlike
        // the loader.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    public static String getPackagePrefix() {
        return "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager.";
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        // Uses the same preferences file and "STATUS" key that readStatus reads; commit() writes
        // synchronously, so a poll made right afterwards sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621198.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


}
