/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the playlist shared between runs through the static currentPlaylist field. Each step goes
 * through setStatus, which updates the volatile field and SharedPreferences, so the static
 * readStatus, isLoading and isBusy helpers can check progress without a service instance. Results
 * go out as local broadcasts: loaded, not loaded, expanded, saved or error. A cancel intent is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks after
 * loading or building.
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

public class Audio621193_PlaylistManager extends IntentService {
    /**
     * The action names and BROADCAST_PREFIX are built by appending to this string, so changing it
     * renames all of them together.
     */
    public static String getActionPrefix() {
        return "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own literal prefix, which lacks the Audio621193 segment found in the
     * action names.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set in onCreate; every broadcast goes through it, so results stay within the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the value last passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared, so any load or expand that this instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    // Playlist/expander instance to save pointer for cancel
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives the service instance; expand uses it as the base, save writes it out,
     * and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio621193_PlaylistManager() {
        super("Audio621193_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     */
	static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist skip the age check, whereas a load intent without
        // this extra falls back to the default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	/**
	 * Returns null, not a playlist, on a stale file or an exception, setting STALE, NOT_FOUND or
	 * ERROR_LOADING; if the loader reports cancelled or failed, it returns null and leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can mark this load cancelled from
		// the main thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					// Example: with maxAge 86400000 and a file stamped 3600000 ms before now, age
					// is 3600000, which is in range, so the file is read; a timestamp in the
					// future gives a negative age and counts as stale.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME =
            "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// So errors can be correlated to the playlist concerned
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Reads the persisted status and returns UNKNOWN when no status has been stored; a stored
	 * string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
				cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((sp != null) && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts both here and in isBusy, so both helpers return true while an expansion
	 * runs.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so the SAVING check stops a running save from being
        // marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Maximum age in milliseconds, 24 hours by default
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist;
            	
            	// Null and empty names both end with ERROR_LOADING; broadcastError leaves out a
            	// null filename but passes an empty one through.
            	if ((filename != null) && !("".equals(filename))) {
            		playlist = loadPlaylist(filename, maxAgeMillis);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

            	// Checked after loading, so a cancel that arrives mid-load reports
            	// CANCELLED_LOADING even when loadPlaylist returned a playlist; an expander that
            	// an earlier expand cancelled also counts.
            	if (cancelled || (((this.loader != null) && this.loader.isCancelled())) ||
                        ((this.expander != null) && this.expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else {     		
            		// A successful load leaves the status at FRESH, as set in loadPlaylist;
            		// listeners get the filename and playlist id.
            		if (playlist != null) {
						// Also make sure the service has the current playlist
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio621193_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Tell listeners that loading failed
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported cancelled or
                        // failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Copied to a local so that replacing the static field during this run does not
            	// change the base being expanded.
            	Playlist base = currentPlaylist;
            	if (base == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
                // Captured up front so cancel and error broadcasts after the build can still name
                // the playlist.
                String playlistId = base.id;

            	// Each of the four ids names a string-array resource that is read below with
            	// getStringArray.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId =
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag and a filename other than the empty string; a null
            	// filename passes this test, and savePlaylist then reports ERROR_SAVING.
            	boolean savePlaylist = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, base.id);
            		return;
            	} else {
            		if (base != null) {
            			Resources res = this.getResources();
            			
                		if (res != null) {
                    		// Stored in the field so that a cancel intent can call cancel() on it
                    		// while tracks are being added.
                    		expander = new Playlist.PlaylistBuilder(base.id, base.title);
                    		
                    		if (expander != null) {
                    			String[] files = res.getStringArray(filesResId);
                        		String[] titles = res.getStringArray(titlesResId);
                        		String[] descriptions = res.getStringArray(descriptionsResId);
                            	String[] trackTypes = res.getStringArray(trackTypesResId);
                            	Playlist.PlaylistBuilder builder = expander;
                        		// The new builder takes the base's id, title, type, category and
                        		// options, and its tracks are added from the four resource arrays.
                        		builder.type = base.type;
                        		builder.category = base.category;
                        		builder.title = base.title;
                        		builder.options = base.options;
                        		playlist = builder.addTracks(
                                        files, titles, descriptions, trackTypes
                                ).build();
                        	}
                		}
            		}               		
            	}

            	// Checked again after building, so a cancel that arrives during addTracks or build
            	// discards the result.
            	if (cancelled || ((this.expander != null) && (this.expander.isCancelled()))) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else {     		
            		if (playlist != null) {
            			// EXPANDED is recorded before AudioService is told and before the
            			// broadcast; a save that follows moves the status on to SAVING and then
            			// SAVED or ERROR_SAVING.
            			setStatus(PlaylistStatus.EXPANDED);
            			
            			// Update the service after expanding
            			AudioService.onPlaylistExpanded(playlist);
            			
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio621193_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                		if (savePlaylist) {
                    		savePlaylist(playlist, filename);
                    	}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Wraps the playlist in a new loader and writes it to the file, replacing the loader field; a
	 * null playlist or a null or empty filename sends an error broadcast without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the value readStatus returns stay
     * the same.
     */
    private void setStatus(PlaylistStatus status) {
        // Keep status current in both local attribute AND persisted
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);
    }

    private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = 
				this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously before returning, so a readStatus right after
				// setStatus already sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Always carries the current status, but filename and playlist id only when they are non-null,
	 * so receivers must handle either one being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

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

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio621193_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;

	            // Indicate (to Playlist object/loops) loading cancelled
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            
		        if (expander != null) {
		        	expander.cancel();
		        }
				
	            // Asks the service to stop; onDestroy then also cancels a loader or expander that
	            // is still pending or running.
	            stopSelf();				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
