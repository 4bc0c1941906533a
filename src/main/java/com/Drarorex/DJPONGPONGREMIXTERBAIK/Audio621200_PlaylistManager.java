/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread. It records progress as a PlaylistStatus both in a field and in shared preferences, so
 * other components can query it through readStatus and the is* helpers. Load reads a stored
 * playlist through Playlist.PlaylistLoader, keeps it only if its saved timestamp is within the
 * requested maximum age, passes it to AudioService and stores it in the static loadedPlaylist.
 * Expand rebuilds loadedPlaylist with tracks from string-array resources named in the intent and
 * can then save it. Save writes loadedPlaylist to a file. Results go out as local broadcasts, and
 * a cancel intent is caught in onStartCommand so it can flag work that is already running.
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

public class Audio621200_PlaylistManager extends IntentService
{
    static final String ACTION_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PREFS_ROOT = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621200.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * Held statically so callers can read it through getLoadedPlaylist without a service instance.
     * A load replaces it, and so does a successful expand, which also uses it as its input.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread,
     * so it must be volatile for the worker to see the change.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can cancel a
     * build running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Replaced by each load and each save. The field lets cancel and onDestroy reach the loader
     * that is currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the status, used for the STATUS extra in broadcasts. setStatus keeps the
     * preference copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio621200_PlaylistManager()
    {
        super(Audio621200_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as never expiring. An intent without
     * the extra would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio621200_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to a running
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading, and also as saving in isSaving, so a caller checking either
        // one still sees an expand in progress.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Sends the current status name so receivers can tell which operation failed. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the load succeeded and the data is fresh enough; in every
     * other case it returns null. Example: with a maximum age of 86,400,000 ms and data saved
     * 90,000,000 ms ago the status becomes STALE and null is returned. A saved timestamp later
     * than now gives a negative age, which also counts as stale when the maximum age is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // A new loader goes in the field before loading so that a cancel arriving meanwhile can
        // mark it.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load starts, so the age is measured against the moment the
                // request began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // If the loader reports cancelled or failed without throwing, no status is set
                // here and it stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long millisecondsSinceSaved = now - playlistLoader.timestamp;

                    // A non-positive maximum age means the stored playlist never expires
                    if (maxAgeMilliseconds <= 0L || (millisecondsSinceSaved >= 0L && millisecondsSinceSaved <= maxAgeMilliseconds))
                    {
                        playlist = playlistLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_ROOT, MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast and nothing is written. On success the status becomes SAVED and a saved broadcast
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to write and is kept in the field; onDestroy leaves it
        // alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null)
        {
            return;
        }

        try
        {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes to both the field and shared preferences so the two copies never
     * drift apart.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        writeStatusPreference(PREF_STATUS, status);
    }

    private void writeStatusPreference(String preferenceName, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_ROOT, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editPrefs = prefs.edit();

            if (editPrefs != null)
            {
                editPrefs.putString(preferenceName, status.name());

                // commit writes synchronously, so the new status is on disk before the next step
                // runs and readStatus elsewhere sees it immediately; blocking is acceptable on the
                // worker thread.
                editPrefs.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Leaves an in-progress save running. A pending or running load is marked cancelled by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling queued intents one at a time, so load,
     * expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;

        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                long millisecondsUntilExpired = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, millisecondsUntilExpired);

                // Cancellation is checked after the load returns, so a playlist that finished
                // loading is discarded if a cancel arrived meanwhile. The expander check covers a
                // build cancelled earlier on the same instance.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    AudioService.onPlaylistLoaded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced only after AudioService has been
                        // notified.
                        loadedPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status extra explains the failure: NOT_FOUND, STALE or ERROR_LOADING, or
                    // still LOADING when the loader failed without throwing.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                boolean saveAfterExpanding = false;

                String[] trackTypes = null;
                String[] titles = null;
                String[] filenames = null;
                String[] descriptions = null;

                Playlist expandedPlaylist = null;

                filename = null;

                // A local copy, so reassigning loadedPlaylist later in this branch does not change
                // the playlist being expanded.
                Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null)
                {
                    String playlistId = playlistToExpand.id;

                    // Each resource id must name a string-array resource, because getStringArray
                    // throws Resources.NotFoundException otherwise, including for the default of
                    // 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // The save flag is honoured only when the filename is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }

                    if (cancelled)
                    {
                        expandedPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        if (playlistToExpand != null)
                        {
                            Resources res = getResources();

                            if (res != null)
                            {
                                // The builder starts from the old playlist's id and title. The
                                // following lines copy its other metadata, while the tracks come
                                // only from the resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                                if (playlistExpander != null)
                                {
                                    filenames = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.category = playlistToExpand.category;

                                    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel delivered to onStartCommand during the build shows up here, and the
                    // built playlist is then discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist; loadedPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced only after AudioService has received
                            // the expanded one.
                            loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expanded broadcast, so receivers hear about the
                        // expansion before any saved or error broadcast from the save.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Marked SAVING first so status readers see the save before any early return in
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever loadedPlaylist holds when this intent is handled, which may be
                // the result of an earlier load or expand.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel can
     * reach work that onHandleIntent is already doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    // The state is set directly so the loader's own checks see the cancellation.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf with no start id stops the service whatever else is queued, which leads
                // to onDestroy.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
