/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file and rejects it as
 * stale when a positive maximum age is given. An EXPAND rebuilds the most recent playlist with
 * tracks from four string array resources and can save it straight away, and a SAVE writes the
 * most recent playlist to a file. Each status change is kept in memory and committed to private
 * shared preferences, so other components can poll it through readStatus and the is... helpers.
 * The static lastPlaylist links the steps: LOAD and EXPAND set it, and EXPAND and SAVE read it.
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

public class Audio621195_PlaylistManager extends IntentService {
    
    /**
     * An {@link IntentService} subclass for handling asynchronous <code>Intent</code> requests in a serial manner.
     * 
     * Requests are sent to this class using <code>Intent</code>s that contain an action prefixed by
     * <code>com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.action</code> (see {@link #getActionPrefix()}),
     * plus any other necessary extra parameters.
     * 
     * When each operation begins its status is stored in the shared preferences. When an operation completes, either
     * successfully or otherwise, broadcasts announcing that state are emitted via <code>LocalBroadcastManager</code>.
     * 
     * UI components and other services can check the status of the service through a <code>ContextWrapper</code>
     * (see {@link #readStatus(ContextWrapper)}) or register receivers with the <code>LocalBroadcastManager</code>.
     * 
     * Status and data messages are broadcast using local broadcasts with <code>Intent</code>s set to the following
     * actions:
     * <ul>
     * <li><code>com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.ERROR</code></li>
     * <li><code>com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code></li>
     * <li><code>com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_LOADED</code></li>
     * <li><code>com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code></li>
     * <li><code>com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.PLAYLIST_SAVED</code></li></ul>
     */
    final static String ACTION_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.";
    /**
     * Request actions are ACTION_PREFIX followed by action.LOAD, action.EXPAND, action.SAVE or
     * action.CANCEL; onHandleIntent compares them with equals, so senders must match these strings
     * exactly.
     */
    final static String ACTION_BROADCAST_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager.broadcast.";
    
    // Intent extras
    private final static String EXTRA_FILENAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a zero or negative value turns the staleness check in loadPlaylist off, and
     * createLoadIntent always sends zero.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can turn it
     * back into a constant with PlaylistStatus.valueOf.
     */
    private final static String EXTRA_STATUS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This key and the three below hold string array resource IDs used by EXPAND; an absent key
     * reads as 0.
     */
    private final static String EXTRA_FILES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the FILENAME extra is an empty string.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Preferences tag and keys
    private final static String PREF_STATUS = "STATUS";
    /**
     * Name of the private preferences file used by both putStatus and readStatus, which must agree
     * on it and on the PREF_STATUS key.
     */
    final static String PREF_TAG = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621195.PlaylistManager";
   
    /**
     * The loader, expander and cancelled flag are written on the worker thread and read from
     * onStartCommand and onDestroy on the main thread; volatile makes each new loader or expander
     * visible to a cancel request.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; other components read the preferences copy
     * instead.
     */
    private volatile PlaylistStatus status;
    
    // Only allowing 'cancel' to be set to true, never letting it be set to false.
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    
    // The most recently loaded or expanded playlist. Will be used by the expand and save steps.
    private static Playlist lastPlaylist;
    
    /**
     * The name is used by IntentService for its worker thread; UNKNOWN is only the in-memory start
     * value, and the preferences keep whatever was last committed.
     */
    public Audio621195_PlaylistManager() {
        super("Audio621195_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Sends an ERROR broadcast with the current status name; the filename and playlist ID extras
     * are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String inputFilename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (inputFilename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, inputFilename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);    
        }
        mLocalBroadcastManager.sendBroadcast(statusIntent);
    }
    
