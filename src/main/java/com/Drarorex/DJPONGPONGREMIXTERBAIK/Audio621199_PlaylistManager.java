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

public class Audio621199_PlaylistManager extends IntentService {

    /**
     * Action names and broadcast names are all built from this prefix, so senders and receivers
     * must take them from these constants.
     */
    public static String getPackagePrefix()
    {
        return PLAYLISTMANAGER_PACKAGE_PREFIX;
    }
    private static final String PLAYLISTMANAGER_PACKAGE_PREFIX =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.";
    private static final String PLAYLISTMANAGER_EXTRA_PREFIX =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.";
    /**
     * Name of the preferences file shared by setStatus() and the static readStatus(), so it must
     * stay the same in both.
     */
    private static final String PLAYLISTMANAGER_PREFS_NAME =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager";
    private static final String PLAYLISTMANAGER_STATUS_PREF = "STATUS";

    public static final String PLAYLISTMANAGER_LOAD_ACTION =
            PLAYLISTMANAGER_PACKAGE_PREFIX + "action.LOAD";

    public static final String PLAYLISTMANAGER_EXPAND_ACTION =
            PLAYLISTMANAGER_PACKAGE_PREFIX + "action.EXPAND";

    public static final String PLAYLISTMANAGER_SAVE_ACTION =
            PLAYLISTMANAGER_PACKAGE_PREFIX + "action.SAVE";

    public static final String PLAYLISTMANAGER_CANCEL_ACTION =
            PLAYLISTMANAGER_PACKAGE_PREFIX + "action.CANCEL";

    public static final String PLAYLISTMANAGER_PLAYLIST_ID_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String PLAYLISTMANAGER_FILENAME_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "FILENAME";

    public static final String PLAYLISTMANAGER_STATUS_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "STATUS";

    public static final String PLAYLISTMANAGER_MAXAGEMILLISECS_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms. Used only when a LOAD intent carries no max-age
     * extra.
     */
    private static final long PLAYLISTMANAGER_MAXAGEMILLISECS_DEFAULT = 86400000;

    public static final String PLAYLISTMANAGER_FILESRESID_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "FILES_RES_ID";

    public static final String PLAYLISTMANAGER_TITLESRESID_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String PLAYLISTMANAGER_DESCRIPTIONSRESID_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String PLAYLISTMANAGER_TRACKTYPESRESID_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String PLAYLISTMANAGER_SAVEAFTEREXPANDING_EXTRA =
            PLAYLISTMANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String PLAYLISTMANAGER_BROADCAST_ACTION_PREFIX =
            PLAYLISTMANAGER_PACKAGE_PREFIX + "broadcast.";

    public static final String PLAYLISTMANAGER_BROADCAST_ERROR_ACTION =
            PLAYLISTMANAGER_BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED_ACTION =
            PLAYLISTMANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            PLAYLISTMANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED_ACTION =
            PLAYLISTMANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED_ACTION =
            PLAYLISTMANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static so the static getters can reach it from other components and it outlives one service
     * instance. It is replaced only by successful load or expand broadcasts, or by
     * setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    // Track the status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Sends local broadcasts about results and errors
    private LocalBroadcastManager broadcastManager;
    // the PlaylistLoader object used to load and save the Playlist
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    // cancelled is set to true in the service's onStartCommand() when a CANCEL action arrives
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio621199_PlaylistManager() {
        super("Audio621199_PlaylistManager");
    }

