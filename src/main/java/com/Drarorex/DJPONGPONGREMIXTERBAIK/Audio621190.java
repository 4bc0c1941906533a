/*
 * Shows a list of audio tracks in a RecyclerView with a player control bar, and drives playback by
 * sending intents to AudioService while also binding to it so it can read playback state directly.
 * onCreate either builds the playlist from resource arrays or asks Audio621190_PlaylistManager to
 * load a saved JSON file, and the load or expand result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers four local
 * receivers, and onStop undoes all of these. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both the activity's playlist and the service's playlist. Context
 * menu actions set ringtones through a permission chain, share track text, fetch track info in
 * background tasks shown in numbered dialogs, and manage cached downloads.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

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

public class Audio621190 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
	private static boolean defaultOn = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy; almost every
     * method null-checks it because it stays null until the service connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the return value of bindService in onStart, so it is true only for a binding that was
     * accepted; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Set by cacheConnection and cleared in onStop. When it is null, cache actions fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
	int appThemeId = -1;
	/**
	 * Pending sound type (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
	 * write-settings screen and the permission prompt; -1 in both means nothing is pending, and
	 * each result path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task runs at a time: startCacheSync cancels the previous task before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * Track info fields shown by dialog 2, written by showTrackInfo and saved to and restored from
     * the instance bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch for dialog 3 is in progress, and it
	 * is saved in the bundle so onCreate knows a fetch was running.
	 */
	AudioItem pendingInfoItem;
	MetadataTask infoTask;
	/**
	 * URL whose metadata fetch last came back with code -1 or -3; isNewHtml compares against it.
	 * Declared volatile so a write made on one thread is seen by another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list must be expanded by the playlist manager rather than built directly
	 * from resource arrays; it decides whether the refresh menu, file loading and saving are used.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are available;
	 * it is set to false in onCreate and after it is used.
	 */
	private boolean playOnReady;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindPending is set before bindService so a second onStart cannot bind again before
	 * onServiceConnected; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean configRetained;
	/**
	 * Current phase of the blink; the blinker runnable shows the time when it is true and hides it
	 * when false, then flips it.
	 */
	private boolean blinkVisible = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * background task callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is played once, from
     * refreshPlaylistView or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private CacheBinding serviceTracker;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh menu item, or null when the menu has not been created yet or has no refresh entry;
	 * the refresh spinner is an expanded action view on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
	 * the spinner when it sees it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * When true the refresh item stays in the options menu; it is set for expandable playlists in
	 * onCreate.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is open; both its OK and cancel handlers clear it, and onCreate uses it
	 * to choose the max age for loading the playlist file.
	 */
	boolean showingTrackInfo;

	// Toggles the current time text while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Makes the current time text flash while paused: each run shows it when blinkVisible
			// is true and hides it when false, then flips the flag, so successive runs alternate.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onItemClick(int index) {
		// Negative indexes such as -1 are ignored, so no play intent is sent.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		// Each entry's group id is the action code that onContextItemSelected switches on, and its
		// item id is the track index: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; an index that isValidIndex
				// accepts but that has no item still gets the sound and share entries under a
				// generic header.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only when isCellularPhone says the device has a phone
			// radio.
			if (ringtoneMenuEnabled && isCellularPhone()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621190_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted and a type and index
		// are still pending, the chain continues to the storage permission; otherwise the pending
		// pair is cleared.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					requestStoragePermission(permissionRequestCode, permissionItemId);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play hands this activity's playlist to the service first, so the service plays the list
		// on screen, and asks for the playlist's current index from position 0; a null playlist
		// sends index 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX",
						(playlist != null? playlist.getCurrentIndex(): 0));
				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this same playlist; otherwise
			// they only move the local current index and redraw the list, so the choice is used by
			// the next Play.
			if (isTrackPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isTrackPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other mode counts as
			// on and switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
			// for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set when the menu was built; -1 marks an entry this
		// activity did not add, which goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		// Group codes: 6 info, 1 to 3 sound types, 4 share, 12 download, 13 cancel download, 11
		// download then play, 14 and 15 play, 16 pause, 17 stop, 18 reset position, 19 delete the
		// cached file. Cases that build an intent leave it for the startService call after the
		// switch.
		switch (item.getGroupId()) {
		case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // The item is stored before showDialog(3), because onPrepareDialog for dialog
                    // 3 reads pendingInfoItem to start the fetch.
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
			break;
		case 1:
			if (ringtoneMenuEnabled) {
				// If the app may already write system settings, the storage permission is checked
				// next; otherwise the write-settings prompt comes first, and the type and index
				// travel with it through the chain.
				if (canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
			        AudioItem audioItem = playlist.getItem(index);
			        if (audioItem != null) {
			        	String s = describeItem(audioItem);
			        	// describeItem returns an empty string only when the item has no title and
			        	// no URI; the share text then falls back to "listening to" with the app
			        	// name.
			        	if (s.length() == 0) {
			        		s = getString(R.string.listening_to,
			        				AppInfo.getAppName(this, appThemeId));
			        	}
		    			shareIntent = new Intent(Intent.ACTION_SEND);
		    			shareIntent.setType("text/plain");
		    			shareIntent.putExtra(Intent.EXTRA_TEXT, s);
			        } else {
			    		Toast.makeText(this,
			    				R.string.error_could_not_get_selected_item,
			    				Toast.LENGTH_LONG).show();
			        }
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
                if (shareIntent != null) {
                	startActivity(shareIntent);
                }
			}
			break;
		case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote()
                		&& !audioItem.type.isLiveStream()) {
                	// Only remote, non-live items can be downloaded. Without a bound cache
                	// service, a DOWNLOAD intent with autoplay false is built and started after
                	// the switch; otherwise the service is asked directly.
                	if (cacheService == null) {
		                intent = new Intent(
		                		"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
		                		null,
		                		this.getApplicationContext(),
		                		AudioCacheService.class);
		                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
		                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                	} else {
                		cacheService.requestDownload(audioItem.uri);
                	}
                }
            }
			break;
		case 13:
            // Cancelling needs the bound service, so with no cacheService this entry has no
            // effect.
            if (playlist != null && cacheService != null) {  
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
			break;
		case 11:
            if (playlist != null) {  
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote()
                		&& !audioItem.type.isLiveStream()) {
            		// Each PendingIntent gets its own code from RequestCodes.next(), so the play
            		// intent and the load intent stay separate PendingIntents instead of being
            		// matched to the same one.
            		int autoPlayRequestCode = RequestCodes.next();  
        			// The download finishes by firing this PLAY PendingIntent, which tells
        			// AudioService to play this index of this playlist; it carries a second
        			// PendingIntent that reloads the playlist JSON through the manager.
        			Intent autoplayIntent = new Intent(
                			"com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY",
                			null,
                			this,
                			AudioService.class);
        			autoplayIntent.putExtra(
        					"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);
        			autoplayIntent.putExtra(
        					"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                    	autoplayIntent.putExtra(
                    			"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", playlist.id);
                    }
                    autoplayIntent.putExtra(
                			"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX",
                			Audio621190_PlaylistManager.getActionPrefix());
                    String itemTitle = audioItem.title;
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                    	autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", itemTitle);
                    }
        			Intent loadIntent = Audio621190_PlaylistManager.createLoadIntent(
        					this, "Audio621190_playlist.json");
        			autoplayIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT",
        					PendingIntent.getService(this,
        							RequestCodes.next(),  
        							loadIntent,
        							0));
        			PendingIntent pendingIntent = PendingIntent.getService(
        					this,
        					autoPlayRequestCode,
        					autoplayIntent,
        					0);
        			if (pendingIntent != null) {
        	            // A bound cache service takes the PendingIntent through enqueueDownload;
        	            // otherwise it goes in the DOWNLOAD intent's extras with AUTOPLAY set to
        	            // true.
        	            if (cacheService != null) {
        	            	cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
        	            } else {
			                Intent cacheIntent = new Intent(
			                		"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
			                		null,
			                		this.getApplicationContext(),
			                		AudioCacheService.class);
			                cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
			                cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", true);
			                cacheIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT", pendingIntent);
			                this.startService(cacheIntent);
        	            }
        	            getEventName();
        	            getActivityTitleForAnalytics();
        			} else {
        				Toast.makeText(this,
        						R.string.error_unable_to_start_audio_service,
        						Toast.LENGTH_LONG).show();
        			}
                }
            }
			break;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
	        // Pause and stop only apply when the service holds this playlist and the chosen row is
	        // its current track; otherwise no intent is built. startPosition 0 and
	        // setAutoStart(false) come first.
	        if (audioService != null && playlist != null
	        		&& playlist.isSamePlaylist(audioService.getPlaylist())
	        		&& playlist.isCurrentIndex(index)) {
	        	audioService.startPosition = 0;
	        	audioService.setAutoStart(false);
	        	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        }
			break;
		case 17:
	        if (audioService != null && playlist != null
	        		&& playlist.isSamePlaylist(audioService.getPlaylist())
	        		&& playlist.isCurrentIndex(index)) {
	        	audioService.startPosition = 0;
	        	audioService.setAutoStart(false);
	        	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        }
			break;
		case 18:
			// Resets the saved position: for the playing track the service also seeks to 0; for
			// any other track only the cache record's integer is set to 0, and only when the cache
			// service is bound. The list is redrawn if something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
		        if (playlist.isSamePlaylist(audioService.getPlaylist())
		        		&& playlist.isCurrentIndex(index)) {
		        	audioService.startPosition = 0;
		        	audioService.setAutoStart(false);
		        	audioService.seekTo(0);
		        	if (cacheService != null) {
		        		cacheService.setItemInt(playlist.getItemUri(index), 0);
		        	}
		        	changed = true;
		        } else if (cacheService != null) {
		        	cacheService.setItemInt(playlist.getItemUri(index), 0);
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
		case 19:
            if (playlist != null) {  
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                	if (cacheService == null) {
		                intent = new Intent(
		                		"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE",
		                		null,
		                		this.getApplicationContext(),
		                		AudioCacheService.class);
		                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
                	} else {
                		cacheService.deleteCachedFile(audioItem.uri);
                	}
                }
            }
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases 12, 16, 17 and 19 may leave an intent here; the other cases have already acted or
		// done nothing.
		if (intent != null) {
			startService(intent);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Obtained first because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621190_activity_title);
		// The control bar is a ViewStub filled with music_controls; if inflating returns nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its layout file.
			stub.setInflatedId(View.NO_ID);   
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Button lookups happen only after the stub is inflated, since the buttons live in the
		// inflated layout.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
		// -1 means no theme id has been chosen yet, so the default theme id is used; it is later
		// passed to AppInfo.getAppName for share text.
		if (appThemeId == -1) {
			appThemeId = AppInfo.getDefaultThemeId(this);
		}
        boolean isGettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys; a non-null
        // "GettingTrackInfo" item means a track-info fetch was running when the activity was
        // destroyed.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
            	isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the control bar does not flash the no-track text
            // before the service connects.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is to be played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnReady = false;
        // If the manager is not already loading, an expandable playlist is loaded from its JSON
        // file with a max age of 86400000 ms, which is 24 hours, or 0 while a track-info dialog is
        // showing or being fetched. A plain playlist is built directly from the four resource
        // arrays.
        if (!Audio621190_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621190_track_types,
                    R.array.Audio621190_track_files);
            if (playlistExpandable) {
            	refreshNeeded = true;
                loadPlaylistFile(!showingTrackInfo && !isGettingTrackInfo? 86400000L: 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio621190/playlist_1068823_417767_621190";
                builder = builder.fromResources(this,
                        R.array.Audio621190_track_files,
                        R.array.Audio621190_track_titles,
                        R.array.Audio621190_track_descriptions,
                        R.array.Audio621190_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
        	if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this,
	                    R.array.Audio621190_track_types,
	                    R.array.Audio621190_track_files);
            	refreshNeeded = playlistExpandable;
        	}
            // Restarts the spinner if the manager is still expanding the list from an earlier
            // instance.
            if (Audio621190_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
        		(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyColors to take the accent from the toolbar theme, since no palette swatch
		// is known yet.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows the track info view; OK and cancel both clear showingTrackInfo, so the
		// dialog is not reopened after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}})
				.create();
			break;
		// Dialog 3 is an indeterminate progress dialog shown while metadata is fetched. Cancelling
		// it cancels the task and removes the dialog, so the next showDialog(3) builds a fresh one
		// and onPrepareDialog runs again.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share action is always shown in the toolbar with the share
        // icon; otherwise the entry is removed.
        if (shareActionEnabled) {
        	MenuItem item = menu.findItem(R.id.share); 
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
        	}
       	} else {
       		menu.removeItem(R.id.share);
       	}
        // The refresh item is kept only when refreshNeeded is set. A spinner requested before the
        // menu existed (progressPending) starts now that the item can be found.
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh); 
        	if (progressPending) {
        		startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
    public void onDestroy() {
		// Cancels a metadata fetch so its callback does not post work for a destroyed activity,
		// and drops the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
        super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		// Shuffle menu entries apply the mode but leave handled false, so the superclass also gets
		// the item.
		if (id == R.id.shuffle_mode_on) {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.repeat_mode_off) {
			// Repeat menu entries only act when a playlist exists; otherwise the item goes to the
			// superclass.
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
        } else if (id == R.id.goto_current_track) {
        	Toast.makeText(this,
        			R.string.no_current_track,
        			Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
        } else if (id == R.id.refresh) {
        	// Saves the scroll position first, so the list returns to the same row after the
        	// expanded playlist arrives.
        	saveListPosition();
        	expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
        	// Prefers the service's now-playing text, ignoring the no-track text, plus the current
        	// item's URI when it can be shared; otherwise the playlist's current item goes through
        	// describeItem. For now-playing text "Song" with a shareable URI U, the result is the
        	// listening_to text for "Song", then a space, then U.
        	String s = "";
        	if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + audioItem.uri;
				}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {  
	        	AudioItem audioItem = playlist.getCurrentItem();
	        	s = describeItem(audioItem);
        	}
        	// With no text from either source the share says the user is listening to the app, by
        	// name.
        	if (s.length() == 0) {
        		s = getString(R.string.listening_to,
        				AppInfo.getAppName(this, appThemeId));
        	}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(intent);
        } else {
        	handled = false;
        }
		return handled? true: super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and player state every time the activity leaves the
		// foreground.
		saveListPosition();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance.
		configRetained = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case 2:
    		// Fills dialog 2 only while showingTrackInfo is set. A missing title shows
    		// track_has_no_title; each other section hides its heading, divider line and text when
    		// its field is null or empty.
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (tv != null) {
    				tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0
    						? getString(R.string.track_has_no_title)
    						: trackInfoTitle));
    			}
    			View view = trackInfoView.findViewById(R.id.artist_heading);
    	    	View lineView = trackInfoView.findViewById(R.id.artist_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (view != null) {
    					view.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (view != null) {
	    				view.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			view = trackInfoView.findViewById(R.id.album_heading);
    			lineView = trackInfoView.findViewById(R.id.album_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (view != null) {
	    				view.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (view != null) {
	    				view.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			view = trackInfoView.findViewById(R.id.year_heading);
    	    	lineView = trackInfoView.findViewById(R.id.year_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (view != null) {
    					view.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (view != null) {
	    				view.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			view = trackInfoView.findViewById(R.id.shoutcast_heading);
    	    	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (view != null) {
    					view.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (view != null) {
	    				view.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			view = trackInfoView.findViewById(R.id.description_heading);
    	    	lineView = trackInfoView.findViewById(R.id.description_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (view != null) {
    					view.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out; scrolling
						// before layout would have no content height to scroll in.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
				            scroll.post(new Runnable() {
				                @Override
				                public void run() {
				                    scroll.scrollTo(0, trackInfoScrollY);
				                }
				            });
						}
    				}
    			} else {
    				if (view != null) {
	    				view.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    		}
    		break;
    	case 3:
    		// Starts the fetch for dialog 3. Live streams use HtmlMetadataTask unless their URL
    		// equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and any
    		// other item uses StreamMetadataTask. Every path ends in showTrackInfo or in removing
    		// the dialog with a toast.
    		final AudioItem item = pendingInfoItem;
    		if (item != null) {
    			HtmlMetadataTask.TrackListener callback = new HtmlMetadataTask.TrackListener() {
					@Override
					public void onShoutcastInfo(ShoutcastInfo result) {
						showTrackInfo(item, result);
					}
					@Override
					public void onHtmlResult(String html, int code) {
						// -1 and -3 keep the URL in lastBadHtml, so isNewHtml skips it next time.
						if (code == -1 || code == -3) {
							lastBadHtml = html;
						}
					}
    			};
    			// Results from the asset and stream tasks are shown with ShoutcastInfo.empty(), so
    			// the dialog uses the item's own title and description.
    			TrackInfoCallback infoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
    			};
    			if (item.type.isLiveStream()) {  
    				// A live stream whose URL failed last time is shown at once with empty info
    				// instead of being fetched again.
    				if (isNewHtml(item.uri)) {  
    					pendingInfoItem = item; 
	    				HtmlMetadataTask task = new HtmlMetadataTask(callback);
	    				infoTask = task;
	    				task.execute(item.uri);
    				} else {  
    					showTrackInfo(item, ShoutcastInfo.empty());
    				}
    			} else {  
    				if (item.isAsset()) {  
		    			pendingInfoItem = item;
		    			AssetInfoTask task = new AssetInfoTask(infoCallback);
		    			infoTask = task;
		    			try {
		    				// Asset paths are relative to playlist.folder when one is set.
		    				// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
		    				String assetPath = item.uri;
		    				String folder = (playlist != null)? playlist.folder: null;
		    				if (folder != null && !"".equals(folder)) {
		    					assetPath = folder + "/" + assetPath;
		    				}
		        			AssetFileDescriptor afd = getAssets().openFd(assetPath);
		        			task.execute(afd);
		        		} catch (IOException e) {
		        			e.printStackTrace();
		        			infoTask = null;
		    				pendingInfoItem = null;
		    				if (handler != null) {
		    					handler.post(new Runnable() {
		    						public void run() {
		    							removeDialog(3);
		    							String nowPlaying = describeItem(item);
		    							showToast(nowPlaying);
		    						}
		    					});
		    				}
		        		}
    				} else {  
    					pendingInfoItem = item;
    					StreamMetadataTask task = new StreamMetadataTask(infoCallback);
    					infoTask = task;
    					task.execute(item.uri);
    				}
    			}
    		} else {
				// No item to fetch, for example after the progress dialog was cancelled, so the
				// dialog is removed and the no-track toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.no_track));
						}
					});
				}
    		}
    		break;
    	}
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		// Checks the submenu entries that match the current modes; the repeat id starts as
		// repeat_mode_off, so OFF and any mode not listed select it.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem child = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					child = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					child = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem child = null;
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				child = subMenu.findItem(id);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case 1:
        	// Request codes 1, 2 and 3 set the ringtone, notification sound and alarm sound.
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromTrack(permissionItemId, RingtoneManager.TYPE_RINGTONE);
        	}
        	break;
        case 2:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromTrack(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        	}
        	break;
        case 3:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromTrack(permissionItemId, RingtoneManager.TYPE_ALARM);
        	}
        	break;
        default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    	// The pending type and index are cleared after every result, including the default branch.
    	permissionRequestCode = -1;
    	permissionItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status starts a new
		// expand, and a SAVED status reloads the file with the same 24-hour max age used in
		// onCreate.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio621190_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);  
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// Keys must match the ones read in onCreate. The scroll offset is read from the live view
    	// only while dialog 2 is showing; otherwise the key is not written and onCreate falls back
    	// to 0.
    	if (pendingInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

        // Re-read on every start, so a changed preference takes effect the next time the activity
        // is shown.
        playerMode = PodcastPreferences.getPlayerType(this);

		// Binds the player service once; the pending flag keeps a second onStart from binding
		// again before onServiceConnected has run. BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
	        Intent intent = new Intent(
	        		"com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START",
	        		null,
	        		this,
	        		AudioService.class);
	        intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// If bindService returns false, cacheBound stays false and the bind is tried again on
			// the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once and kept until onStop unregisters it and sets the field
		// back to null.
		if (audioReceiver == null) {
	        IntentFilter audioFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	            broadcastManager.registerReceiver(audioReceiver, audioFilter);
	        }
		}
		if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
		}
		if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
	        }
		}
		if (cacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		// Before the service connects, this shows the stopped state: disabled seek bar, 0:00 times
		// and the no-track title.
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Writes the expandable playlist to its file unless the manager is already saving it.
		if (playlistExpandable && !Audio621190_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when bound or still pending, since bindService was already called in either
		// case, and clears both flags so the next onStart binds again.
		if (serviceBound || serviceBindPending) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
	        broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
	        broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
	        broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		stopBlinking();
		if (blinker != null) {
			blinker.stop();
		}
		// Views are cleared so they are looked up again after restart; setting seekBar to null
		// also ends the progress ticker at its next run.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    	// -1 means no toolbar swatch; the control bar keeps its background and only the accent
    	// color is applied.
    	if (toolbarSwatch != -1) {
    		toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
            	controls.setBackgroundColor(toolbarColor);
            }
    	}
        applyColors(accentSwatch);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Builds the share text. For example, title "Intro", artist "Band", album "Live" gives "Intro
     * (Band, Live)", followed by a space and the URI when it is a web URI. Without a title the URI
     * alone is used. The result is wrapped in R.string.listening_to only when it is not empty.
     */
    private String describeItem(AudioItem item) {
    	String trackTitle = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			boolean artistExists = false;
    			boolean albumExists = false;
    			boolean yearExists = false;
    			String artist = item.artist;
    			if (artist != null && artist.length() > 0) {
    				artistExists = true;
    			}
    			String album = item.album;
    			if (album != null && album.length() > 0) {
    				albumExists = true;
    			}
    			String year = item.year;
    			if (year != null && year.length() > 0) {
    				yearExists = true;
    			}
    			if (artistExists || albumExists || yearExists) {
    				title = title + " (";
    				// With an artist the parentheses list artist, then album, then year; without
    				// one they start at the album, or hold the year alone, for example "Intro
    				// (1999)".
    				if (artistExists) {
    					title = title + artist;
    					if (albumExists) {
    						title = title + ", " + album;
    					}
    					if (yearExists) {
    						title = title + ", " + year;
    					}
    				} else if (albumExists) {
    					title = title + album;
    					if (yearExists) {
    						title = title + ", " + year;
    					}
    				} else if (yearExists) {
						title = title + year;
					}
    				title = title + ")";
    			}
    			trackTitle = title;
    			if (item.hasShareableUri()) {
    				if (trackTitle.length() > 0) {
    					trackTitle += " ";
    				}
    				trackTitle = trackTitle + item.uri;
    			}
    		} else {  
    			trackTitle = item.uri;
    			if (trackTitle == null || trackTitle.length() == 0) {
    				trackTitle = "";
    			}
    		}
    	}
		if (trackTitle.length() > 0) {
			trackTitle = getString(R.string.listening_to, trackTitle);
		}
		return trackTitle;
    }

    private void expandPlaylist() {
        // Starts an EXPAND request carrying the resource-array ids, file name and a save-after
        // flag. A template playlist with this list's name, source, modes and owner is set as the
        // manager's last playlist first, and the result arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio621190_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio621190/playlist_1068823_417767_621190";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio621190_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621190_track_files);
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621190_track_titles);
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621190_track_descriptions);
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621190_track_types);
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
                "Audio621190_playlist.json");
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

	private SharedPreferences getPrefs() {
    	// Shared file for the REPEAT_MODE and PLAYLIST_MODE keys, so the modes are kept between
    	// launches.
    	return getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity", Context.MODE_PRIVATE);
    }

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. Because getSavedRepeatMode defaults to OFF when the key is
		// missing, the fallbacks to the playlist, the service and OFF are used only when getPrefs
		// returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the saved preference, then the playlist, then the service,
		// then SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives "OFF"; valueOf throws IllegalArgumentException if the stored
			// text names no RepeatMode constant.
			String s = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives "SEQUENTIAL"; valueOf throws IllegalArgumentException for a name
			// that is not a ShuffleMode constant.
			String s = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		return mode;
	}

	private static String getTimeText(int pos) {
		return TimeFormatter.format(pos);
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(String url) {
		// False for a null URL and for the URL stored in lastBadHtml; for example, after a -1
		// result for URL A, isNewHtml(A) is false and isNewHtml(B) is true.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isTrackPlaying() {
		// True whenever the service is bound and holds the same playlist as this activity, whether
		// it is playing, paused or stopped.
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSetTypeLabel(int type) {
		String s = "";
		switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        	s = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	s = getString(R.string.notification_sound);
        	break;
        case RingtoneManager.TYPE_ALARM:
        	s = getString(R.string.alarm_sound);
        	break;
        default:
            // Only these three types are valid. Callers map context group 3 to TYPE_ALARM before
            // getting here.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return s;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;  
		// Below API 23 (M) there is no runtime write-settings permission, so this is true; from M
		// on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT
				< Build.VERSION_CODES.M) {
			canWrite = true;  
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private static boolean isStorageMounted() {
		// True only when external storage is mounted read-write; setRingtoneFromTrack refuses
		// otherwise.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void loadPlaylistFile(long expirationMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.action.LOAD",
                null,
                this,
                Audio621190_PlaylistManager.class);
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
                "Audio621190_playlist.json");
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMilliseconds);
        startService(intent);
	}

    private void requestStoragePermission(int type, int index) {
    	// Stored first because onRequestPermissionsResult only gets the request code and reads the
    	// track index from permissionItemId.
    	permissionRequestCode = type;
    	permissionItemId = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; OK requests the permission
            // with permissionRequestCode as the request code, so the result arrives under type 1,
            // 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		"android.permission.WRITE_EXTERNAL_STORAGE")) {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
					                ActivityCompat.requestPermissions(Audio621190.this,
					                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					                        permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
					            	permissionRequestCode = -1;
					            	permissionItemId = -1;
									break;
								}
							}
		        	},
		        			new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
					            	permissionRequestCode = -1;
					            	permissionItemId = -1;
								}
		        			});
            } else {
                // The sound type doubles as the request code that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
        	// Acts at once. Types 1, 2 and 3 map to the RingtoneManager types getSetTypeLabel
        	// accepts.
        	switch (type) {
            case 1:
            	setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2:
            	setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3:
            	setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
            	break;
            }
        	permissionRequestCode = -1;
        	permissionItemId = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, final int index) {
    	// Stores the pending pair, then lets OK open the system write-settings screen for this
    	// package under request code 50, which onActivityResult handles; cancel or the negative
    	// button clears the pair.
    	permissionRequestCode = type;
    	permissionItemId = index;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
				            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				            intent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
				            startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
					    	permissionRequestCode = -1;
					    	permissionItemId = -1;
							break;
						}
					}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    permissionRequestCode = -1;
			    permissionItemId = -1;
			}
});
    }

    private void savePlaylist() {
        // The manager saves its last playlist, so this activity's playlist is set as that one just
        // before the SAVE request starts.
        Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.action.SAVE",
                null,
                this,
                Audio621190_PlaylistManager.class);
        intent.putExtra(
                "com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
                "Audio621190_playlist.json");
        Audio621190_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local list is shuffled at once when shuffle is turned on. The service's list is
		// shuffled separately only when it is not the same instance, so a shared list is not
		// shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so getShuffleMode reads the new value right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Pushes the mode into the service and the local playlist, updates the icon and saves it,
        // in that order; the toast is shown only for a non-empty message.
        if (audioService != null) {
        	audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		// One listener serves both buttons, and callers tell them apart by the which argument; the
		// cancel listener covers back presses and outside touches.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancel);
		builder.create().show();
    }
    
    private void showToast(String message) {
        // Reuses one Toast, so a new message replaces the text of the previous one; null or empty
        // messages are ignored.
        if (message == null || message.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
   }

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
    	ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF is tinted inactive and ONE_TRACK active with the repeat-one icon. ALL_TRACKS
			// ends with activeColor as well, because the filter applied after the switch is the
			// last one set.
			int color = inactiveColor;
			switch (mode) {
			case OFF:
				color = inactiveColor;
		    	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				color = activeColor;
		    	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
		    	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
		    	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
	    	iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }

	private void startRefreshAnimation() {
    	// Without a menu item yet, the request is remembered in progressPending and
    	// onCreateOptionsMenu starts the spinner later.
    	boolean pending = true;
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		pending = false;
    	}
    	progressPending = pending;
    }

    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void updatePlayButtons(boolean controlPlayer) {
		// Exactly one of the two buttons is visible: pause only when the caller says the player is
		// active and the service holds this playlist, play otherwise.
		boolean isPlaying = (controlPlayer && (isTrackPlaying()));
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    	ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and only changes the tint to the active color.
			int color = inactiveColor;
			switch (mode) {
			case SEQUENTIAL:
				color = inactiveColor;
		    	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
		    	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }

	private void updateControls() {
        // Looked up on every call, since onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
	        // With no service, or the service on another playlist, everything is reset: 0:00
	        // times, the no-track title, no blinking, and a redraw so no row looks current.
	        if (audioService == null || !isTrackPlaying()) {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	updatePlayButtons(false);
        		setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
	        	setTrackTitle(getString(R.string.no_track));
	        	stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
	        	}
	        } else {
		        seekBar.setEnabled(true);
		        if (audioService.hasTrack()) {
			        seekBar.setMax(audioService.getDuration());
			    	// The title is only replaced when there is no view yet or it shows the
			    	// no-track text, so a title set by a broadcast is not overwritten.
			    	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}
					int pos = audioService.getPosition();
					String timeText = null;
					// A position of -1 means unknown and is shown as 0:00 with the bar at 0.
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = getTimeText(pos);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(getTimeText(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
			            // Starts the one-second ticker only while playing; progressTicker then
			            // reposts itself as long as playback continues.
			            seekBar.postDelayed(progressTicker, 1000);
			        }
			    } else {
			    	seekBar.setProgress(0);
			    }
		        seekBar.setOnSeekBarChangeListener(
		        		new SeekBar.OnSeekBarChangeListener() {
						    @Override
						    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						    	// Only user drags seek, and only when the service holds this
						    	// playlist; the time text follows the thumb even when no seek is
						    	// sent.
						    	if (fromTouch && (audioService != null)) {
						    		if (isTrackPlaying()) {
									    audioService.seekTo(progress);
								    }
						    		setCurrentTimeText(getTimeText(progress));
						    	}
						    }

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}});
		        updatePlayButtons(audioService.isPlaying());
	        }
        }
    }

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the fetch state at once, then does the UI work on the main thread, because the
		// task callbacks may not run there.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String newline = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by reference. With Shoutcast data the
					// title becomes the item title, a blank line and the stream title, and the
					// Shoutcast section lists status, listeners, peak, maximum and bitrate, each
					// on its own line.
					if (info != null && info != ShoutcastInfo.empty()) {
						trackInfoTitle = (info.getTitle().length() > 0)
								? item.title + newline + newline + info.getTitle()
								: item.title;
						trackInfoShoutcast = getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";  
					trackInfoAlbum = "";  
					trackInfoYear = "";  
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Points the service at the newly loaded playlist, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// The new list replaces the service's list only when it is this activity's current
				// playlist or when isSamePlaylist matches the old one.
				Playlist.isLoggingEnabled();  
				// Unless the service already holds this very playlist, the new list replaces it
				// only when isSamePlaylist matches. A service on an unrelated list is left alone, and
				// the method returns before setPlaylist.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the old current index does not point at the item the service is
					// playing, the item is looked up in the new list, first as an item and then by
					// URI. For example, if the playing track moved from row 2 to row 5, index
					// becomes 5.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local current index is set first, so the list shows the chosen row even when no
			// service is bound.
			playlist.setCurrentIndex(index);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		// The item comes from the adapter; with no adapter or no item at that index, no play
		// intent is sent.
		AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(index): null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Cleared so updateControls finds the title view again and sets the new track title.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the play intent;
			// onServiceConnected then updates the controls. Otherwise they are updated here.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setRingtoneFromTrack(int index, int setType) {
		// Checks run in this order: mounted external storage, playlist, valid index, not a live
		// stream, and for ringtones (TYPE_RINGTONE) isCellularPhone(). Each failure shows its own
		// toast.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!isCellularPhone() && setType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						// SetRingtoneService gets the item, the playlist folder for asset paths
						// and the RingtoneManager type; its result comes back as RINGTONE_SET or
						// ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
	    				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM",
	    						item);
	    				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER",
	    						playlist.folder);
	    				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE",
	    						setType);
					    startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)),
				    Toast.LENGTH_LONG)
				    .show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so it can be saved in the bundle and
		// compared against the no-track text.
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
	}

	private void stopBlinking() {
		// Stopping the blinker can leave the text hidden, so it is made visible again.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void refreshPlaylistView() {
		if (playlistView == null) return;
        // The first call creates the adapter with this activity as its item click and context menu
        // listener; later calls only swap in the new playlist.
        if (playlistView.getAdapter() == null) {
        	playlistView.setAdapter(
                    new PlaylistAdapter(
                    		this,
                    		this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio621190)
                    );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position and cache state follow every playlist change.
        restoreListPosition();
        startCacheSync();
		// Auto-play needs both the playlist and the service; if the service is not bound yet,
		// onServiceConnected plays the track instead.
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds before ||, so the track plays when the service is stopped, or when it is
			// paused on a different list; a service paused on this same list is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrack(autoPlayTrack);
			}
			// The auto-play index is used once even if nothing was played.
			autoPlayTrack = -1;
		} else if (playOnReady) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrack(0);
			}
		} else {
			return;
		}
		playOnReady = false;
	}

	// Reconciles the cache records with this list once both the cache service and the list are there.
	private void startCacheSync() {
		if (cacheService != null && playlist != null) {
			// Cancels any running sync so only one task updates the cache records at a time.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	private void restoreListPosition() {
		int listIndex = 0;
        // getPreferences is this activity's own preferences file; the "listIndex" key defaults to
        // row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
	}

	private void saveListPosition() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row, with -1 (none) stored as 0, together with the
            // playlist's player state and current index.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
            	listIndex = 0;
    		}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
        }
	}

    private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			// Stops when the service is gone, when seekBar was cleared by onStop, or when playback
			// is no longer playing.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
		    		if (pos != -1) {
				        seekBar.setProgress(pos);
			        	setCurrentTimeText(getTimeText(pos));
		    		} else {
				        seekBar.setProgress(pos);
		        		setCurrentTimeText("0:00");
		    		}
				    if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressTicker, 1000);
				    }
			    }
			}
		}
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The binder is a LocalBinder, and the service comes from its serviceRef.
			audioService = (AudioService) ((LocalBinder) localBinder).serviceRef.get();
			serviceBound = true;
        	updateControls();
			// A paused track on this playlist starts the time text blinking as soon as the bind
			// completes.
			if (audioService != null && isTrackPlaying() &&  
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this activity's list. When both
				// hold the same playlist, the activity adopts the service's instance so both share
				// one current index and state. A service on another list is left alone.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// A pending auto-play track, or playOnReady, is started now that the service is
				// available, and both are then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
				    autoPlayTrack = -1;
				    playOnReady = false;
				} else if (playOnReady) {
					playTrack(0);
				    playOnReady = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
        	// Makes "audio_cache.dat" the current cache file and merges this activity's
        	// "Audio621190_cache.dat" into it, then syncs the records with the playlist.
        	cacheService = (AudioCacheService) ((LocalBinder) localBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621190_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            serviceTracker = null;
        }
    };
	
	private void applyColors(int accentColor) {
		// -1 means take the primary color of the toolbar theme; if the theme attribute is 0,
		// activeColor keeps its previous value.
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}
		
		// inactiveColor equals activeColor unless a toolbar theme lets ThemeUtils derive a
		// separate inactive color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		
		ImageView iv = null;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
        	iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
        	iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
    	tv = (TextView)findViewById(R.id.time_current);
    	if (tv != null) {
    		tv.setTextColor(activeColor);
    	}
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
        	iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
        	iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// tint them active when their mode is on.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
	    	iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
	    	iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    	tv = (TextView)findViewById(R.id.time_total);
    	if (tv != null) {
    		tv.setTextColor(activeColor);
    	}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	// Broadcasts are ignored unless the service holds this activity's playlist, so
	    	// playback of another list does not change these controls.
	    	if (!isTrackPlaying()) {
	    		return;
	    	}
	    	if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
	    		String s = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
	    		intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter;
	    		// Stopped resets progress and clears the title; Preparing shows the new title with
	    		// the bar at 0; Playing refreshes all controls; Paused shows the play button and
	    		// starts blinking.
	    		switch (AudioService.PlaybackState.valueOf(s)) {
		    	case Stopped:
		    		resetProgress();
		    		updatePlayButtons(false);
		    		stopBlinking();
		    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle("");
		    		}
		    		break;
		    	case Preparing:
		    		if (audioService != null) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		updatePlayButtons(true);
        			stopBlinking();
		            if (seekBar != null) {
			           	seekBar.setProgress(0);
			        }
		    		setCurrentTimeText("0:00");
			    	break;
		    	case Playing:
		    		updateControls();
		    		updatePlayButtons(true);
        			stopBlinking();
		    		break;
		    	case Paused:
		    		updatePlayButtons(false);
		            startBlinking();
		    		break;
		    	}
			    // Every state change redraws the list so rows reflect the new playback state.
			    adapter = playlistView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
	            	int pos = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(pos);
	            	setCurrentTimeText(getTimeText(pos));
	            }
	    	} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		String s = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
	    		// Empty text becomes the no-track text. While the service is stopped and the title
	    		// shows something other than no-track, the title is blanked instead.
	    		if (s == null || s.length() == 0) {
	    			s = getString(R.string.no_track);
	    		} else {
		            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
		    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        			s = "";
		    			}
		    		}
	    		}
	    		setTrackTitle(s);
	    	} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action)) {
		    	// do nothing  
	    	} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the track title line.
                String message = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
                if (message != null) {
                	setTrackTitle(message);
                }
			}
		}
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceActive is worked out before the list is replaced: true when the service
				// has no list or holds the outgoing one, so it is switched to the new list as
				// well.
				boolean serviceActive = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio621190_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved repeat and shuffle modes override the ones in the loaded file.
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written back through the manager right away.
					savePlaylist();
					if (serviceActive) {
						audioService.setPlaylist(playlist);
					    audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isTrackPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No file could be loaded, so the list is expanded from its resources instead.
				expandPlaylist();
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceActive = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio621190_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceActive) {
						audioService.setPlaylist(playlist);
					    audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621190.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name
					// that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads this activity's fields from a background thread.
		 */
		Audio621190 owner;
	    @Override
	    protected final Object doInBackground(Object... args) {
	    	boolean result = false;
	    	AudioCacheService cacheService = owner.cacheService;
	    	Playlist playlist = owner.playlist;
	    	if (playlist == null || cacheService == null) {
	    		return result;
	    	}
	    	// The cache and download policies are read once per run.
	    	boolean allowCache = CachePolicy.isCacheEnabled();
	    	boolean allowDownload = CachePolicy.isDownloadAllowed();
	    	if (owner.audioService != null) {
		    	boolean isPlayingTrack = playlist.isSamePlaylist(owner.audioService.getPlaylist());
				// When the service plays another list, an empty item stands in for the playing
				// track, so no row matches it.
				AudioItem playingItem = isPlayingTrack? owner.audioService.getCurrentItem(): AudioItem.empty();
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrentItem = false;
					isCurrentItem = item.matches(playingItem);
	    			if (cacheService.containsItem(uri)) {
	    				CacheItem cachedItem = cacheService.getItem(uri);
	    				// A pinned record whose file is missing, or whose cache is disabled, has
	    				// setItemFlag called with false.
	    				if (cachedItem.pinned) {
	    					boolean isAvailable = (allowCache
			    					&& cacheService != null
			    					&& cachedItem.fileName != null
			    					&& cachedItem.fileName.length() > 0
			    					&& new File(cacheService.getFilePath(cachedItem.fileName)).exists());
	    					if (!(isAvailable)) {
	    		    			cacheService.setItemFlag(uri, false);
	    						result = true;
	    					}
	    				} else {
	    					// An unpinned DOWNLOADED record gets its flag set when the file
	    					// exists; otherwise its state drops to NONE.
	    					if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
		    					boolean isAvailable = (allowCache
				    					&& cacheService != null
				    					&& cachedItem.fileName != null
				    					&& cachedItem.fileName.length() > 0
				    					&& new File(cacheService.getFilePath(cachedItem.fileName)).exists());
		    					if (isAvailable) {
		    		    			cacheService.setItemFlag(uri, true);
		    					} else {
		    		    			cacheService.setItemState(uri, CacheItem.CacheState.NONE);
		    					}
	    						result = true;
	    					}
	    				}
	    				CacheItem.CacheState state = cachedItem.state;
	    				// Queued remote, non-live items are requested for download only when the
	    				// policy allows downloads.
	    				if (allowDownload && state == CacheItem.CacheState.QUEUED) {
	    					if (item.isRemote() && !item.type.isLiveStream()) {
	    						cacheService.requestDownload(item.uri);
	    					}
	    				} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	    						&& (!isPlayingTrack || !isCurrentItem)) {
	    	    			cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
    						result = true;
	    				}
	    			}
	    			// The current track's record follows the service: STREAMING or PLAYING while
	    			// playing, PAUSED while paused, and left as it is otherwise.
	    			if (isPlayingTrack) {
	    				if (isCurrentItem) {
	    					CacheItem.CacheState state;
	    					if (owner.audioService.isPlaying()) {
		    					state = owner.audioService.isStreaming()? CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING;
	    					} else if (owner.audioService.isPaused()) {
		    					state = CacheItem.CacheState.PAUSED;
	    					} else {
	    						state = null;
	    					}
	                		if (state != null) {
	    		    			cacheService.setItemState(uri, state);
	    						result = true;
	                		}
	    				}
	    			}
				}
	    	} else {
				// With no service bound, only the file availability checks run, with no queue or
				// playback-state updates.
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
	    			if (cacheService.containsItem(uri)) {
	    				CacheItem cachedItem = cacheService.getItem(uri);
	    				if (cachedItem.pinned) {
	    					boolean isAvailable = (allowCache
			    					&& cacheService != null
			    					&& cachedItem.fileName != null
			    					&& cachedItem.fileName.length() > 0
			    					&& new File(cacheService.getFilePath(cachedItem.fileName)).exists());
	    					if (!isAvailable) {
		    	    			cacheService.setItemFlag(uri, false);
		    					result = true;
	    					}
	    				} else {
	    					if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
		    					boolean isAvailable = (allowCache
				    					&& cacheService != null
				    					&& cachedItem.fileName != null
				    					&& cachedItem.fileName.length() > 0
				    					&& new File(cacheService.getFilePath(cachedItem.fileName)).exists());
		    					if (isAvailable) {
		    		    			cacheService.setItemFlag(uri, true);
		    					} else {
		    		    			cacheService.setItemState(uri, CacheItem.CacheState.NONE);
		    					}
	    						result = true;
	    					}
	    				}
	    			}
				}
	    	}
			// True when any record changed, which tells onPostExecute to redraw the list.
			return Boolean.valueOf(result);
	    }

	    @Override
	    protected final void onCancelled() {
	    }

	    @Override
	    protected final void onPostExecute(Object result) {
			// The list is redrawn only for a run that was not cancelled and changed at least one
			// record.
			boolean resultValue = ((Boolean)result).booleanValue();
	    	if (!isCancelled()) {
	    		if (resultValue) {
	    	        if (owner.playlistView != null) {
	    	            RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
	    	            if (adapter != null) {
	    	                adapter.notifyDataSetChanged();
	    	            }
	    	        }
	    		}
	    	}
	    }
	}
}
