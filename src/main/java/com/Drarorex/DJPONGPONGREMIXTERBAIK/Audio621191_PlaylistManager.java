/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND builds a fuller playlist from the last one plus four string-array
 * resources, and SAVE writes the last playlist to a file. Every step stores a status in shared
 * preferences through setStatus, so readStatus and the is* helpers work without a running
 * instance, and results go out as local broadcasts. EXPAND and SAVE read the static lastPlaylist,
 * which must first be set by a successful LOAD, an expansion or setLastPlaylist. CANCEL is acted
 * on in onStartCommand on the main thread by setting volatile flags that the worker checks after
 * each stage.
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

public class Audio621191_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; it is replaced after each successful load
     * or expansion, and EXPAND and SAVE use it as their input.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and they read or change them from there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by CANCEL and never cleared in this class, so once set, every later job handled by this
     * instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.LOAD", null, context, Audio621191_PlaylistManager.class);
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 accepts the saved playlist whatever its age.
        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads from preferences rather than the status field, so it reflects the last step of any
     * instance; it returns UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException for a stored string that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Read the last saved status.
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public Audio621191_PlaylistManager() {
        super("Audio621191_PlaylistManager");
    }

    /**
     * Lets other code provide the playlist that a following EXPAND or SAVE will use without a
     * LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is cancelled unless a save is in progress, so a save that is
     * being written is left to finish; the expander is cancelled in any state.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread and waits for each call to return before
     * starting the next, so the LOAD, EXPAND and SAVE jobs never overlap.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.LOAD".equals(action)) {
                Playlist loadedPlaylist = null;

                // Status is stored before the extras are read so that readStatus reports LOADING
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null filename gives an ERROR broadcast with no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after loading, because CANCEL can arrive during the read; any of the
                    // three flags counts as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // AudioService is told before the broadcast goes out and before
                            // lastPlaylist is replaced.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                lastPlaylist = loadedPlaylist;

                                broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }
                        }

                        else {
                            // Reached when nothing was loaded and nothing was cancelled; the
                            // STATUS extra tells why, for example a file two days old under the
                            // one-day default sets STALE, while a loader that reported failure
                            // leaves LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", filename);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole job works on one playlist even if
                // lastPlaylist is replaced meanwhile.
                Playlist unexpandedPlaylist = lastPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    int filesResourceId = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist rejects it and reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // An early exit before any resources are read if CANCEL has already arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }

                    else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets only the id and title; the other metadata is copied
                            // from the unexpanded playlist in the next lines.
                            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            lastPlaylist = expandedPlaylist;

                            broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist to expand, the ERROR broadcast has neither a FILENAME nor a
                    // PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME");

                // Saves whatever lastPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while a job is
     * still running instead of waiting in the queue behind it. The CANCEL intent is still passed
     * to super and so also reaches onHandleIntent, which does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for stale, missing, unreadable, failed or cancelled loads, with the reason left
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The time is taken before the read, so a slow read does not make the file look older.
            long now = 0L;

            try {
                now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed loader leaves the status at LOADING for the caller to
                // handle.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with now 1,000,000,000 and a timestamp of 913,600,000 the age is
                    // 86,400,000, which equals the one-day default, so the playlist counts as
                    // fresh; one millisecond more makes it stale. A timestamp later than now gives
                    // a negative age, which is stale unless maxAge is 0 or less.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The loader field is replaced with one that wraps this playlist; because status is SAVING,
     * onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is used for broadcasts in this instance, and the preference copy is used by
     * readStatus, so both are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes before returning, so a readStatus call made after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.";
    }

    /**
     * The STATUS extra comes from the current field, so setStatus must be called before this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
}