    /**
     * Max age 0 turns the staleness check off, so a file of any age is accepted. A LOAD intent
     * without this extra gets the 24 h default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(PLAYLISTMANAGER_LOAD_ACTION, null, context,
                Audio621199_PlaylistManager.class);
        loadIntent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        loadIntent.putExtra(PLAYLISTMANAGER_MAXAGEMILLISECS_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Load a Playlist at a given filename.
     * A maxAgeMillis above zero rejects playlists older than that age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {

            try {
                // Taken before reading, so the time spent loading is not counted in the playlist's
                // age.
                long now = System.currentTimeMillis();
                // Loads the Playlist from the File referred to by the Playlist Loader
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long timestampMillis = playlistFile.timestamp;

                    // Calculate the age in milliseconds of this playlist
                    long playlistAge = now - timestampMillis;
                    // A negative age means a timestamp in the future and is treated as stale too.
                    // Example: max 86,400,000 and a file saved 25 h ago gives an age of
                    // 90,000,000, so it is STALE.
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        // The playlist is older than allowed.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Builds the Playlist from the loaded data
                        playlist = playlistFile.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // The playlist file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Reading the playlist file failed.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }



    /**
     * Reads the last status saved in SharedPreferences.
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains(PLAYLISTMANAGER_STATUS_PREF)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLISTMANAGER_STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reflects the last persisted status, not whether a service is actually working right now.
     */
    static boolean isExpanding( ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns true if it's currently loading or expanding a Playlist.
     */

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns true if it's currently saving or expanding a Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is not marked cancelled, so teardown does not cut off a save in
        // progress. The expander is cancelled whenever it is started or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              final int startId) {

        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another intent is still being handled on the worker thread. The CANCEL intent is still
        // queued and reaches the empty branch in onHandleIntent.
        if (intent != null) {
            // If the Intent action is cancel, then the PlaylistManager should shut down
            if (PLAYLISTMANAGER_CANCEL_ACTION.equals(intent.getAction())) {
                // Nothing in this class sets this back to false, so later intents handled by this
                // instance also see it as cancelled.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra(PLAYLISTMANAGER_FILENAME_EXTRA);
                // A missing extra means 24 h. createLoadIntent() always sends 0, which means no
                // age limit.
                long maxAgeMillis =
                        intent.getLongExtra(PLAYLISTMANAGER_MAXAGEMILLISECS_EXTRA,
                                PLAYLISTMANAGER_MAXAGEMILLISECS_DEFAULT);

                // broadcastError leaves the filename extra out when it is null.
                if (filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Only report the result if loading was not cancelled.
                if (!cancelled
                        && (playlistFile == null || !playlistFile.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled()))
                           {
                    if (playlist != null) {
                        // AudioService is told only once the load is known not to be cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // If it was not possible to load the Playlist, show why.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (PLAYLISTMANAGER_EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Works on one snapshot even if currentPlaylist is replaced while expanding.
                Playlist playlistToExpand = currentPlaylist;

                // If no Playlist is loaded, then don't bother trying to expand it
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // A missing resource id becomes 0. An id of 0, or any unknown id, makes
                    // getStringArray throw Resources.NotFoundException.
                    int filesId =
                            intent.getIntExtra(PLAYLISTMANAGER_FILESRESID_EXTRA,
                                    0);
                    int titlesId =
                            intent.getIntExtra(PLAYLISTMANAGER_TITLESRESID_EXTRA,
                                    0);
                    int descriptionsId =
                            intent.getIntExtra(PLAYLISTMANAGER_DESCRIPTIONSRESID_EXTRA,
                                    0);
                    int trackTypesId =
                            intent.getIntExtra(PLAYLISTMANAGER_TRACKTYPESRESID_EXTRA,
                                    0);
                    String filename =
                            intent.getStringExtra(PLAYLISTMANAGER_FILENAME_EXTRA);

                    boolean saveAfterExpanding;

                    // Only an empty string disables saving here. A null filename with the save
                    // flag set reaches savePlaylist(), which reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        // An empty filename is never saved
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra
                                (PLAYLISTMANAGER_SAVEAFTEREXPANDING_EXTRA, false);
                    }


                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources res = null;
                        if (playlistToExpand != null) {
                            res = this.getResources();
                            if (res != null) {
                                this.playlistExpander =
                                        new Playlist.PlaylistBuilder(playlistToExpand.id,
                                                playlistToExpand.title);
                                if (playlistExpander != null) {
                                    // Read the track data from the string-array resources
                                    String[]
                                            fileValues =
                                            res.getStringArray(filesId);
                                    String[]
                                            titlesValues =
                                            res.getStringArray(titlesId);
                                    String[]
                                            descriptionValues =
                                            res.getStringArray(descriptionsId);
                                    String[]
                                            trackTypesValues =
                                            res.getStringArray(trackTypesId);

                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.category = playlistToExpand.category;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    playlist =
                                            playlistExpander.addTracks(fileValues,
                                                    titlesValues,
                                                    descriptionValues,
                                                    trackTypesValues).build();

                                }
                            }
                        }
                    }
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            // currentPlaylist is switched to the expanded one only inside
                            // broadcastPlaylistExpanded().
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);

                            // Save the Playlist if requested
                            if (saveAfterExpanding) {
                                // The save runs after the expanded broadcast, so listeners see
                                // EXPANDED before SAVING and SAVED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // If it was not possible to expand the Playlist, show why.
                            broadcastError(null, playlistId);

                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist, playlistId is null, so the error broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (PLAYLISTMANAGER_SAVE_ACTION.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PLAYLISTMANAGER_FILENAME_EXTRA));
            } else if (PLAYLISTMANAGER_CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }



    /**
     * Precondition: a non-null playlist and a non-empty filename; otherwise ERROR_SAVING is
     * broadcast. Replaces playlistFile, so a CANCEL during the save acts on this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // If no Playlist is loaded, or no filename was specified, don't bother trying to save
        if ( (playlist == null) || (filename == null) || "".equals(filename)  ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistFile == null) {
                    return;
                }
                // Saves the Playlist to the File referred to by the Playlist Loader
                playlistFile.save(this, filename);


                setStatus(PlaylistStatus.SAVED);
                // Broadcast to listeners that the Playlist has been saved
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the status of the PlaylistManager and saves it in SharedPreferences,
     * so that it can be read with readStatus().
     */
    private void setStatus(PlaylistStatus newStatus) {

        // The field is set first because the broadcast methods read it for the status extra.
        status = newStatus;
        writeStatus(PLAYLISTMANAGER_STATUS_PREF, status);
    }


    private void writeStatus(String statusPref, PlaylistStatus newStatus) {

        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null)  {
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();

            if (sharedPrefEditor != null)  {
                sharedPrefEditor.putString(statusPref, newStatus.name());
                // commit() writes synchronously, so readStatus() elsewhere sees the new value once
                // setStatus() returns.
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message with the current status
     */
    private void broadcastError(String filename, String playlistId) {
        // Creates a new Intent to broadcast to receivers
        Intent localIntent = new Intent();
        // The status extra is the field's value at send time, so callers call setStatus() before
        // this.
        localIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR_ACTION);
        // Adds the category DEFAULT to the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is broadcast
        localIntent.putExtra(PLAYLISTMANAGER_STATUS_EXTRA, status.name());
        // The filename and playlistId parameters are added to the Intent as extras
        if (filename != null) {
            localIntent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, playlistId);
        }

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts a notification that the Playlist was not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Creates a new Intent to broadcast to receivers
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
        // Adds the category DEFAULT to the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status is broadcast
        localIntent.putExtra(PLAYLISTMANAGER_STATUS_EXTRA, status.name());
        localIntent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, filename);

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

	/*
	 * Broadcasts that the Playlist was saved.  The Intent contains the filename.
	 */
    private void broadcastPlaylistSaved(String filename) {

        // Creates a new Intent to broadcast to receivers
        Intent localIntent = new Intent();
        // The Intent contains the Playlist save action
        localIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED_ACTION);
        // Adds the category DEFAULT to the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Unlike the error and not-loaded broadcasts, this one carries no status extra.
        localIntent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, filename);

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }



	/**
	 * Makes the loaded Playlist the current one and broadcasts that it was loaded.
	 * The Intent contains the filename and the playlist id.
	 */
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {

		if (loadedPlaylist != null) {

			// Creates a new Intent to broadcast to receivers
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED_ACTION);
			// Adds the category DEFAULT to the Intent
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);


            // Set before sending, so receivers that call getCurrentPlaylist() get this playlist.
            currentPlaylist = loadedPlaylist;

			// The filename and playlist id are added as extras
			localIntent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, filename);
			localIntent.putExtra(PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, loadedPlaylist.id);

			// Broadcasts the Intent
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	/**
	 * Makes the expanded Playlist the current one and broadcasts that it was expanded.
	 * The Intent contains the playlist id.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

		if (expandedPlaylist != null) {

			// Creates a new Intent to broadcast to receivers
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED_ACTION);
			// Adds the category DEFAULT to the Intent
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);


            // Set before sending, so receivers that call getCurrentPlaylist() get the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;

			localIntent.putExtra(PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, expandedPlaylist.id);

			// Broadcasts the Intent
			broadcastManager.sendBroadcast(localIntent);
		}
	}
}