    /**
     * Builds an explicit LOAD request for this service; the zero maximum age disables the
     * staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context packageContext, String inputFilename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, packageContext, 
        	Audio621195_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, inputFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the parsed playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING. When
     * the loader ends cancelled or failed without throwing, no status is set here and the caller's
     * LOADING stays.
     */
    private Playlist loadPlaylist(final String inputFilename, final long maxAgeInMilliseconds) {
        // Kept in the field so onStartCommand and onDestroy can mark this loader cancelled while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist list = null;
        if (loader != null) {
            try {
                // Sampled before load, so the time spent reading the file does not count toward
                // the age.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, inputFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    
                    // Calculate age based on last-updated time in the file.
                    final long ageMs = startTimeMillis - loader.timestamp;
                    
                    // If age of file is not appropriate stop here and return null.
                    if (maxAgeInMilliseconds > 0 && (ageMs < 0 || ageMs > maxAgeInMilliseconds)) {
                    	// Example: maxAge 86400000, startTimeMillis 100000000 and timestamp
                    	// 10000000 give an age of 90000000, over the limit, so STALE; a timestamp
                    	// after the start time gives a negative age and is also STALE.
                    	setStatus(PlaylistStatus.STALE);
                    	return null;
                    }
                    
                    // The playlist is read only after the age check passes.
                    list = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first for a missing file to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise converts the stored name with
     * valueOf, which throws IllegalArgumentException if the text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            readStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // Allow the last playlist to be set from outside the service instance.
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes list to outputFilename and sends PLAYLIST_SAVED, or sets ERROR_SAVING and sends ERROR
     * with the filename; a null list, a null or empty filename, or an IOException from save each
     * count as failure.
     */
    private void savePlaylist(Playlist list, String outputFilename) {
        boolean saved = false;
        if (list != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the list does the writing and is stored in the field, which
            // onDestroy leaves alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, outputFilename);
                // Status is committed before the broadcast, so a receiver that calls readStatus
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(outputFilename);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * Every state change goes through here so the field and the preferences copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is committed before validation, so pollers see the request as in progress at
            // once.
            setStatus(PlaylistStatus.LOADING);
            final String inputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day.
            final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails with ERROR_LOADING and an ERROR broadcast, without
            // creating a loader.
            if (inputFilename == null || "".equals(inputFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(inputFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(inputFilename, maxAgeInMilliseconds);
            // If cancelled, report the cancellation instead of broadcasting a playlist loaded message.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // The cancelled flag is never cleared and the expander field keeps the last
                // builder, so after a cancel every later LOAD handled by this same instance also
                // ends here.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(inputFilename, null);
            } else if (playlist != null) { // Only broadcast playlist loaded if not cancelled and playlist loaded properly.
                // The playlist goes to AudioService and into lastPlaylist before the broadcast, so
                // a receiver reacting with EXPAND or SAVE finds it.
                AudioService.onPlaylistLoaded(playlist);
            	if (playlist != null) {
            		
					Intent statusIntent = new Intent();
					statusIntent.setAction(getActionBroadcastPrefix() +
							"PLAYLIST_LOADED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLastPlaylist(playlist);
					statusIntent.putExtra(EXTRA_FILENAME, inputFilename);
					statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					mLocalBroadcastManager.sendBroadcast(statusIntent);
            	}
            } else { // Playlist failed to load as desired for some reason (not found, stale, etc)
            	// Reached for NOT_FOUND, STALE and ERROR_LOADING, and also when the loader failed
            	// without throwing, in which case the status sent is still LOADING.
            	Intent statusIntent = new Intent();
            	statusIntent.setAction(getActionBroadcastPrefix() +
            	    "PLAYLIST_NOT_LOADED");
            	
            	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	
            	// Include the status along with the associated playlist filename.
            	statusIntent.putExtra(EXTRA_STATUS, status.name());
            	statusIntent.putExtra(EXTRA_FILENAME, inputFilename);
            	mLocalBroadcastManager.sendBroadcast(statusIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            
            // EXPAND needs a prior successful LOAD, EXPAND or setLastPlaylist; without one it sets
            // ERROR_EXPANDING and sends ERROR with no IDs.
            final Playlist latestPlaylist = Audio621195_PlaylistManager.getLastPlaylist();
            if (latestPlaylist != null) {
                playlistId = latestPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Expander will fetch track-specific metadata using the IDs of string array resources specified via the
            // intent's extras.
            final int filesResId = 
            	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = 
            	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = 
            	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = 
            	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            final String expandedPlaylistOutputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is true and the filename is not empty; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(expandedPlaylistOutputFilename) ? 
            		false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // Allow playlist expander to be cancelled. If it is, don't bother continuing to load any sort of metadata.
            if (cancelled) {
                // The ERROR broadcast carries the playlist ID of lastPlaylist so receivers can
                // tell which expansion was dropped.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, latestPlaylist.id);
                return;
            } else if (latestPlaylist != null) {

            	final Resources resources = getResources();
            	if (resources != null) {
            		
            		// Stored in the field before any work so a concurrent CANCEL can reach it;
            		// only the ID and title come through the constructor.
            		expander = new Playlist.PlaylistBuilder(latestPlaylist.id, latestPlaylist.title);
            		if (expander != null) {
            			// Load track data from string array resources
            			final String [] files = resources.getStringArray(filesResId);
            			final String [] titles = resources.getStringArray(titlesResId);
            			final String [] descriptions = resources.getStringArray(descriptionsResId);
            			final String [] trackTypes = resources.getStringArray(trackTypesResId);

            			final Playlist.PlaylistBuilder builder = expander;
            			// Description, category, author and image URL carry over unchanged from
            			// the loaded playlist.
            			builder.description = latestPlaylist.description;
            			builder.category = latestPlaylist.category;
            			builder.author = latestPlaylist.author;
            			builder.imageUrl = latestPlaylist.imageUrl;
            			playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}
            }
            
            // If cancelled while expanding, report the cancellation instead of broadcasting a playlist expanded
            // message.
            if (expander != null && expander.isCancelled()) {
                // Checked after build, so a cancel that arrives during addTracks or build is
                // reported even when a playlist was produced.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // EXPANDED is committed before the broadcast and any save, so a follow-on save
                // moves status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

            	if (playlist != null) {
            		
					Intent statusIntent = new Intent();
					statusIntent.setAction(getActionBroadcastPrefix() +
							"PLAYLIST_EXPANDED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces lastPlaylist with the expanded playlist, so a later SAVE writes the
					// expanded form.
					setLastPlaylist(playlist);
					statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					mLocalBroadcastManager.sendBroadcast(statusIntent);
            	}

                // Save the expanded playlist if requested.
                if (saveAfterExpanding) {
                	// Runs on the same worker thread, so the save finishes before the next queued
                	// request is handled.
                	Audio621195_PlaylistManager.this.savePlaylist(playlist, expandedPlaylistOutputFilename);
                }
            } else { // Playlist failed to expand for some reason
                // Reached when getResources returned null or the builder produced null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Uses lastPlaylist as it stands when the request is handled; with none, savePlaylist
            // sets ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = lastPlaylist;
            savePlaylist(playlist, outputFilename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation itself is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread before queueing, because onHandleIntent
            // takes one intent at a time and would see it only after the current work ended.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                	// Setting the state directly lets a running load observe the cancel through
                	// isCancelled.
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, where its
                // onHandleIntent branch does nothing.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the manager exists before any request is queued.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    private static String getActionBroadcastPrefix() {
        return ACTION_BROADCAST_PREFIX;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Like the two helpers below, reads the committed preferences status, so it needs no service
     * instance and reports the last stored value, even one written by a service that has since
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio621195_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621195_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621195_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress operations
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	// A loader is marked cancelled only when pending or running and status is not SAVING,
        	// so an unfinished save is not cancelled on destroy.
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
	/**
	 * Sends PLAYLIST_SAVED with the output filename; called only after SAVED has been committed.
	 */
	private void broadcastSaved(String outputFilename) {
		Intent handedOffSaveBroadcast = new Intent();
		handedOffSaveBroadcast.setAction(getActionBroadcastPrefix() +
				"PLAYLIST_SAVED");
		handedOffSaveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		handedOffSaveBroadcast.putExtra(EXTRA_FILENAME, outputFilename);
		mLocalBroadcastManager.sendBroadcast(handedOffSaveBroadcast);
	}

    /**
     * commit writes synchronously, so the value is stored before setStatus returns and before any
     * following broadcast.
     */
    private void putStatus(final String prefKey, final PlaylistStatus status) {        
        SharedPreferences preferences = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(prefKey, status.name());
        		editor.commit();
        	}
        }
    }    
}
