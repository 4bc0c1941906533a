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
 * This IntentService is used to load, expand and save Playlists, and to broadcast the results of these operations.
 *  
 * A current status is maintained that indicates what the last known status is. This status is stored in the shared
 * preferences and can be queried using static methods of this class.
 */
public class Audio621190_PlaylistManager extends IntentService {
		
	/**
	 * Shared-preferences file that holds the last status under the key "STATUS"; the static status
	 * queries read the same file.
	 */
	public static final String PREFS_NAME = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager";
	
	/**
	 * Every ACTION_ constant is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match these actions.
	 */
	private static final String ACTION_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.";
	
	/**
	 * Carries the PlaylistStatus name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers
	 * can tell why the operation ended.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** 
	 * If set to true, after an expansion has finished, the expanded playlist will automatically be saved to the file
	 * that is specified by the file name that is set under EXTRA_FILENAME. Other than this, the extra EXTRA_FILENAME 
	 * does not have to be provided in the ACTION_EXPAND intent.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives any one service instance. EXPAND and SAVE act on whatever a
	 * successful LOAD, EXPAND or setLastPlaylist left here.
	 */
	private static Playlist lastPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by ACTION_CANCEL. Nothing in this class clears it, so every later
	 * LOAD or EXPAND in the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio621190_PlaylistManager() {
		super("Audio621190_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio621190_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. Only the exception paths reach the setStatus after the try block.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			PlaylistStatus statusToSet;
			try {
				final long timeLoadRequested = System.currentTimeMillis();

				loader.load(this, fileName);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: requested at 1,000,000 with timestamp 900,000 gives 100,000 ms,
					// which is fresh under the 86,400,000 default. A negative age means
					// timestamp is later than the request time and counts as stale.
					final long millisSinceLastUpdate = timeLoadRequested - loader.timestamp;
					if (maxAgeMillis > 0 && (millisSinceLastUpdate < 0 || millisSinceLastUpdate > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				// Returning inside the try keeps STALE or FRESH from being overwritten by
				// statusToSet.
				return playlist;
			} catch (final FileNotFoundException fnf) {
				statusToSet = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(statusToSet);
		}
		return playlist;
	}
	
	/**
	 * Reads the last status from the shared preferences.
	 * @return last status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statusLoaded = PlaylistStatus.UNKNOWN;
		
		// A missing key gives UNKNOWN. The stored string always comes from name() in saveStatus,
		// so valueOf gets a valid constant.
		final SharedPreferences mSettings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (mSettings != null && mSettings.contains("STATUS")) {
			statusLoaded = PlaylistStatus.valueOf(mSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusLoaded;
	}
	
	static void setLastPlaylist(final Playlist playlistToSet) {
		lastPlaylist = playlistToSet;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sends its own SAVED or ERROR broadcast. A null or empty file name never reaches the loader.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String fileName) {
		// If the playlist is null, set status to failure, but do not attempt to save the playlist.
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);				
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Sets the status field to the provided status and stores it in the shared preferences.
	 */
	private void setStatus(final PlaylistStatus statusToSet) {
		status = statusToSet;
		saveStatus("STATUS", statusToSet);
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio621190_PlaylistManager.ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current status field, so setStatus must run before every call.
		errorIntent.putExtra(Audio621190_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcastManager is assigned in onCreate, so this only works after the service has been
		// created.
		broadcastManager.sendBroadcast(errorIntent);		
	}
	
	private void broadcastSaved(final String fileName) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(Audio621190_PlaylistManager.ACTION_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(Audio621190_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}	
	
	/**
	 * Saves the provided status to shared preferences.
	 * @param valueToSet status to set 
	 */
	private void saveStatus(String keyToSet, PlaylistStatus valueToSet) {
		final SharedPreferences mSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (mSettings != null) {
			final SharedPreferences.Editor settingsEditor = mSettings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(keyToSet, valueToSet.name());
				// commit() writes synchronously, so readStatus called from another component right
				// after this sees the new value.
				settingsEditor.commit();
			}
		}
	}	
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns true if the last status is either PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus lastStatus = readStatus(context);
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns true if the last status is either PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus lastStatus = readStatus(context);
		// EXPANDING counts for both isLoading and isSaving. isExpanding matches EXPANDING alone.
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// If still loading, cancel the process
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the file name is checked, so status readers briefly see LOADING even
				// for a request that is rejected.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 hours, but this can be changed by calling
				// putExtra(EXTRA_MAX_AGE_MILLISECS, <number of milliseconds to be retained>) on the intent
				// before starting the service
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Report a cancellation if the service, the loader or the expander has been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						
					} else if (playlist == null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(Audio621190_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(resultIntent);
						
					} else {
						// Hand the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
						final Intent resultIntent = new Intent();
						resultIntent.setAction(Audio621190_PlaylistManager.ACTION_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the field so that the static getLastPlaylist method can be invoked to retrieve the Playlist
						lastPlaylist = playlist;
						
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Requires a playlist from an earlier LOAD or setLastPlaylist. Without one, the
				// error broadcast carries neither a file name nor an ID.
				final Playlist playlistToModify = lastPlaylist;
				
				if (playlistToModify == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					Playlist playlist = null;
					
					// The ID of the playlist being modified is reported in the result intent if an error or
					// cancellation occurs.
					final String playlistId = playlistToModify.id;
					
					// All four IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing file name still enables saving;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(fileName) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If cancelled, don't attempt to expand the playlist, but instead broadcast an ERROR intent immediately
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToModify.id);
						return;
						
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToModify.id, playlistToModify.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.author = playlistToModify.author;
								expander.imageUrl = playlistToModify.imageUrl;
								expander.description = playlistToModify.description;
								expander.website = playlistToModify.website;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist == null) { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						final Intent resultIntent = new Intent();
						resultIntent.setAction(Audio621190_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the field so that the static getLastPlaylist method can be invoked to retrieve the Playlist
						lastPlaylist = playlist;
						
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
						
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING, with a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
	 * while onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// If an intent is passed indicating that the process is cancelled, set the 'cancelled'
		// field so that it is known not to load.
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
