/*
 * Shows a playable track list and keeps its controls in step with a bound audio service and a
 * bound cache service. onCreate builds the list straight from resource arrays, or asks a playlist
 * manager service for it, which answers through local broadcasts. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. When the audio service connects or a new
 * list arrives, the activity either adopts the service's copy of the same list or hands its own
 * over, then plays any track asked for earlier. Ringtone and track-info actions go through
 * permission prompts or background tasks shown in dialogs 3 and 2.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu callbacks, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio621199 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean flag = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The toolbar swatch color.
	 */
	private int toolbarColor;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Whether or not the main toolbar has been enabled.
	 * 
	 * @return <code>true</code> if the main toolbar has been enabled,
	 *         <code>false</code> otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Whether or not this activity is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether we should handle a custom window color.
	 * 
	 * @return <code>true</code> if we should handle a custom window color,
	 *         <code>false</code> otherwise.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * At most one cache sync runs at a time: startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Obtained in onCreate and used in onStart and onStop, so onCreate must run before any
	 * receiver is registered or unregistered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Inflated once when dialog 2 is created and reused each time onPrepareDialog fills it;
	 * onSaveInstanceState also reads its scroll view to keep the reading position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's text. It is saved with the instance state,
	 * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
	 * shown so new text starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of dialog 2. They are written before showDialog(2) and
	 * saved in the instance state, so the dialog can be filled again after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is parcelled into the
	 * saved state, and onCreate treats a restored non-null value as a fetch in progress, which
	 * forces a fresh playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared once a result is delivered.
	 */
	MetadataTask metadataTask;
	/**
	 * Volatile because the metadata helpers may touch it off the main thread; isNewTrackInfo
	 * compares a live stream's uri with it, and it is kept in the saved state.
	 */
	volatile String lastInfoUrl;
	boolean showingTrackInfo;

	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether
	 * onStop saves the list and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the list and the service are ready;
	 * refreshList and the service connection clear it after use.
	 */
	private boolean playFirstPending;
	private int displayRotation = -1;
	private boolean retainingInstance;
	/**
	 * -1 means not yet chosen; onCreate fills it from the default theme id, and it is passed to
	 * AppInfo.getAppName for share text.
	 */
	int themeColor = -1;
	/**
	 * Permission step state: requestCode is one of the FILE_SAVE codes 1 to 3 and
	 * pendingPermissionTrack is the list position. Both stay -1 when nothing is pending and are
	 * set again for each request.
	 */
	private int requestCode = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Null until the service connects and again after onDestroy; every use in this class checks
	 * for null first.
	 */
	private AudioService audioService;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Start values only; applyThemeColors, which onCreate calls, overwrites both colors before any
	 * icon is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceStarting marks a bind request that has not yet connected. onStop unbinds if either
	 * flag is set, since a pending bind must be released too, and onStart skips binding while
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags control which context-menu entries onCreateTrackContextMenu adds and whether
	 * onCreateOptionsMenu keeps the share action; the same flags are checked again when an entry
	 * is chosen.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Last text given to setTrackTitle. Comparing it with the no_track string tells whether a real
	 * title or message is on screen, and it is saved so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Remembers a refresh-animation request made before the menu's refresh item existed, so
	 * onCreateOptionsMenu can start the animation once the item is there.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; set when the list is expandable and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Same pairing as serviceBound and serviceStarting, but for the cache service:
	 * cacheBindRequested lets onStop unbind a request that has not yet connected.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheBinding cacheBinding;
	private TextView titleView;
	private boolean blinkVisible = false;
	/**
	 * These views are looked up lazily by their setters. onStop clears titleView and seekBar so
	 * the next start finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created during activity construction on the main thread, so Runnables posted to it from the
	 * metadata callbacks always touch dialogs and fields on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed
	 * once, either when the service connects or when refreshList runs with a service present.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * A swatch of -1 means no color was found, so the controls keep their background; the status
	 * bar color is applied either way, and applyThemeColors treats -1 as "take colors from the
	 * toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder must be a LocalBinder; the null checks that follow cover its reference giving
		// back no service. The controls are refreshed first so they show the service's state
		// before the lists are reconciled.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// If the service is paused on this same list, the time label starts blinking again, so
			// a returning user sees the paused state at once.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty list that counts as the same
				// playlist, the activity adopts the service's object so both share one current
				// index and player state. If the service holds a different non-empty list, neither
				// side changes and the other playback continues.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startPosition 0 and autoStart false keep the hand-over or adoption from
						// starting playback by itself.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no list or an empty one, so this list is handed over without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// A track requested by the launching intent wins over playFirstPending; both are
				// cleared so the request fires only once even if the service reconnects.
				if (pendingTrackIndex >= 0) {
					playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Run after the possible adoption, because getShuffleMode and getRepeatMode fall back
			// to the playlist field when no preferences exist.
			updateShuffleAndRepeat();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The cache service is given a current file and merges in this screen's own cache file.
		// The sync starts now because startCacheSync does nothing until both the cache service and
		// the playlist exist.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio621199_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		// Polls the service about once a second. It reschedules itself only while the service
		// reports playing, so a pause or stop ends the loop. A position of -1 means no position,
		// and the label then shows 0:00.
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(getTimeString(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * The broadcast receiver that will receive broadcasts from the
	 * AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results: LOADED and EXPANDED replace the list, NOT_LOADED
	 * starts an expansion from the resource arrays, and ERROR carries a PlaylistStatus name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistStatus status = null;
			String action = intent.getAction();
			if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, because isSamePlaylist compares
				// against the old list. A service with no list counts as the same list, so it
				// receives the new one.
				boolean isSameList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the field changes, since getShuffleMode and
				// getRepeatMode fall back to the playlist when no preferences exist; the loaded
				// list then takes the user's current modes rather than the stored ones.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio621199_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshList();
					updateShuffleAndRepeat();
					// The loaded list is written back so the stored copy carries the modes just
					// applied.
					savePlaylist();
					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No stored list could be loaded, so one is built and expanded from the resource
				// arrays; that answer comes back later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isSameList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio621199_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshList();
					updateShuffleAndRepeat();
					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops once expansion finishes, even when the manager
				// returned no current playlist.
				stopRefreshAnimation();
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus, so the extra must be one of its constant names.
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the audio service's broadcasts to the controls. Everything is ignored unless this
	 * screen's list is the one the service holds, so playback started from another list never
	 * moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
				intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; a missing extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					// On Stopped, a title that is not the no_track text is blanked. Example: while
					// "Song A" shows, a stop clears it, but an on-screen "No track" stays.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				// Preparing shows the new title and the pause button at once and resets progress,
				// so the previous track's time is not shown while the next one loads.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the row indicators follow the new
				// playback state.
				RecyclerView.Adapter<?> adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(getTimeString(position));
				}
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to no_track. While the service is stopped, a
				// title other than no_track is replaced by an empty string, keeping the same rule
				// as the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The accepted values are RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
	 * TYPE_ALARM 4, not the permission request codes 1 to 3. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The checks run in this order: mounted external storage, a playlist, a valid position, not a
	 * live stream, and for the ringtone type only, a phone radio. Each failure shows its own
	 * toast. Otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * type, and it reports back by broadcast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener gets both buttons and tells them apart by its which argument; the cancel
	 * listener covers back-press or an outside tap, where neither button fires.
	 */
	private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(dialogText)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * requestCode selects the sound kind: 1 ringtone, 2 notification, 3 alarm. position is the
	 * track's place in the list. Both are kept in fields so they survive the
	 * rationale dialog and the system prompt. They are reset to -1 once used or declined.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		this.requestCode = requestCode;
		this.pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request is sent only after the user
			// accepts. The inner listener reads the requestCode field, which holds the same code
			// as the parameter.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int response) {
								switch (response) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio621199.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Audio621199.this.requestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio621199.this.requestCode = -1;
									Audio621199.this.pendingPermissionTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio621199.this.requestCode = -1;
								Audio621199.this.pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Permission is already held, so the request code is turned into a ringtone type at
			// once. Example: code 3 (alarm) becomes TYPE_ALARM, which is 4.
			switch (requestCode) {
			case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case FILE_SAVE_PERMISSION_REQUEST_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.requestCode = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * From Android 6.0 (API 23) changing system sound settings needs an explicit user grant
	 * checked with Settings.System.canWrite; earlier versions have no such check, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE has no phone radio, so it cannot use a
	 * ringtone. When no TelephonyManager is returned, the device is assumed to have one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
		if (manager != null) {
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Asks the playlist manager to load the stored list from Audio621199_playlist.json with the
	 * given age limit in milliseconds; the answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.action.LOAD", null,
				this, Audio621199_PlaylistManager.class);
		intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
				"Audio621199_playlist.json");
		intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	private static String getTimeString(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * The intent carries only the file name, so the list to save is handed to the manager through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.action.SAVE",
				null, this, Audio621199_PlaylistManager.class);
		intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
				"Audio621199_playlist.json");

		Audio621199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void updatePlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// The index repair runs only when the service's list does not match the activity's
				// current field. If the service's list is not the same as newPlaylist either, the
				// method returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it points at the item actually
					// playing. Failing that, the playing item is looked up in the new list, first
					// by identity and then by uri, so a reloaded list still marks the track that
					// is sounding. Example: a reload moves the playing item from index 4 to 2;
					// indexOf returns 2, and the new list's current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so its rows show the right
				// indicator; with no service list this step is skipped but the hand-over below
				// still happens.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shuffling reorders the activity's list, and the service's list is shuffled separately only
	 * when it is a different object, so a shared list is not shuffled twice. The mode is saved
	 * under PLAYLIST_MODE with a synchronous commit; menu callers pass a null message to stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service takes the mode through its own setter while the playlist field is set directly.
	 * The mode is saved under REPEAT_MODE, and a null or empty message suppresses the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color. The last tint set wins,
	 * since each branch ends with setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator;
		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int drawableId;
			int color;
			switch (repeatMode) {
			case OFF:
				drawableId = R.drawable.ic_repeat_black_24dp;
				color = inactiveColor;
				break;
			case ONE_TRACK:
				drawableId = R.drawable.ic_repeat_one_black_24dp;
				color = activeColor;
				break;
			case ALL_TRACKS:
				drawableId = R.drawable.ic_repeat_black_24dp;
				int themePrimaryColor = ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary);
				repeatIndicator.setColorFilter(themePrimaryColor);
				color = activeColor;
				break;
			default:
				drawableId = R.drawable.ic_repeat_black_24dp;
				repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}		
	}

	/**
	 * Only SEQUENTIAL resets the drawable; SHUFFLE keeps the current drawable and changes its tint
	 * to the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator;
		shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		
	}

	private void updateShuffleAndRepeat() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * True when the service holds a list that counts as the same as this one, whether it is
	 * playing, paused or stopped; most of the controls use this to decide whether the service's
	 * state belongs to this screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null uri is never new; otherwise any uri other than lastInfoUrl counts as new.
	 */
	private boolean isNewTrackInfo(String infoUrl) {
		return infoUrl != null && !infoUrl.equals(lastInfoUrl);
	}

	/**
	 * An empty shell list with the name, modes and owner is handed to the manager first, then the
	 * intent sends the ids of the four resource arrays so the manager can fill it, and asks it to
	 * save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio621199_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.name = "Audio621199/playlist_1068823_417767_621199";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();
		Audio621199_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio621199_track_files);
		intent.putExtra(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio621199_track_titles);
		intent.putExtra(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio621199_track_descriptions);
		intent.putExtra(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio621199_track_types);
		intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME",
				"Audio621199_playlist.json");
		intent.putExtra(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and later only re-pointed at the current list. After that the
	 * scroll position is restored and the cache is re-synced. Without a list or a service the
	 * method stops there, and any pending play request waits for the service connection.
	 */
	private void refreshList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(
					new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio621199));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		startCacheSync();
		if (playlist == null || audioService == null) {
			return;
		}
		if (pendingTrackIndex >= 0) {
			boolean isSameList = playlist
					.isSamePlaylist(audioService.getPlaylist());
			// A pending track is played only when the service is stopped, or paused on another
			// list, so ongoing playback is never cut off. Example: with the service playing this
			// list, an AutoPlayTrack of 5 is dropped and pendingTrackIndex becomes -1 anyway.
			if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
				playTrack(pendingTrackIndex);
			}
			pendingTrackIndex = -1;
		} else if (playFirstPending) {
			boolean isSameList = playlist
					.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
				playTrack(0);
			}
		} else {
			return;
		}
		playFirstPending = false;
	}

	// Reconciles the cache entries with this list once both the cache service and the list are there.
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			// Cancelling the old task first keeps a stale pass from writing cache states after a
			// newer list or service appears.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	// Starts the refresh animation now, or once the refresh action is available.
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		// The flag is true only when the request had to be deferred; onCreateOptionsMenu replays
		// it once refreshItem exists.
		refreshAnimating = refreshItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Sets up the views and then gets the playlist. If the manager is idle, an expandable list is
	 * requested from it and any other list is built here from resources. If the manager is busy,
	 * its broadcast will deliver the list. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio621199_activity_title);
		// The controls layout is inflated into the stub; NO_ID keeps the id the inflated root has
		// in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// trackList is used without a null check here and in many methods, so the layout must
		// contain the recycler view.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getDefaultThemeId(this);
		}
		boolean isPlayingTrackInfo = false;
		// Restores the info-dialog text, the fetch in progress, the title and the refresh flags
		// that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			isPlayingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; a valid index is played later by the service
			// connection or by refreshList.
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		if (!Audio621199_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio621199_track_types,
					R.array.Audio621199_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours. The limit drops to 0 when info was showing or being
				// fetched before recreation, so the manager is not allowed to reuse a stored copy
				// by age.
				long maxAgeMilliseconds = 86400000;
				if (showingTrackInfo || isPlayingTrackInfo) {
					maxAgeMilliseconds = 0;
				}
				refreshPlaylist(maxAgeMilliseconds);
			} else {
				// A list that needs no expansion is built here from the four resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio621199/playlist_1068823_417767_621199";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio621199_track_files,
						R.array.Audio621199_track_titles,
						R.array.Audio621199_track_descriptions,
						R.array.Audio621199_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already loading, and its broadcast will deliver the list; the
			// expandable flag is only recomputed on a fresh start, because a restore brought it
			// back from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = refreshNeeded = Playlist
						.isExpandable(this, R.array.Audio621199_track_types,
								R.array.Audio621199_track_files);
			}
			if (Audio621199_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		@SuppressWarnings("deprecation")
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * The seek bar is looked up again on each call. When no service is bound or it holds another
	 * list, every control is reset to the idle state with the no_track title. Otherwise the bar's
	 * maximum comes from the track duration, and -1 for position or duration shows 0:00.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter<?> adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service's title is applied only when no title view has been found yet or the
			// current text is missing or no_track, so an error message set by a broadcast is not
			// overwritten.
			if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			String timeString;
			if (position != -1) {
				seekBar.setProgress(position);
				timeString = getTimeString(position);
			} else {
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTime(timeString);
			int duration = audioService.getDuration();
			timeString = "0:00";
			if (duration != -1){
				timeString = getTimeString(duration);
			}
			setTotalTime(timeString);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A user drag seeks only when this screen's list is the one in the service, but the time
		// label follows the drag in every case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(getTimeString(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * At most one of the two buttons is visible: pause only while playing and this list is in the
	 * service, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
		
	/**
	 * statusText is updated even when the view is missing, so the saved state and the no_track
	 * checks still see the last title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	
	/**
	 * Only acts once the time label has been found; the label is made visible again so a stop in
	 * the middle of a blink does not leave it hidden.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Binds the audio service with its START action and the cache service, each only if not
	 * already bound or pending, then registers the four local receivers. The receiver fields are
	 * nulled in onStop, so each start registers them once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621199.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		// Called before either service has connected, so the controls first show the idle state
		// and are refreshed when the connection arrives.
		updateControls();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding. The sync
	 * task, both bindings and all receivers are released. titleView and seekBar are dropped so the
	 * next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Audio621199_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// stopBlink acts only when the time label was found, so the controller is also stopped on
		// its own to end the blink in every case.
		stopBlink();
		if (blinkController != null) {
			blinkController.stop();
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs when the activity comes back from being stopped. The manager's last recorded status
	 * decides the step: EXPANDED expands again from the resources, and SAVED reloads the stored
	 * file with the 24-hour (86400000 ms) age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio621199_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				refreshPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
	 * state and current index, in this activity's private preferences. restoreListScroll reads the
	 * row back.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == RecyclerView.NO_POSITION) {
			firstPosition = 0;
		}
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll offset is read only while the info dialog is showing; otherwise the key is left
	 * out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Each entry's item id is the list position and its group id is the action, so
	 * onContextItemSelected can recover both from the chosen item. The info entry appears only
	 * when the position has an item, and the ringtone entry only on a device with a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneMenu && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The group id chooses the action and the item id is the track position; an id of -1 goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// The item waits in pendingItem while showDialog(3) shows the progress dialog;
		// onPrepareDialog for id 3 then starts the metadata fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 1 to 3 first get the system write-settings grant when it is needed, then the
		// storage permission, then set the sound.
		switch (groupId) {
		case 1:
			if (showRingtoneMenu) {
				if (canWriteSettings()) {
					setSoundWithPermission(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, position);
				}
			}
			break;
		case 2:
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					setSoundWithPermission(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case 3:
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					setSoundWithPermission(FILE_SAVE_PERMISSION_REQUEST_ALARM, position);
				} else {
					requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_ALARM, position);
				}
			}
			break;
		case 4:
			if (showShareMenu) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String description = describeItem(item);
						// An item that yields no description is shared as the listening_to text
						// with the app name.
						String shareText = description.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
								: description;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// The download is queued with a PendingIntent that plays the track when it completes. Each
		// PendingIntent gets its own RequestCodes.next value, so the two are not matched as the
		// same PendingIntent. The bound cache service is used directly if present, otherwise a
		// DOWNLOAD intent starts it.
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					int playRequestCode = RequestCodes.next();
					Playlist innerPlaylist = playlist;
					String title = item.title;
					Intent intent = new Intent(
							"com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", position);
					intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
					if (innerPlaylist != null) {
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", innerPlaylist.id);
					}
					intent.putExtra(
							"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX",
							Audio621199_PlaylistManager.getPackagePrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", title);
					}
					Intent loadIntent = Audio621199_PlaylistManager
							.createLoadIntent(this, "Audio621199_playlist.json");
					intent.putExtra(
							"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this,
							playRequestCode, intent, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.uri, false,
									true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Downloads without autoplay; live streams and non-remote items are skipped.
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI",
								item.uri);
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.requestDownload(item.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop apply only when this list is in the service and the position is its
		// current track.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		// For the current track the service seeks to 0 and the cache's stored value for that uri
		// is set to 0; for any other track only the cache value is reset. Rows are redrawn only
		// when something was changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean handled = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getItemUri(position), 0);
					}
					handled = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemInt(playlist.getItemUri(position), 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter<?> adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// The cached file is deleted through the bound service, or through a DELETE intent when
		// the service is not bound.
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo when closed. Dialog 3 is the
	 * progress dialog. Cancelling it stops the fetch and removes the dialog, so the next request
	 * builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			return trackInfoDialog;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The platform calls this every time a managed dialog is shown. For 2, each section is shown
	 * only when its text is non-empty. For 3, the fetch for pendingItem starts here, so each
	 * showing of the progress dialog starts one.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling at once would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}						
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its uri differs from lastInfoUrl, the last
					// one whose status page failed; that one shows empty station info.
					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;
						HtmlMetadataTask.TrackListener shoutcastTaskCallbacks = new Audio621199MetadataListener(this, item);
						HtmlMetadataTask htmlTask = new HtmlMetadataTask(shoutcastTaskCallbacks);
						metadataTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					// Results go through uiHandler, which was created with the activity, so the
					// dialog changes run on the main thread whichever thread delivers them. A null
					// TrackInfo shows the playlist title with empty album, artist and year.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							metadataTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (info != null) {
											trackInfoTitle = info.title != null && info.title.length() > 0
													? info.title : item.title;
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
										} else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset paths are joined with the playlist folder. Example: folder "tracks"
					// and uri "a.mp3" open "tracks/a.mp3". openFd throws for missing or compressed
					// assets, and the catch then shows the title and description without metadata.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					} else {
						// Any item that is not an asset is read from its uri by a
						// StreamMetadataTask, which reports through the same listener.
						StreamMetadataTask streamTask = new StreamMetadataTask(
								listener);
						metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else if (uiHandler != null) {
				// With no item to query, the progress dialog is removed on the next main-loop pass
				// instead of spinning.
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Builds the share text. Example: title Song, album Best and artist Band give "Song (Best,
	 * Band)", and a remote item then gets a space and its uri appended. With no title the uri
	 * alone is used. The result is wrapped in the listening_to string only when it is not empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example with year only: title "Song" and year "1999" give "Song (1999)" before
				// the uri step.
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear){
						title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						 title += " ";
					}
					title += audioItem.uri;
				}
				description = title;
			} else {
				if (audioItem.uri != null && audioItem.uri
						.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		if (description.length() > 0) {
			description = getString(R.string.listening_to, description);
		}
		return description;
	}

	/**
	 * Station details are used only when the info is non-null and not the shared empty instance,
	 * compared by identity. The stream title goes on the third line, after a blank line, and a
	 * non-zero status reads online. Artist, album and year are always cleared because the station
	 * text replaces them.
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String shoutcast;
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator
						+ lineSeparator + shoutcastInfo.getTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			int statusId = shoutcastInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline;
			shoutcast = getString(statusId) + lineSeparator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners),
							Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastInfo.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * The fetch state is cleared at once, while the dialog swap is posted to uiHandler so it runs
	 * on the main thread whatever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(audioItem.uri);
				}
			});
	}

	// Slots of the track-info helpers: the fetch state is dropped before the fields are set, and the
	// info text scrolls from the top. onPrepareDialog fills dialog 2, so nothing else is needed.
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	void refreshTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * Runs off the main thread and reads the activity's fields directly. For each track it unpins
	 * entries whose file is missing or whose cache is disabled, pins downloaded entries whose file
	 * exists, and resets the rest to NONE. It returns true when any state changed so onPostExecute
	 * redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio621199 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean isPlaylistChanged = false;
			Playlist taskPlaylist = activity.playlist;

			if (taskPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = false;
				boolean isPlaylistSameList = false;
				boolean downloadAllowed = false;
				boolean isCurrentTrack;
				AudioItem currentItem = null;
				cacheEnabled = CachePolicy.isCacheEnabled();
				downloadAllowed = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					isPlaylistSameList = taskPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isPlaylistSameList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service holds another list, the empty item is used as the
						// comparison item for every row.
						currentItem = AudioItem.empty();
					}
					int size = taskPlaylist.size();
					isPlaylistChanged = false;
					// The loop checks isCancelled on every step, so a cancel from startCacheSync
					// or onStop ends the pass early.
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex) {
						AudioItem item = taskPlaylist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							isCurrentTrack = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.pinned) {
									if (!cacheEnabled || activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(activity.audioCacheService
											.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService.setItemFlag(uri,
												false);
										isPlaylistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled || activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(activity.audioCacheService
											.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(uri,
												true);
									}
									isPlaylistChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are requested again when
								// CachePolicy.isDownloadAllowed reports true. Live items and
								// items without a source are never requested.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistSameList || !isCurrentTrack) {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.STOPPED);
										isPlaylistChanged = true;
									}
								}
							}
							// The current track's state is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (isPlaylistSameList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.PLAYING);
									}
									isPlaylistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri,
											CacheItem.CacheState.PAUSED);
									isPlaylistChanged = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pinned and downloaded checks run; continue
					// skips entries that need no change so they do not count as a change.
					int size = taskPlaylist.size();
					isPlaylistChanged = false;
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex) {
						AudioItem item = taskPlaylist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							isCurrentTrack = activity.audioCacheService.containsItem(uri);
							if (isCurrentTrack) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.pinned) {
									if (!cacheEnabled || activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(activity.audioCacheService
											.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService.setItemFlag(uri,
												false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService
											.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService.setItemFlag(uri,
												true);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								isPlaylistChanged = true;
							}
						}
					}
				}
			} else if (taskPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return isPlaylistChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean syncResult) {
			// Rows are redrawn only for a finished, uncancelled pass that changed something.
			if (!isCancelled() && syncResult && activity.trackList != null) {
				RecyclerView.Adapter<?> adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while scroll and track state
	 * go to the activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity", Activity.MODE_PRIVATE);
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The saved preference comes first. Because getString falls back to SEQUENTIAL, a saved value
	 * is returned whenever preferences exist; the playlist and service fallbacks apply only when
	 * none are available. valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default; valueOf throws on an unknown
	 * stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
				Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * The running fetch is cancelled and the service reference dropped before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative positions are ignored; any other position is played through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The index is set on this list, while the item is read back through the adapter. The list is
	 * handed to the service and a play intent with the index is started. If the service is not
	 * bound, the same intent binds it and the connection refreshes the controls; otherwise they
	 * are refreshed here.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * play resumes the list's current index, or index 0 with no list. prev and next go to the
	 * service when this list is in it; otherwise they only move the list's current index and
	 * redraw the rows, without playing. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A status bar color of -1 takes the active color from the toolbar theme's primary color, and
	 * keeps the old value when that theme is missing; any other value is used as given. The
	 * inactive color is derived from it. Shuffle and repeat get the inactive tint here until
	 * updateShuffleAndRepeat retints them.
	 */
	private void applyThemeColors(int statusBarColor) {
		if (statusBarColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
			}
		} else {
			activeColor = statusBarColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					activeColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks the submenu entries that match the current modes. The ALL_TRACKS case falls into the
	 * OFF case's plain break, so repeat_mode_all stays selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu firstSubMenu = shuffleModeItem.getSubMenu();
			if (firstSubMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = firstSubMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		shuffleModeItem = menu.findItem(R.id.repeat_mode);
		if (shuffleModeItem != null) {
			SubMenu firstSubMenu = shuffleModeItem.getSubMenu();
			if (firstSubMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
				case OFF:
				default:
					break;
				}
				MenuItem checkedItem = firstSubMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when
	 * refreshNeeded, and a deferred refresh animation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621199_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Codes 1 to 3 serve both as the runtime permission request codes and as the keys
	 * setSoundWithPermission maps to ringtone types; they also equal the context-menu group ids
	 * for those actions.
	 */
	private final static int FILE_SAVE_PERMISSION_REQUEST_RINGTONE = 1;

	private final static int FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION = 2;

	private final static int FILE_SAVE_PERMISSION_REQUEST_ALARM = 3;
	
	/**
	 * Distinct from 1 to 3, so onActivityResult can tell the write-settings screen's result apart.
	 */
	private final static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	
	/**
	 * Codes 1 to 3 come from setSoundWithPermission, and pendingPermissionTrack holds the
	 * track position. The fields are cleared whatever the result, so a later grant cannot reuse a
	 * stale request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
			// Only one permission is requested, so only the first grant result is checked; an
			// empty array means the request was interrupted and nothing is set.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case FILE_SAVE_PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.requestCode = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * The chosen code and position are stored before the dialog opens. Accepting opens the system
	 * write-settings page for this package, and the return is handled in onActivityResult under
	 * code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		this.requestCode = requestCode;
		this.pendingPermissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int response) {
						switch (response) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
							startActivityForResult(intent,
									WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio621199.this.requestCode = -1;
							Audio621199.this.pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio621199.this.requestCode = -1;
						Audio621199.this.pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * If the grant is now held and a request is still pending, the flow continues to the storage
	 * permission step with the stored code and position; otherwise the pending state is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (this.requestCode != -1 && this.pendingPermissionTrack != -1) {
					setSoundWithPermission(this.requestCode, this.pendingPermissionTrack);
				}
			} else {
				this.requestCode = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Share uses the service's now-playing text plus any shareable uri when a track is loaded,
	 * else describeItem on the list's current item, else the app name. The repeat entries count as
	 * handled only when a list exists; the shuffle entries leave handled false, so the superclass
	 * also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share: {
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeItem(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					String appTitle;
					appTitle = AppInfo.getAppName(this, themeColor);
					listeningTo = getString(R.string.listening_to, appTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, so restoreListScroll returns to
				// the same row once the refreshed list arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

}
