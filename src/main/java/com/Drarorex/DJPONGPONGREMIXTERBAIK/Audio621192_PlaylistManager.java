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
 * This app's custom playlist manager class, a custom IntentService.  When the app tries to load a
 * playlist, this playlist manager enqueues the request to load that playlist, and (once the file
 * finishes loading) broadcasts the playlist stored in the specified file.  It can also expand the
 * current playlist from array resources and save it to a file.
 * 
 * All the playlist manager actions are handled on the IntentService's worker thread, off the UI
 * thread.
 * 
 * A caller can pass an Intent to startService(), which this service will process.  That Intent
 * can also tell this playlist manager class to save the current playlist, or to cancel.
 */
public class Audio621192_PlaylistManager extends IntentService
{
        /** Prefix of this service's action and broadcast names. */
        private static final String KEY_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.";

        /** Name of the SharedPreferences file where the status is stored. */
        private static final String PREFS_NAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager";

        /** Key of the status in the SharedPreferences file */
        private static final String STATUS_KEY = "STATUS";

        /**
         * Action names that onHandleIntent dispatches on. ACTION_CANCEL is also checked in
         * onStartCommand, before the intent is queued.
         */
        private static final String ACTION_LOAD = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.LOAD";
        private static final String ACTION_EXPAND = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.EXPAND";
        private static final String ACTION_SAVE = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.SAVE";
        private static final String ACTION_CANCEL = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.action.CANCEL";

        /**
         * Local broadcast actions sent back to listeners. Each one carries CATEGORY_DEFAULT.
         */
        private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String ACTION_BROADCAST_ERROR = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621192.PlaylistManager.broadcast.ERROR";

        /**
         * Extra keys shared by the request intents and the broadcasts. Senders and receivers must
         * use these exact strings.
         */
        private static final String EXTRA_FILENAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_STATUS = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.PLAYLIST_ID";
        private static final String EXTRA_FILES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /** Default maximum age of a playlist file to load: one day */
        private static final long DEFAULT_MAX_AGE = 86400000L;
			
        /** Used to send this service's local broadcasts. */
        private LocalBroadcastManager broadcastManager;

        /** Current status; used by the current instance's broadcast-sending
        methods, for instance. */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	        
        /** The current Playlist, loaded and/or expanded; null if none has been loaded. */
        private static Playlist currentPlaylist = null;
        
        /** Set to true when a CANCEL intent arrives */
        private volatile boolean cancelled = false;
        
        /** Playlist loader object */
        private volatile Playlist.PlaylistLoader loader;
                
        /** Playlist expander object */
        private volatile Playlist.PlaylistBuilder expander;
        
        /** Necessary default/no-argument constructor */
    	public Audio621192_PlaylistManager()
    	{
    	    // This name labels the IntentService worker thread. Intents are handled there one at a
    	    // time, in arrival order.
    	    super("Audio621192_PlaylistManager");
    	}        
        
        /**
         * Convenience method that builds an Intent asking this service to load the playlist in the
         * given file, with no age limit.
         */
        static Intent buildLoadIntent(Context context, String filename)
        {
            // The explicit component means only this service receives the intent, and the action
            // routes it to the LOAD branch.
            Intent i = new Intent(Audio621192_PlaylistManager.ACTION_LOAD, null, context,
                    Audio621192_PlaylistManager.class);

            i.putExtra(EXTRA_FILENAME, filename);
            // This must be a long. getLongExtra would not pick up an int, and would fall back to
            // DEFAULT_MAX_AGE (one day).
            i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0: no age limit
            
            return i;
        }        

