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

/**
 * An IntentService subclass that loads, expands and saves a media playlist.
 * <h3>Communication</h3>
 * <p>The Audio621194_PlaylistManager sends broadcast messages on the LocalBroadcastManager when:</p>
 * <ul>
 *     <li>a media playlist file finishes loading successfully (PLAYLIST_LOADED)</li>
 *     <li>a media playlist file does not exist (PLAYLIST_NOT_LOADED)</li>
 *     <li>a media playlist file's timestamp indicates the file is too old to be loaded (PLAYLIST_NOT_LOADED)</li>
 *     <li>the current playlist has been expanded (PLAYLIST_EXPANDED)</li>
 *     <li>the Audio621194_PlaylistManager is requested to save the current playlist (PLAYLIST_SAVED)</li>
 *     <li>a request failed or was cancelled (ERROR)</li>
 * </ul>
 * <p>Other classes can register receivers for these broadcast actions
 * in order to receive broadcast messages related to a media playlist.</p>
 * <p>When this class sends a broadcast message, the intent's action is set to one of the following:</p>
 * <ul>
 *     <li>PLAYLIST_LOADED</li>
 *     <li>PLAYLIST_NOT_LOADED</li>
 *     <li>PLAYLIST_EXPANDED</li>
 *     <li>PLAYLIST_SAVED</li>
 *     <li>ERROR</li>
 * </ul>
 */