        /**
         * Loads a playlist from the specified file.
         * 
         * @param pathRelativeToMkDirLocalStorage String; name of the file that contains the
         *         playlist you want to load
         * @param maxAgeMillis long; if positive, this is how old (in milliseconds, measured from
         *         right now) the file can be before it is considered too stale to load.
         *         
         * @return Playlist object; null if something goes wrong
         */
        private Playlist loadFile(String pathRelativeToMkDirLocalStorage, long maxAgeMillis)
        {
            // p stays null on a stale, missing, unreadable, cancelled or failed load. Callers
            // treat null as "not loaded".
            Playlist p = null;

            // The loader is kept in a field, not a local, so onStartCommand and onDestroy can
            // cancel the load in progress.
            loader = new Playlist.PlaylistLoader();
            
            if (loader != null)
            {
                try
                {
                    // The time is taken before loading, so the file age is measured from when the
                    // request began, not when the read finished.
                    long now = System.currentTimeMillis();
                    
                    // Load the playlist file
                    loader.load(this, pathRelativeToMkDirLocalStorage);
                    
                    // A cancelled or failed load leaves the status as it was (LOADING when called
                    // from onHandleIntent) and returns null.
                    if (!(loader.isCancelled()) && !(loader.isFailed()))
                    {
                        // Example: now 100,000,000 and timestamp 10,000,000 give fileAge
                        // 90,000,000 ms. That exceeds the default one-day limit of 86,400,000, so
                        // the file is stale.
                        long fileAge = now - (loader.timestamp);
                        
                        // A negative age means the timestamp is in the future, and that counts as
                        // stale too. A limit of 0 or less skips the check entirely.
                        if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis)))
                        {
                            // Old file; don't return the loaded Playlist (keep returning null)
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            // New enough file
                            p = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);                                              
                        }
                    }
                }
                catch(FileNotFoundException e)
                {
                    // This catch must come before the IOException catch, because
                    // FileNotFoundException is a subclass of IOException.
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
            return(p);
        }
        
        /**
         * Returns a PlaylistStatus object indicating the playlist manager's current status (which
         * might be UNKNOWN but won't be null).
         */
        static PlaylistStatus loadStatus(ContextWrapper wrapper)
        {
        	// This is the default when nothing has been saved yet, so callers never get null.
        	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        	
        	if (prefs != null)
            {
                if (prefs.contains(STATUS_KEY))
                {
                    // The playlist manager's status has been saved to permanent storage (using a
                    // SharedPreferences-type object).  Take that status and use it.
                	String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                    // valueOf throws IllegalArgumentException if the stored name no longer matches
                    // an enum constant, for example after a constant is renamed.
                    status = PlaylistStatus.valueOf(statusString);
                }
            }
        	
        	return(status);
        }

        // If another class needs to use this prefix, here's the method to get it
        public static String getKeyPrefix()
        {
        	return(KEY_PREFIX);
        }
        
        /** Setter method for the current Playlist, which can be done from outside here too */
        static void setCurrentPlaylist(Playlist newPlaylist)
        {
        	// The field is static, so every service instance and every outside caller share it.
        	// Nothing synchronizes access to it.
        	currentPlaylist = newPlaylist;
        }
        
        /**
         * Saves p to filename, updating the saved status and broadcasting SAVED or ERROR. A null
         * playlist, or a null or empty filename, fails at once without touching storage.
         */
        private void savePlaylist(Playlist p, String filename)
        {
            if ((p == null) || (filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                // filename may be null here. In that case broadcastError leaves out the filename
                // extra.
                broadcastError(filename, null);
            }
            else
            {
                setStatus(PlaylistStatus.SAVING);

                // This replaces the loader field. A CANCEL arriving during the save therefore sets
                // the state of this saving loader, not an earlier load.
                loader = new Playlist.PlaylistLoader(p);
                
                if (loader != null)
                {
                    try
                    {
                        // Save this playlist to the designated file
                        loader.save(this, filename);
                        // Only reached if save returns without throwing.
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
            }
        }
        
        /**
         * Saves playlist manager status
         */
        private void setStatus(PlaylistStatus status)
        {
            // The in-memory copy is read by broadcastError and onDestroy. The static is...()
            // queries read only the saved copy.
            this.status = status;               // Setter method
            // The status is saved on every change, so the last value survives the service being
            // destroyed.
            saveStatus(STATUS_KEY, status);     // Save this status in permanent storage
        }
        
        /** Broadcasts that the playlist was saved to the given file. */
        private void broadcastSaved(String filename)
        {
            Intent i = new Intent();

            i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        }
        
        /**
         * Writes the current playlist manager status to permanent storage (using SharedPreferences).
         * @param key String
         * @param status PlaylistStatus object
         */
        private void saveStatus(String key, PlaylistStatus status)
        {
            // Uses the same file name and mode as loadStatus, so both read and write one store.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                
                if (prefsEditor != null)
                {
                    prefsEditor.putString(key, status.name());
                    // commit() writes synchronously on this worker thread, so each status is on
                    // disk before any broadcast that follows it.
                    prefsEditor.commit();
                }                
            }
        }
        
        /** Broadcasts an error with the current status, and the filename and playlist id if given. */
        private void broadcastError(String filename, String playlistId)
        {
            Intent intent = new Intent();

            intent.setAction(ACTION_BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Set the status before calling this. The broadcast reports whatever status was set
            // last.
            intent.putExtra(EXTRA_STATUS, status.name());
            
            if (filename != null)
            {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            
            if (playlistId != null)
            {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);                
            }

            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Returns the current Playlist (a Playlist object), or null if nothing has been loaded (or
         * nothing has been set using the setCurrentPlaylist method)
         */
        static Playlist getCurrentPlaylist()
        {
            // May return null until a load or expand succeeds, or until setCurrentPlaylist is
            // called.
            return(currentPlaylist);
        }
        
        /**
         * Indicates whether a playlist expansion operation is in progress, i.e. whether the
         * playlist manager's status has been set to an EXPANDING value.
         */
        static boolean isExpanding(ContextWrapper context)
        {
        	// Reads the saved status, so it reflects the last value written even after the service
        	// has stopped.
        	return(Audio621192_PlaylistManager.loadStatus(context) == PlaylistStatus.EXPANDING);
        }
        
        /**
         * Indicates whether a playlist loading operation is in progress, i.e. whether the playlist
         * manager's status has been set to an EXPANDING value or a LOADING value.
         */
        static boolean isLoading(ContextWrapper context)
        {
            PlaylistStatus status = Audio621192_PlaylistManager.loadStatus(context);
            
            // EXPANDING counts as loading here as well.
            return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }	
        
        /**
         * Indicates whether a playlist saving operation is in progress, i.e. whether the playlist
         * manager's status has been set to a SAVING value or an EXPANDING value.  The EXPANDING
         * case is included because a playlist may be set to save after it has been expanded.
         */
        static boolean isSaving(ContextWrapper context)
        {
        	PlaylistStatus status = Audio621192_PlaylistManager.loadStatus(context);
            
            return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
        
        /** Executed each time an intent is sent to the playlist manager; handles the LOAD, EXPAND
         *  and SAVE actions. */
        @Override
        protected void onHandleIntent(Intent intent)
        {
            // A null intent is ignored.
            if (intent != null)
            {
                final String action = intent.getAction();
                
                if (ACTION_LOAD.equals(action))
                {
                    // LOADING is saved before the filename is checked, so isLoading() briefly
                    // reports true even for a request that then fails validation.
                    setStatus(PlaylistStatus.LOADING);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If the extra is absent, the limit is one day. buildLoadIntent always passes
                    // 0, meaning no limit.
                    final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE);

                    if ((filename != null) && (!("".equals(filename))))
                    {
                        final Playlist loadedPlaylist = loadFile(filename, maxAgeMillis);
                        
                        // Any cancellation, whether the flag, the loader state or the expander
                        // state, gives CANCELLED_LOADING even if the playlist was loaded.
                        if (!cancelled && ((loader == null) || !(loader.isCancelled()))
                                && ((expander == null) || !(expander.isCancelled())))
                        {
                            if (loadedPlaylist != null)
                            {
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                                // SUCCESS!  Broadcast that this new playlist was just loaded.
                                if (loadedPlaylist != null)
                                {
                                    final Intent i = new Intent();

                                    i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    
                                    // The current playlist is replaced before the broadcast, so
                                    // receivers that call getCurrentPlaylist() see loadedPlaylist.
                                    setCurrentPlaylist(loadedPlaylist);
                                    
                                    i.putExtra(EXTRA_FILENAME, filename);
                                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                    broadcastManager.sendBroadcast(i);
                                }
                            }
                            else
                            {
                            	// Not successful; send an error message
                                final Intent i = new Intent();
                
                                i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Carries the reason set in loadFile (STALE, NOT_FOUND or
                                // ERROR_LOADING). It is still LOADING if the loader failed without
                                // throwing.
                                i.putExtra(EXTRA_STATUS, status.name());
                                i.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(i);                                
                            }
                        }
                        else
                        {
                            // Also reached when the cancel arrived after loading had already
                            // finished.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else if (ACTION_EXPAND.equals(action))
                {
                	// Saved first, so isExpanding, isLoading and isSaving all report true for the
                	// whole expansion.
                	setStatus(PlaylistStatus.EXPANDING);

                	// This is a snapshot of the static field. A later setCurrentPlaylist call does
                	// not affect this expansion.
                	Playlist playlistToExpand = Audio621192_PlaylistManager.currentPlaylist;
                    String playlistId = null;

                	if (playlistToExpand != null)
                	{
                	    playlistId = playlistToExpand.id;
                        // If an extra is missing, the id stays 0, and getStringArray below throws
                        // Resources.NotFoundException for it.
                        int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                0);
                        int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                0);
                        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                        int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);
                        
                        String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this check, and savePlaylist then rejects it with
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = (!("").equals(newFilename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                        Playlist expandedPlaylist = null;
                        
                        if (cancelled || (playlistToExpand == null))
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            return;
                        }
                        else
                        {
                            Resources res = getResources();
                            
                            if (res != null)
                            {
                                // Try to expand this playlist, to include all files listed in the 
                                // specified array resources.
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                
                                if (expander != null)
                                {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);

                                    // Copy the playlist's other details to the expander
                                    expander.author = playlistToExpand.author;
                                    expander.website = playlistToExpand.website;
                                    expander.description = playlistToExpand.description;
                                    expander.imageUrl = playlistToExpand.imageUrl;
                                    
                                    // OK, try to yield a new, expanded playlist
                                    expandedPlaylist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();  // The expanded Playlist; may be null
                                }
                            }
                        }
                        
                        // Checked after expanding, so a cancel that lands mid-expansion discards
                        // expandedPlaylist.
                        if ((expander != null) && (expander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            if (expandedPlaylist != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                
                                // Receives the expanded playlist.
                                AudioService.onPlaylistExpanded(expandedPlaylist);                                
                                
                                // SUCCESS!  Broadcast that this new expanded playlist is now
                                // available.
                                if (expandedPlaylist != null)
                                {
                                    final Intent i = new Intent();

                                    i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Replace the current playlist with the expanded one
                                    setCurrentPlaylist(expandedPlaylist);
                                    
                                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(i);
                                }
                                
                                // The save runs after the EXPANDED broadcast, so listeners see the
                                // expansion before any SAVED or save ERROR broadcast.
                                if (saveAfterExpanding)
                                {
                                    savePlaylist(expandedPlaylist, newFilename);
                                }
                            }
                            else
                            {
                                // Not successful; the current playlist remains unchanged.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                	}
                	else
                	{
                	    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                }
                else if (ACTION_SAVE.equals(action))
                {
                    // SAVING is saved here even when savePlaylist then rejects the request and
                    // overwrites it with ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));    
                }
                else if (ACTION_CANCEL.equals(action))
                {
                    // Nothing to do here; cancelling is handled in onStartCommand()
                }
            }
        }

        @Override
        public void onCreate()
        {
            super.onCreate();
            
            // Created once per service instance and used for every broadcast from the worker
            // thread.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                
                // This is handled here, before the intent is queued. That lets it reach a load or
                // expand already running on the worker thread.
                if ((ACTION_CANCEL.equals(action)))
                {
                    cancelled = true;

                    // Stop any loading         
                    if (loader != null)
                    {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    
                    // Stop any expanding
                    if (expander != null)
                    {
                        expander.cancel();
                    }
                    
                    // The CANCEL intent is still passed to super below and queued, and
                    // onHandleIntent does nothing with it.
                    stopSelf();
                }
            }
            
            return super.onStartCommand(intent, flags, startId);
        }
        
        /**
         * Stops currently running loading or expanding operations.
         */
        @Override 
        public void onDestroy()
        {
            // Stop any loading
            
            // Make sure not to cancel any save operations.
            if ((status != PlaylistStatus.SAVING) && (loader != null)
                    && ((loader.isPending()) || (loader.isRunning())))
            {
                // A SAVING status leaves the loader alone, because the same field holds the loader
                // used for saving.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            // Stop any expanding
            if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            {
                expander.cancel();
            }

            super.onDestroy();
        }    	
}