public class Audio621194_PlaylistManager extends IntentService {
    /**
     * The current status of this Audio621194_PlaylistManager. It is also stored in the shared
     * preferences, so that other components can find out whether this service is busy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a single service instance. The service can be destroyed and
     * re-created between requests, and the static accessors work without an instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by an ACTION_CANCEL request and read by the worker thread. A newly
     * created service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Creates the Audio621194_PlaylistManager service.
     */
    public Audio621194_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio621194_PlaylistManager");
    }

    /**
     * Gets an intent that indicates that a request should be made to load the playlist file with the specified
     * filename. The intent sets a maximum age of 0, so the playlist is not checked for staleness.
     *
     * @param context An object that allows access to the application's specific resources and classes.
     * @param filename The filename of a playlist file.
     * @return An intent that that indicates that a request should be made to load a playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadPlaylistIntent = new Intent(Audio621194_PlaylistManager.ACTION_LOAD, null,
                context, Audio621194_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the staleness check off, because loadPlaylist checks age only when it is
        // positive. Without this extra, onHandleIntent uses 86400000 ms (24 hours).
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Loads the playlist file with the specified filename into a Playlist.
     *
     * @param filename The name of the file that contains a representation of a playlist
     * @param maxAgeInMillisecs If positive, specifies the maximum age, in milliseconds, beyond which the playlist is considered stale.
     * @return A playlist object that represents the playlist in the specified playlist file. If the file was not found or cannot be loaded, this method returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        // Create a new playlist file reader.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Attempt to load the playlist file.
            try {
                // Taken before loading, so age is measured from when the request started, not from
                // when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If loading was cancelled or did not succeed, return null.
                if (loader.isCancelled() || loader.isFailed()) return playlist;

                // If the maximum age is positive, find out how old this playlist file is.
                if (maxAgeInMillisecs > 0) {
                    // Find out how many milliseconds have elapsed since the playlist file was saved.
                    long millisecsSinceSaved = now - loader.timestamp;

                    // If the playlist file is stale, set the status to STALE and then return null.
                    if (millisecsSinceSaved < 0L || millisecsSinceSaved > maxAgeInMillisecs) {
                        // A timestamp later than now gives a negative age, which also counts as
                        // stale. Example: with a limit of 86400000 and a file saved 90000000 ms
                        // ago, the result is STALE and null.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Get the Playlist that was loaded from the playlist file.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (final FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass. onHandleIntent reports NOT_FOUND in the NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            // If an exception occurred, print the stack trace and then return null.
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    /**
     * Reads the PlaylistStatus that is stored in the shared preferences.
     * @param contextWrapper A ContextWrapper object that contains the shared preferences that store
     *                       a previously-saved PlaylistStatus.
     * @return The previously-saved PlaylistStatus, or PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // The stored string must be the name of a PlaylistStatus constant. valueOf throws
        // IllegalArgumentException for any other value, so renaming a constant breaks a status
        // stored earlier.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those written through setStatus and
        // saveStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager", MODE_PRIVATE);
        // If there are preferences to read...
        if (sharedPreferences != null) {
            // If the preferences contains a entry for STATUS...
            if (sharedPreferences.contains("STATUS")) {
                // Parse the value of status to build a PlaylistStatus.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the action-string prefix.
     */
    public static String getActionPrefix() { return "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager."; }

    /** @return This PlaylistManager's current playlist. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Indicates whether a Audio621194_PlaylistManager is in the process of expanding a playlist.
     * @param contextWrapper A ContextWrapper object that contains the shared preferences that store
     *                       a recently-saved PlaylistStatus.
     * @return true if a Audio621194_PlaylistManager is expanding a playlist, or false if the Audio621194_PlaylistManager is not busy.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the stored value, which keeps the last status set even after the service has
        // stopped.
        return (PlaylistStatus.EXPANDING == Audio621194_PlaylistManager.readStatus(contextWrapper));
    }

    /**
     * Indicates whether a Audio621194_PlaylistManager is in the process of loading or expanding a playlist.
     * @param contextWrapper A ContextWrapper object that contains the shared preferences that store
     *                       a recently-saved PlaylistStatus.
     * @return true if the Audio621194_PlaylistManager is loading or expanding a playlist, or false if the Audio621194_PlaylistManager is not busy.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // Get the current status from the shared preferences for the context wrapper.
        PlaylistStatus status = Audio621194_PlaylistManager.readStatus(contextWrapper);

        // Unless the status is set to LOADING or EXPANDING, the Audio621194_PlaylistManager is not busy.
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Indicates whether a Audio621194_PlaylistManager is in the process of saving or expanding a playlist.
     * @param contextWrapper A ContextWrapper object that contains the shared preferences that store
     *                       a recently-saved PlaylistStatus.
     * @return true if the Audio621194_PlaylistManager is saving or expanding a playlist, or false if the Audio621194_PlaylistManager is not busy.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // Get the current status from the shared preferences for the context wrapper.
        PlaylistStatus status = Audio621194_PlaylistManager.readStatus(contextWrapper);

        // Unless the status is set to SAVING or EXPANDING, the Audio621194_PlaylistManager is not busy.
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Sets the current playlist to the specified playlist.
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist the current playlist.
     * @param filename the filename for the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // If there is a reason to save the playlist...
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Also set here because the expand path calls this method directly, without going
            // through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving file object. onDestroy leaves it alone while
            // the status is SAVING, so destroying the service does not cancel a save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                // Save the playlist.
                loader.save(this, filename);

                // If the save completed, set the status and broadcast a message to confirm that the playlist was saved.
                setStatus(PlaylistStatus.SAVED);
                // Sent after SAVED is committed, so a receiver that calls readStatus sees SAVED.
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                // The status must be set before broadcastError, which copies the status field into
                // the error broadcast.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else {
            // The playlist could not be saved.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null current playlist or a null or empty filename ends here. A null filename is
            // left out of the broadcast.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets this Audio621194_PlaylistManager's current playlist status. Primarily of use for determining
     * whether this Audio621194_PlaylistManager is busy.
     * @param status The playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError and the NOT_LOADED broadcast read it,
        // not the stored preference.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast a success message to any receivers that have registered for
     * action PLAYLIST_SAVED. The filename is added to the broadcast message.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio621194_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the status of this Audio621194_PlaylistManager in the shared preferences, with the specified key name.
     * @param name the key name.
     * @param status the status.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current Audio621194_PlaylistManager's status to any receivers that have registered
     * for action ERROR. If a filename was specified, it is passed as an extra.
     * If a playlist ID was specified, it is passed as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio621194_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    // IntentService methods and callbacks

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so none of them may run before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is no longer used and is being destroyed.The service
     * should clean up any resources it holds like threads, registered receivers, etc.  Any call to
     * startService() will result in a new call to onCreate().  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Cancel the loading or expanding.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Cancels by setting the state directly. This is skipped while saving, so only loading
            // is cancelled here.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // The builder is cancelled whatever the status is.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio621194_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Indicate that this PlaylistManager is loading a playlist.
                setStatus(PlaylistStatus.LOADING);

                // Get the following parameters from the intent:
                //   filename                  The name of the file to load.
                //   max playlist age          If the file is older than this, it is not loaded.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms (24 hours). A value of 0 or less
                // disables the age check.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // If the filename is null or empty, indicate that an error occurred. There is nothing we can do.
                if ((filename == null) || ("".equals(filename))) {
                    // A null filename is left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt to load the playlist file.
                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                // If the request to load the playlist has been cancelled, or if loading or expanding
                // was cancelled, return.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Checked after loading returns, so a cancel overrides the status loadPlaylist
                    // set. The playlist is then not stored as current, and no LOADED broadcast is
                    // sent.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Called before the playlist is stored as current, so getCurrentPlaylist
                    // still returns the previous one during this call.
                    AudioService.onPlaylistLoaded(playlist);
                    // Indicate that a playlist has been loaded.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio621194_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        // Pass along the filename from the intent.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Pass along the playlist ID.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                // Could not load the playlist.
                // Indicate that the service could not load the playlist.
                else {
                    // EXTRA_STATUS carries the status loadPlaylist left, such as NOT_FOUND, STALE
                    // or ERROR_LOADING, so receivers can tell why loading did not succeed.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio621194_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Pass along the status, which tells why the playlist was not loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    // Pass along the filename.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (Audio621194_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Indicate that this PlaylistManager is expanding the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Get a reference to the current playlist.
                Playlist currentPlaylist = getCurrentPlaylist();

                // If there isn't a current playlist, there is nothing to expand.
                if (currentPlaylist == null) {
                    // With no current playlist there is nothing to expand. The error broadcast has
                    // neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Remember the playlist ID of the current playlist.
                String playlistId = currentPlaylist.id;

                // Declare an int to specify the extra resource ID, and assign it the default value of 0.
                int filesResId = 0;
                // All four resource IDs must be supplied as string-array resources. getStringArray
                // throws Resources.NotFoundException for an ID that does not resolve, such as the
                // default 0.
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                // If tracks resource ID is specified in the intent, assign it to the extra intent value.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

                // Get the filename from the intent. The playlist is saved after expanding only if:
                //   (1) the filename is not empty, AND
                //   (2) the save-after-expanding is true.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the save-after-expanding extra from the intent. If the extra is not specified, use a default value of false.
                boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // saveAfterExpanding is false only for an empty filename. A missing filename with
                // the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                Playlist expandedPlaylist = null;

                // If the expansion has been cancelled, set the status to 'cancelled'.
                if (cancelled) {
                    // Cancellation is checked once before building. A cancel that arrives during
                    // building is caught by expander.isCancelled below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                // If the current playlist is assigned, continue processing the intent request to expand the playlist.
                else if (currentPlaylist != null) {
                    // Get an Android Resources object for obtaining the tracks as String array resources.
                    Resources resources = getResources();
                    // If there was no Android Resources object, stop processing this request.
                    if (resources != null) {
                        // Create a new builder with the current playlist's ID and title.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        // If the playlist builder was not created, stop processing.
                        if (expander != null) {
                            // Get the tracks.
                            String[] files = resources.getStringArray(filesResId);
                            // These are passed to addTracks in this order: files, titles,
                            // descriptions, track types.
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Initialize the remaining properties in the playlist builder.
                            expander.description = currentPlaylist.description;
                            // The builder takes only the ID and title, so the remaining metadata
                            // is copied here to keep it in the expanded playlist.
                            expander.category = currentPlaylist.category;
                            expander.centeredIndex = currentPlaylist.centeredIndex;
                            expander.version = currentPlaylist.version;

                            // Build the expanded playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the request to expand the playlist was cancelled, indicate that expansion of the playlist
                // was cancelled, and then stop processing the expansion request.
                if ((expander != null) && expander.isCancelled()) {
                    // A cancelled expansion leaves the current playlist unchanged and skips
                    // saving.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If the playlist was expanded, broadcast a message that the playlist has been expanded.
                if (expandedPlaylist != null) {
                    // EXPANDED is broadcast before any save, so receivers may then see
                    // PLAYLIST_SAVED or ERROR for the same request.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Runs before the static playlist is replaced, and receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Create an intent with action BROADCAST_PLAYLIST_EXPANDED and and broadcast it.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio621194_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Qualified with the class name because the local currentPlaylist shadows
                        // the static field.
                        Audio621194_PlaylistManager.currentPlaylist = expandedPlaylist;
                        // Pass along the playlist ID.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // If a filename is specified and the caller indicated that the playlist should be saved, save the playlist.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                }
                // If no playlist was expanded, indicate an error.
                else {
                    // Also reached when getResources returned null or the builder was not created.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio621194_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Indicate that this PlaylistManager is saving the current playlist.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio621194_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio621194_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Handler for intents that are used to start a service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // If the intent action instructs this service to cancel loading or expanding, stop what you're doing.
        if ((intent != null) && Audio621194_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued. This lets the
            // cancel take effect while the worker is still busy with an earlier request.
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy, this sets the state even while a save is running.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // With no start ID, stopSelf stops the service even if other requests are still
            // queued, and those requests are not handled.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Constants

    // Broadcast message format strings
    public static final String ACTION_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.";
    /**
     * ACTION_PREFIX must stay equal to the string getActionPrefix returns.
     */
    public static final String BROADCAST_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.";

    // Action constants
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast constants
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extra constants
    public static final String EXTRA_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.";
    /**
     * Extra keys use a different prefix from actions and broadcasts. Senders and receivers must
     * use these constants, not literal strings.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
