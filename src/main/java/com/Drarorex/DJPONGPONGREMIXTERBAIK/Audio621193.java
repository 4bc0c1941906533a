/*
 * Runs a playlist screen for an audio player. It builds or loads a Playlist, shows it in a
 * RecyclerView, and drives a bound AudioService with intents for play, pause, stop, next and
 * previous. Playlist data comes either straight from resource arrays or through
 * Audio621193_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver; playback state returns through AudioServiceReceiver and the bound
 * service object. A second bound service, AudioCacheService, is reconciled with the playlist by
 * CacheSyncTask once both the cache service and the playlist exist. Services are bound and
 * receivers registered in onStart and released in onStop, so callbacks that touch audioService or
 * cacheService check them for null.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.Manifest;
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
 *	An activity for playing audio.
 *
 */
public class Audio621193
		extends AndromoActivity
		implements View.OnClickListener,
				   PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuListener
{
	/**
	 * Theme used when looking up the app name for share text; -1 means unset, and onCreate
	 * replaces it with AppInfo.getDefaultThemeId.
	 */
	int themeId = -1;
	/**
	 * Background colour of the playback control bar, stored by onToolbarSwatchReady only when the
	 * swatch is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. refreshPlaybackUi and the Stopped handling compare it
	 * with the no_track string, and it is saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * Set in onCreate. The adapter is attached lazily by refreshPlaylistView once a playlist
	 * exists.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation;

	/**
	 * Refresh action item, kept only while needRefreshAction is true, so startRefreshProgress and
	 * stopRefreshProgress can expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resources call for the playlist manager (load or expand) rather than a
	 * direct build. It decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack holds the index from the AutoPlayTrack intent extra, -1 for none;
	 * autoPlayPending asks for track 0. Both are consumed once a playlist and the service are both
	 * present.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack;

	/**
	 * The playlist shown in the list. Manager broadcasts replace it, and so does the service's own
	 * instance when the service already holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Uri of the last live-stream page flagged as bad, which isNewMetadataHtml compares against.
	 * volatile, so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for the sections of dialog 2, one field per section; a null or empty field hides that
	 * section. showTrackInfo writes them and onSaveInstanceState stores them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track-info ScrollView, captured in onSaveInstanceState and applied
	 * again after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Root of the inflated track-info layout, created in onCreateDialog for dialog 2.
	 */
	private View trackInfoView;

	/**
	 * Item whose metadata is being fetched for dialog 3. If it is non-null at recreation, onCreate
	 * treats track info as pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch; cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * Set when a refresh spinner is requested before the options menu exists, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Bound playback service; null before the first onServiceConnected and after onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBound is set on connection. serviceBinding marks a bind in flight, so onStart does
	 * not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * cacheBound is first taken from bindService's return in onStart and set again when the
	 * connection arrives.
	 */
	private AudioCacheService cacheService;
	private CacheBinding cacheConnection;
	private boolean cacheBound;
	/**
	 * The current reconciliation task. A new sync cancels the old one, and onStop cancels and
	 * drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Registered with broadcastManager by createBroadcastReceivers, then unregistered and nulled
	 * in onStop, so each onStart registers them again.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the ringtone, notification, alarm and share context-menu entries. They are
	 * checked both when building the menu and when handling a selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Whether the share action is kept in the options menu or removed from it.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Request code and track position of a set-sound request waiting for a permission answer; -1
	 * means none. Every path that finishes or declines the request sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Playback views, cached on first lookup. onStop nulls seekBar and trackTitleView so they are
	 * looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast, created lazily and reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Colours for the controls and indicators. applyThemeColors replaces the initial value in
	 * onCreate and again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Which visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible;
	/**
	 * Drives the blinking of the current-time label while playback is paused.
	 */
	private BlinkController blinkTimer;
	/**
	 * Polls the service position while playing; see the constructor.
	 */
	private Runnable progressUpdater;
	/**
	 * Handler created with the activity. Metadata results and error toasts are posted to it so
	 * they run on its thread.
	 */
	private final Handler handler = new Handler();
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();


	/**
	 * The field values are set again here. The two Runnables are built here because they capture
	 * the activity's fields.
	 */
	public Audio621193()
	{
		this.themeId = -1;
		this.displayRotation = -1;

		this.playButton = null;
		this.pauseButton = null;
		this.toast = null;
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;

		this.serviceBound = false;
		this.serviceBinding = false;

		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;

		this.shareActionVisible = true;

		this.autoPlayTrack = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackPosition = -1;

		this.blinkVisible = false;
		// Each tick applies the visibility in blinkVisible and then flips the flag, so the label
		// alternates between visible and invisible until resetTrackTimeBlink stops it.
		this.blinkTimer = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((blinkVisible) ?
							View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Reads the service position and shows it on the seek bar and label. It re-posts itself
		// one second later only while the service reports playing, so the loop ends on its own
		// when playback pauses or stops.
		this.progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if ((audioService != null) && (seekBar != null))
				{
					int position = audioService.getPosition();
					// A position of -1 prints 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};
	}

	/**
	 *	describeTrack
	 *
	 * 	Build a string with the current track information.
	 *
	 * 	@param AudioItem item
	 * 	@return String
	 */
	private String describeTrack(AudioItem item)
	{
		// Example: title "Song", artist "Ann", year "1999" and a url give "Song (Ann, 1999)", a
		// space, then the url. Without a title only the url is used. With neither, an empty string
		// is returned unwrapped.
		String from = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Example with no artist: album "Best" and year "2001" give "Song (Best, 2001)". A
				// title with none of the three gets no parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}

				// The uri is appended only when hasShareableUri is true; otherwise the text is the
				// title part alone.
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				from = title;
			}
			else if (item.uri != null)
			{
				// With no title, the bare uri is the whole text, and an empty uri leaves it empty.
				if (item.uri.length() > 0)
					from = item.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to string. Callers treat an empty result as
		// the cue to name the app instead.
		if (from.length() > 0)
			from = getString(R.string.listening_to, from);
		return from;
	}

	/**
	 *	requestSoundPermission
	 *
	 *	Request permission to write file to external storage unless we already
	 *	have it.
	 *
	 *	@param int requestCode
	 * 	@param int trackPosition
	 *	@return void
	 */
	private void requestSoundPermission(int requestCode, int trackPosition)
	{
		// The request is remembered first, because the rationale dialog and the system prompt both
		// answer later through onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		int hasExternalStoragePermission =
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasExternalStoragePermission == PackageManager.PERMISSION_GRANTED)
		{
			// Permission is granted, just continue.
			switch (requestCode)
			{
				// Codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and
				// alarm. Any other code sets nothing but still clears the pending request.
				case 1:
				{
					setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// The sound was set synchronously, so nothing is left pending.
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
		else
		{
			// If the user declined before, an explanation comes first. OK then asks the system
			// with the remembered code; Cancel or dismissal drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display UI and wait for user interaction.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog,
													  int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingTrackPosition = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The stored code is reused so onRequestPermissionsResult
										// can tell which sound type to set.
										ActivityCompat.requestPermissions(Audio621193.this,
												new String[]
														{
																Manifest.permission.
																		WRITE_EXTERNAL_STORAGE
														},
												pendingRequestCode);
										break;
									}
									default:
									{
										pendingRequestCode = -1;
										pendingTrackPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]
								{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
						requestCode);
			}
		}
	}

	/**
	 *	createBroadcastReceivers
	 *
	 * 	Build the various broadcast receivers then setup filters and broadcast
	 *  managers to get service updates.
	 *
	 *	@return void
	 */
	private void createBroadcastReceivers()
	{
		// Build and register for service broadcast.
		if (audioReceiver == null)
		{
			// Each block runs only when its receiver is null, so calling this on every onStart
			// registers each receiver once until onStop unregisters it. All go through
			// LocalBroadcastManager, so only broadcasts sent through that manager in this process
			// arrive.
			IntentFilter serviceFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, serviceFilter);
		}

		// Build and register for ringtone setter broadcast.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Build and register for playlist manager service broadcast.
		if (playlistReceiver == null)
		{
			// These actions carry the Audio621193 prefix, the same one used by the LOAD, SAVE and
			// EXPAND intents in loadPlaylist, savePlaylist and expandPlaylist.
			IntentFilter plFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, plFilter);
		}

		// Build and register for cache service broadcast.
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
	}

	/**
	 *	getEventName
	 *
	 * 	Build the event name for this activity type.
	 *
	 * 	@param void
	 * 	@return String
	 */
	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 *	playTrack
	 *
	 *	Start playback for the track at the specified index.
	 *
	 * 	@param int position
	 * 	@return void
	 */
	private void playTrack(int position)
	{
		// The activity's playlist is moved to the index first and then handed to the service, so
		// both agree on the current track before the PLAY intent arrives.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter. With no adapter, or no item at that position,
		// nothing is started.
		AudioItem item = (adapter != null)?(AudioItem)adapter.getItem(position):null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// Playback starts at the beginning of the track, with the service's own auto-start
				// turned off.
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", position);
				// Starting the service, not only binding it, keeps it running after onStop
				// unbinds.
				startService(intent);

				// Dropping the cached title view makes the title check in refreshPlaybackUi pass,
				// so the new track's now-playing text replaces the old title.
				trackTitleView = null;
				// If the service is not bound yet, it is bound here, and onServiceConnected
				// refreshes the UI once it connects.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackUi();
			}
		}
	}

	/**
	 *	getPrefs
	 *
	 *	Retrieve SharedPreferences for the app.
	 *
	 *	@param void
	 * 	@return SharedPreferences
	 */
	private SharedPreferences getPrefs()
	{
		// The mode settings live in a named preferences file, separate from the activity-scoped
		// preferences that hold the list position.
		return getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 *	getRepeatMode
	 *
	 * 	Get the current playback repeat mode.
	 *
	 * 	@param void
	 * 	@return RepeatMode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// loadSavedRepeatMode returns OFF when nothing was saved, so the playlist, service and OFF
		// fallbacks below apply only when getPrefs gives null.
		repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 *	getShuffleMode
	 *
	 * 	Get the current playback shuffle mode.
	 *
	 * 	@param void
	 * 	@return ShuffleMode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// loadSavedShuffleMode returns SEQUENTIAL when nothing was saved, so the fallbacks below
		// apply only when getPrefs gives null.
		shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 *	loadSavedRepeatMode
	 *
	 * 	Load the previous saved repeat mode.
	 *
	 * 	@param void
	 * 	@return RepeatMode
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A saved name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.
					getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 *	loadSavedShuffleMode
	 *
	 * 	Load the previous saved shuffle mode.
	 *
	 * 	@param void
	 * 	@return ShuffleMode
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Read from the PLAYLIST_MODE key. A name that is not a ShuffleMode constant makes
			// valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
					getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 *	restoreScrollPosition
	 *
	 * 	Read the list index for the list of tracks and scroll to saved position.
	 *	@param void
	 * 	@return void
	 */
	private void restoreScrollPosition()
	{
		// Activity-scoped preferences written by saveScrollPosition; the index is 0 when nothing
		// was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			// Try to scroll to last position.
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 *	saveScrollPosition
	 *
	 *	Save the list index for the list of tracks and the playlist state.
	 *
	 * 	@param void
	 * 	@return void
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved. NO_POSITION, as with an empty list, is stored
			// as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = (index != RecyclerView.NO_POSITION)?index:0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);

					if (playlist != null)
					{
						// The player state and current index are stored next to the list index,
						// under playerState and currentTrack.
						edit.putString("playerState",
								playlist.playerState.name());
						edit.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					edit.commit();
				}
			}
		}
	}

	/**
	 *	isPlayingCurrentPlaylist
	 *
	 *	Return true if the playlist managed by this activity is the same
	 * 	playing in the playback service.
	 *
	 *	@param void
	 * 	@return boolean
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both exist and the service's playlist is the same playlist as this one.
		// Many handlers use it to choose between driving the service and only moving the local
		// list.
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 *	canWriteSettings
	 *
	 * 	Return true if the device SDK is less than Marshmallow or if write
	 * 	settings permission is allowed.
	 *
	 * 	@param void
	 * 	@return boolean
	 */
	private boolean canWriteSettings()
	{
		// Below Android M there is no WRITE_SETTINGS grant to check, so writing counts as allowed.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
				Settings.System.canWrite(this):true);
	}

	/**
	 *	hasTelephony
	 *
	 * 	Return true if the device has telephony services.
	 *
	 * 	@param void
	 * 	@return boolean
	 */
	private boolean hasTelephony()
	{
		boolean hasPhone = false;

		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having a phone. With one,
		// PHONE_TYPE_NONE means no phone, which hides the ringtone menu entry and blocks setting a
		// ringtone.
		if (tm != null)
			hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		else
			hasPhone = true;

		return hasPhone;
	}

	/**
	 *	isExternalStorageMounted
	 *
	 *	Return true if the external storage media is mounted.
	 *
	 *	@param void
	 *	@return boolean
	 */
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED passes, so a read-only mount counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 *	onCreateTrackContextMenu
	 *
	 *	Implementation of interface PlaylistAdapter.ContextMenuListener.
	 *
	 *	@param ContextMenu menu
	 * 	@param int playlistPosition
	 *	@return void
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int playlistPosition)
	{
		// Each entry's group id names the action and its item id carries the playlist position;
		// onContextItemSelected decodes both. Nothing is added for an invalid position.
		if ((playlist != null) && playlist.isValidIndex(playlistPosition))
		{
			AudioItem item = playlist.getItem(playlistPosition);
			if (item != null)
			{
				// Track info (group 6) is offered only when the item exists; otherwise a generic
				// header title is used.
				menu.setHeaderTitle(item.title);

				// Add a general "Track Info" menu item.
				menu.add(6, playlistPosition, 0,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled)
			{
				// The ringtone entry also needs telephony, while notification and alarm do not.
				if (hasTelephony())
				{
					menu.add(1, playlistPosition, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, playlistPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, playlistPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, playlistPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 *	setTrackAsSound
	 *
	 *	Start the service that sets a track as ringtone, notification sound
	 *	or alarm.
	 *
	 * 	@param int position
	 *	@param type a sound type, as in RingtoneManager.TYPE_ALARM.
	 *	@return void
	 */
	private void setTrackAsSound(int position, int type)
	{
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and telephony for ringtones. Each failure shows a toast and starts nothing.
		if (isExternalStorageMounted())
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item =
					(playlist.isValidIndex(position))?playlist.getItem(position):null;
			if (item != null)
			{
				// Don't process streaming audio. We can't download or convert them.
				if (item.type.isLiveStream())
				{
					String typeName = getSoundTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// We can't set a ringtone unless there is a phone.
				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
				{
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// Spawn a service to process and save the track.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				// The service receives the item, the playlist's folder and the RingtoneManager
				// type. Its outcome comes back as RINGTONE_SET or ERROR broadcasts to
				// SetRingtoneReceiver.
				serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE", type);
				startService(serviceIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 	showConfirmDialog
	 *
	 * 	Display an information dialog and wait for response.
	 *
	 *	@param String message
	 *	@param DialogInterface.OnClickListener listener
	 *	@param DialogInterface.onCancelListener cancelListener
	 * 	@return void
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument. Back or an
		// outside touch goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 *	onRequestPermissionsResult
	 *
	 *	Callback for Permission Requests.
	 *
	 *	@param int requestCode
	 *	@param String[] permissions
	 *	@param int[] grantResults
	 *	@return void
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestSoundPermission, and the position comes from
		// pendingTrackPosition, set before the prompt. A denial or an empty result array sets
		// nothing.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackPosition,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackPosition,RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Other codes go to the parent. The pending request is cleared below in every
				// case.
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 *	loadPlaylist
	 *
	 * 	Ask the playlist manager to load the saved playlist file if it is
	 * 	not older than maxAge.
	 *
	 * 	@param long maxAge
	 * 	@return void
	 */
	private void loadPlaylist(long maxAge)
	{
		// Load saved playlist file info.
		Intent loadIntent = new Intent(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.action.LOAD", null, this,
				Audio621193_PlaylistManager.class);
		// savePlaylist, expandPlaylist and the load intent in onContextItemSelected use the same
		// file name, so they all read and write one saved playlist.
		loadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621193_playlist.json");
		// onCreate passes 86400000 ms (24 hours), or 0 when track info is showing or pending;
		// onRestart passes 86400000 ms.
		loadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS",  maxAge);
		startService(loadIntent);
	}

	/**
	 *	showTrackInfo
	 *
	 *	Store the info for a track and display it in a dialog.
	 *
	 *	@param AudioItem item
	 *	@param ShoutcastInfo info
	 *	@return void
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch is over once this runs, so the task and pending item are dropped first. From
		// here on, cancelling dialog 3 has nothing to cancel.
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			// Posted to handler so that removeDialog, the string building and showDialog run on
			// the handler's thread, whatever thread delivered the metadata.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removes the progress dialog 3 before the info dialog 2 opens.
					removeDialog(3);

					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by reference, so only that shared empty
					// instance counts as no info.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String lf = System.getProperty("line.separator");
						// Example: item title "Radio One" and stream title "Live Set" give "Radio
						// One", two line separators, then "Live Set".
						if (info.getTitle().length() > 0)
							trackInfoTitle = item.title + lf + lf + info.getTitle();
						else
							trackInfoTitle = item.title;

						int currCount = info.currentListeners;
						int uniqCount = info.uniqueListeners;
						int peakCount = info.peakListeners;
						int maxCount = info.maxListeners;
						int kbps = info.bitrate;

						// A non-zero status reads as online. The block joins the status, listener
						// counts, peak, maximum and bitrate, one per line, with no trailing
						// separator.
						shoutcast += ((info.status != 0)?getString(R.string.metadata_status_online):
								getString(R.string.metadata_status_offline)) + lf;
						shoutcast += getString(R.string.metadata_current_listeners,
								currCount, uniqCount) + lf;
						shoutcast += getString(R.string.metadata_peak_listeners, peakCount) + lf;
						shoutcast += getString(R.string.metadata_max_listeners, maxCount) + lf;
						shoutcast += getString(R.string.metadata_bitrate, kbps);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so those sections of dialog 2 are hidden
					// for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// onPrepareDialog fills the views from the fields above each time dialog 2 is
					// shown.
					showDialog(2);

					isNewMetadataHtml(item.uri);
				}
			});
		}
	}

	/**
	 *	clearTrackInfo, refreshTrackInfoFields, prepareTrackInfoDialog
	 *
	 *	The steps of showTrackInfo that the track-info helpers (Audio621193TrackInfoCallback, Audio621193ShowTrackInfoTask) call: drop the
	 *	finished fetch, reset the scroll offset, and get dialog 2 ready. onPrepareDialog fills
	 *	dialog 2 from the fields, so the last one has nothing more to do.
	 */
	void clearTrackInfo()
	{
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	void refreshTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
	}

	/**
	 *	getSoundTypeName
	 *
	 * 	Return a string with the name of one of the sound types.
	 *
	 *	@param int type
	 *	@return String
	 */
	private String getSoundTypeName(int type)
	{
		int  typeName;
		// Only the three RingtoneManager types used by the context menu have names; any other
		// value throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeName);
	}

	/**
	 *	isNewMetadataHtml
	 *
	 *	Return true if the html data is not the same as the last HTML set
	 *	flagged as bad.
	 *
	 * 	@param String html
	 * 	@return boolean
	 */
	private boolean isNewMetadataHtml(String html)
	{
		// Null html counts as not new. Any other string is new unless it equals lastBadHtml; for
		// example, with lastBadHtml null every non-null uri is new.
		boolean newData = (html != null);
		if (newData)
			newData = !html.equals(lastBadHtml);

		return newData;
	}

	/**
	 *	updatePlayPauseButtons
	 *
	 * 	Update the Play and Pause buttons with playing or paused visibility.
	 *
	 *	@param boolean playing
	 * 	@return void
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Play and pause are shown one at a time. A true flag counts only when the service is
		// playing this activity's playlist, so while another playlist plays, Play stays visible
		// here.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((isPlaying)?View.GONE:View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying)?View.VISIBLE:View.GONE);
	}

	/**
	 *	updateShuffleIndicator
	 *
	 *	Display the shuffle selection.
	 *
	 *	@param ShuffleMode shuffleMode
	 *	@return void
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			// SHUFFLE only recolours with activeColor and keeps the current icon. The other cases
			// reset the icon and use inactiveColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicatorShuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicatorShuffle.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicatorShuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 *	setPlaylistMode
	 *
	 *	Change the playlist and save the shuffle mode.
	 *
	 *	@param ShuffleMode mode
	 * 	@param String message
	 *	@return void
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// Shuffling reorders the local playlist at once; switching back to SEQUENTIAL only
			// changes the mode field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Change the service playlist mode to match ours.
		Playlist serviceList = (audioService != null)?audioService.getPlaylist():null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			// The service's list is shuffled separately only when it is a different object. If it
			// is the same instance, it was shuffled above and a second shuffle is skipped.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null)?!serviceList.isSameInstance(playlist):true))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE, which getShuffleMode reads first, so the choice outlives the
		// playlist object.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor  edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		// Menu selections pass null and show nothing; the indicator button passes a message.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 *	updateRepeatIndicator
	 *
	 *	Display the repeat mode selection.
	 *
	 *	@param RepeatMode repeatMode
	 *	@return void
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			// OFF uses the plain repeat icon in inactiveColor, ALL_TRACKS the same icon in
			// activeColor, and ONE_TRACK the repeat-one icon in activeColor.
			switch (repeatMode)
			{
				case OFF:
				{
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(
							ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	/**
	 *	setRepeatMode
	 *
	 *	Change the repeat mode and save the mode.
	 *
	 *	@param RepeatMode mode
	 *	@param String message
	 *	@return void
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service, the local playlist, the indicator and the REPEAT_MODE preference are all
		// updated, so getRepeatMode returns the new mode from preferences from then on.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor  edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 *	requestWriteSettingsPermission
	 *
	 *	Request permission to write system settings.
	 *
	 *	@param int requestCode
	 *	@param int trackPosition
	 *	@return void
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition)
	{
		// The pending request outlasts the trip to system settings; onActivityResult with code 50
		// picks it up.
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the system write-settings screen for this app's package.
								// The result comes back to onActivityResult with request code 50.
								Intent serviceIntent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								serviceIntent.setData(Uri.parse(
									"package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
								startActivityForResult(serviceIntent, 50);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	/**
	 *	onActivityResult
	 *
	 *	Handle result of back action for write settings permission.
	 *
	 *	@param int requestCode,
	 *	@param int resultCode,
	 *	@param Intent data
	 *	@return void
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// After the settings screen, the stored request moves on to the storage-permission
			// step only if writing settings is now allowed and both pending values are set;
			// otherwise it is dropped.
			case 50:
			{
				// Handle permission for accessing system settings.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackPosition != -1))
						requestSoundPermission(pendingRequestCode, pendingTrackPosition);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}

				break;
			}
		}

		// Every result, code 50 included, also reaches the parent.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 	showToast
	 *
	 * 	Display a message using Toast.
	 *
	 * 	@param String message
	 * 	@return void
	 */
	private void showToast(String message)
	{
		// Null or empty messages are ignored. One Toast is created lazily and reused, with its
		// text replaced before each show.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * 	applyThemeColors
	 *
	 * 	Apply active and inactive colors to playback buttons, timers, etc.
	 *
	 * 	@param toolbarSwatch is the active color, or -1 to take it from
	 * 	the toolbar theme.
	 *
	 * 	@return void
	 */
	private void applyThemeColors(int toolbarSwatch)
	{
		// Apply colors to the playback controls and indicators.
		if (toolbarSwatch == -1)
		{
			// With -1, the active colour is the primary colour of the toolbar theme. If there is
			// no toolbar_theme attribute, the previous activeColor stays.
			int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarId != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,toolbarId));
		}
		else
			activeColor = toolbarSwatch;

		// The inactive colour starts equal to the active one and is derived from it when a toolbar
		// theme exists.
		inactiveColor = activeColor;

		int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,toolbarId), activeColor);

		// Play, pause, previous, next, the title and both time labels get the active colour. The
		// shuffle and repeat indicators start with the inactive colour until
		// updateShuffleIndicator and updateRepeatIndicator recolour them.
		ImageView playBtn = (ImageView)findViewById(R.id.play);
		if (playBtn != null)
			playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if (pauseBtn != null)
			pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		ImageView prevBtn = (ImageView)findViewById(R.id.prev);
		if (prevBtn != null)
			prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextBtn = (ImageView)findViewById(R.id.next);
		if (nextBtn != null)
			nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView trackTimeText = (TextView)findViewById(R.id.time_total);
		if (trackTimeText != null)
			trackTimeText.setTextColor(activeColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio621193_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker, with the "material" key, whether a parent screen is
		// reachable.
		return Audio621193.parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Registered for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService in
	 * createBroadcastReceivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
	 * one, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// playlistMatchesService is computed before the playlist field is replaced, so it
			// compares the service with the old playlist. It is true when the service holds no
			// playlist and false when there is no service.
			if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The saved playlist was loaded so populate the array adapter.
				boolean playlistMatchesService =
					((audioService != null) &&
						((audioService.getPlaylist() != null) ?
							audioService.getPlaylist().isSamePlaylist(playlist) : true));

				// The modes come from preferences first, so the saved choices override whatever
				// the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621193_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync copies the service's current index and playback state into the new
					// list before the list is drawn.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the adopted playlist back through the manager.
					savePlaylist();

					if (playlistMatchesService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// If the service is paused on this playlist, the time label starts blinking.
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so the tracks are built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist was expanded so populate the array adapter.
				boolean playlistMatchesService =
					((audioService != null) &&
						((audioService.getPlaylist() != null) ?
							audioService.getPlaylist().isSamePlaylist(playlist) : true));

				// Same adoption as the loaded case but without savePlaylist, since the expand
				// request already carried SAVE_AFTER_EXPANDING set to true.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621193_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatchesService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner started by expandPlaylist stops whether or not a playlist came back.
				stopRefreshProgress();
			}
			else if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect. A status string that is not a PlaylistStatus
				// name makes valueOf throw.
				String status = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus trackServiceStatus = PlaylistStatus.valueOf(status);
					switch (trackServiceStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 *	syncWithServicePlaylist
	 *
	 *	Copy the playback position and state of the service playlist to a new
	 *	playlist and hand it to the playback service.
	 *
	 *	@param Playlist newPlaylist
	 *	@return void
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service has no playlist,
		// the new one is simply handed over below.
		if ((audioService != null) && (newPlaylist != null))
		{
			// Copy important playback params from service.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// When the service list matches this activity's playlist field, the index is left
				// alone and only the playback state is copied below. Both callers pass that same
				// field in as newPlaylist.
				if (!servicePlaylist.matches(playlist))
				{
					// Leave the service alone if the playlists don't match.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's reported index is trusted only if its item is the item the
					// service calls current. Example: srvIndex is 3, but the current item sits at
					// 5 in newPlaylist; indexOf returns 5, or the uri search finds it if item
					// equality fails.
					int srvIndex = servicePlaylist.getCurrentIndex();
					if ((srvIndex == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(srvIndex),
							audioService.getCurrentItem())))
					{
						// Can't find a item at our reported
						// index so try to match by item.
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							srvIndex = newPlaylist.indexOf(item);
							if (srvIndex == -1)
								srvIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							srvIndex = -1;
					}

					// An index of -1, or one out of range, leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(srvIndex))
						newPlaylist.setCurrentIndex(srvIndex);
				}

				// The playback state is copied whenever the service has a playlist, including when
				// it matches the playlist field.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Update the service playlist with ours.
			audioService.setPlaylist(newPlaylist);
			// The service now holds newPlaylist and will start from position 0.
			audioService.startPosition = 0;
		}
	}

	private void savePlaylist()
	{
		// Save the playlist file.
		Intent saveIntent = new Intent(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.action.SAVE", null, this,
				Audio621193_PlaylistManager.class);
		saveIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621193_playlist.json");
		// The manager reads the playlist from its static current slot, so the slot must be set
		// before the SAVE intent starts.
		Audio621193_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder whose serviceRef gives the service object. The result
			// may be null, so the steps below check it.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled below.
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist  servicePlaylist = audioService.getPlaylist();
					// A missing or empty service playlist is replaced by this one, without
					// starting playback.
					if ((servicePlaylist == null) ||
							(servicePlaylist.size() == 0))
					{
						// Hand our playlist to the service if it has none
						// or the existing one has no tracks.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The playlist in audioService is the same as this one
						// so use the service playlist for ours.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}

					// Start playback of a specific track if one was supplied.
					if (autoPlayTrack >= 0)
					{
						// An explicit track takes priority over the pending request for track 0,
						// and both are consumed here. This covers the service arriving after the
						// playlist; refreshPlaylistView covers the other order, and unlike there,
						// playback here starts without checking the service state.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else
					{
						// Start playback if it was requested.
						if (autoPlayPending)
						{
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Sets the cache's current file, merges the activity's own cache file into it, then
			// starts a sync. The sync runs only if the playlist already exists.
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;

			// Read the persisted cache files.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio621193_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The bind flag and the cacheConnection field are both cleared.
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 *	CacheSyncTask
	 *
	 *	Task to synchronize the playlist items with their state in the audio
	 *	file cache.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. The background thread reads the activity's fields
		 * through it.
		 */
		Audio621193 activity;

		/**
		 * Returns true when any cache flag or state changed, which makes onPostExecute redraw the
		 * list.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			Playlist taskPlaylist = activity.playlist;
			if ((taskPlaylist != null) && (activity.cacheService != null))
			{
				boolean cacheAllowed = CachePolicy.isCacheEnabled();
				boolean allowDownload = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// The service's current item counts only if the service is playing this
					// playlist; otherwise AudioItem.empty() is used, so no row is treated as
					// current.
					boolean bound = (taskPlaylist.isSamePlaylist(activity.audioService.getPlaylist()));
					AudioItem  playlistItem = (bound)?activity.audioService.getCurrentItem():AudioItem.empty();

					// Sync the playlist items with their status in the cache.
					int size = taskPlaylist.size();
					for (int i = 0; (i < size); i++)
					{
						// Checked for each item, so cancel(true) from startCacheSync or onStop
						// ends the loop between items.
						if (isCancelled())
							break;

						AudioItem item = taskPlaylist.getItem(i);
						if (item != null)
						{
						 	// If the item is flagged but not in cache, remove its flag.
							String url = item.uri;
							// isCurrentItem marks the item the service is currently on.
							boolean isCurrentItem = item.matches(playlistItem);
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A pinned entry stays pinned only if caching is enabled, it has a
								// file name, and the file exists. For example, a pinned entry
								// whose file was deleted loses its pin.
								if (cacheItem.pinned)
								{
									// Check if the item is in the cache and flagged.
									boolean inCache = ((cacheAllowed) &&
										(activity.cacheService != null));
									if (inCache)
									{
										inCache = ((inCache) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0));
									}

									// Validate the audio file name.
									if (inCache)
										inCache = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
									if (!inCache)
									{
										// Not in cache so remove its flag.
										activity.cacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else
								{
									// The item is cached but not flagged so check if it is fully downloaded.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Downloaded but unpinned: a file that exists earns the
										// pin, and a missing one resets the state to NONE. Both
										// count as a change.
										boolean inCache = ((cacheAllowed) &&
											(activity.cacheService != null));
										if (inCache)
										{
											inCache = ((inCache) && (cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0));
										}

										// Validate the audio file name.
										if (inCache)
											inCache = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
										if (inCache)
										{
											// Fully loaded and in cache so raise its flag.
											activity.cacheService.setItemFlag(url, true);
										}
										else
										{
											// Fully loaded but not in cache so remove its flag.
											activity.cacheService.setItemState(url,
												CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}

								// With downloads allowed, a QUEUED remote item that is not a live
								// stream is requested again, which alone does not mark a change. A
								// PLAYING or STREAMING entry that is not the service's current
								// item of this playlist is set to STOPPED.
								if (allowDownload && (cacheItem.state == CacheItem.CacheState.QUEUED))
								{
									// Request fetch for item in QUEUED state.
									if ((item.isRemote()) && (!item.type.isLiveStream()))
										activity.cacheService.requestDownload(item.uri);
								}
								else if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
									(cacheItem.state == CacheItem.CacheState.STREAMING))
								{
									// Item is streaming but not the one being played.
									if ((!bound) || (!isCurrentItem))
									{
										activity.cacheService.setItemState(url,
											CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged otherwise.
							if (bound && isCurrentItem)
							{
								// Update the item in the cache with playback state.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemState(url,
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Sync the playlist items with their status in the cache.
					int size = taskPlaylist.size();
					// Without a playback service only the pin checks run; no playback states are
					// written.
					for (int i = 0; (i < size); i++)
					{
						if (isCancelled())
							break;

						AudioItem item = taskPlaylist.getItem(i);
						if (item != null)
						{
							// If the item is flagged but not in cache, remove its flag.
							String url = item.uri;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// Check if the item is in the cache and flagged.
									boolean inCache = ((cacheAllowed) &&
										(activity.cacheService != null));
									if (inCache)
									{
										inCache = ((inCache) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0));
									}

									// Validate the audio file name.
									if (inCache)
										inCache = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
									if (!inCache)
									{
										// Not in cache so remove its flag.
										activity.cacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else
								{
									// The item is cached but not flagged so check if it is fully downloaded.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean inCache = ((cacheAllowed) &&
											(activity.cacheService != null));
										if (inCache)
										{
											inCache = ((inCache) && (cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0));
										}

										// Validate the audio file name.
										if (inCache)
											inCache = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
										if (inCache)
										{
											// Fully loaded and in cache so raise its flag.
											activity.cacheService.setItemFlag(url, true);
										}
										else
										{
											// Fully loaded but not in cache so set not in cache.
											activity.cacheService.setItemState(url,
												CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			else if (taskPlaylist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the UI thread. A cancelled run or an unchanged cache leaves
			// the list as it is.
			Boolean modified = (Boolean)result;
			if ((!isCancelled()) && (modified == true) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetTrackTimeBlink()
	{
		// Stops blinking and leaves the label visible, whatever phase the blink was in.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *	refreshPlaybackUi
	 *
	 *	Refresh the indicators and controls for playback status.
	 *
	 *	@param void
	 *	@return void
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call; without it nothing else here runs.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// If our playlist is the one that is bound to the playback service
			// then display playback status for the current track.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				// This playlist is the one in the service, so the controls follow the service's
				// track.
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Update the UI for the current track.
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no title view is cached, no status text
					// exists, or the text shows no_track, so an error message already shown is
					// kept.
					if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						// Display the title of the current track.
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A value of -1 from the service shows 0:00; the duration below follows the
					// same rule.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
						setTotalTime("0:00");

					// Starts the one-second poll only while playing; progressUpdater stops
					// re-posting once playback ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Implement the seek controller change listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						// Not in use.
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						// Not in use.
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
																	int progress,
																	boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is the one playing.
						// The label follows the thumb either way.
						if (fromUser && (audioService != null))
						{

							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The playlist is not the one playing so reset UI.
				seekBar.setEnabled(false);
				// Another playlist, or none, is in the service. The controls are disabled and
				// reset, and the list is redrawn.
				seekBar.setProgress(0);

				// Update the playing indicators.
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTrackTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void expandPlaylist()
	{
		// A fresh playlist with the current modes and this class as owner becomes the manager's
		// current playlist before the EXPAND intent starts. The intent carries the resource array
		// ids, the save file name and SAVE_AFTER_EXPANDING true, and the answer arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent playlistIntent = new Intent(
				"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621193.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio621193_PlaylistManager.class);

		// Build a playlist owned by this activity.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio621193/playlist_1068823_417767_621193";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio621193_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio621193_track_files);
		playlistIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio621193_track_titles);
		playlistIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio621193_track_descriptions);
		playlistIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio621193_track_types);
		playlistIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621193_playlist.json");
		playlistIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// The spinner waits for the options menu if it is not built yet. PLAYLIST_EXPANDED or
		// ERROR_EXPANDING stops it.
		startRefreshProgress();
	}

	/**
	 *	startCacheSync
	 *
	 *	Run the cache sync task once both the cache service and the playlist are
	 *	there. A sync still running for an earlier playlist is cancelled first.
	 */
	private void startCacheSync()
	{
		// Called both from the cache connection and from refreshPlaylistView, so the task starts
		// on whichever of the two calls comes last.
		if ((cacheService != null) && (playlist != null))
		{
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private void refreshPlaylistView()
	{
		// Does nothing before onCreate sets up the recycler.
		if (recyclerView == null)
			return;

		// Attach the adapter or update its playlist.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once; later calls only hand it the current playlist.
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio621193);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter)adapter).setPlaylist(playlist);
		}

		// Scroll to the last saved position.
		restoreScrollPosition();
		// Every playlist change starts a new cache sync and cancels any sync still running.
		startCacheSync();

		if ((playlist != null) && (audioService != null))
		{
			// Start playback of the track if one is requested to start.
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatchesService =
						(playlist.isSamePlaylist(audioService.getPlaylist()));
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. For example, a service already playing any track keeps playing, and
				// the request is dropped.
				if (audioService.isStopped() ||
					(audioService.isPaused() && (!playlistMatchesService)))
				{
					playTrack(autoPlayTrack);
				}

				// The request is consumed even when playback was not started.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			{
				// Start playback of the first track if that was requested.
				if (autoPlayPending)
				{
					boolean playlistMatchesService =
							(playlist.isSamePlaylist(audioService.getPlaylist()));
					if (audioService.isStopped() ||
						(audioService.isPaused() && (!playlistMatchesService)))
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Registered for the cache STATUS_CHANGE broadcast in createBroadcastReceivers.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every playback broadcast is dropped unless the service is playing this activity's
			// playlist, so broadcasts about another playlist leave these controls alone.
			String action = intent.getAction();

			// Forget about all broadcasts if not playing this playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action))
			{
				// A missing or unknown STATE extra makes valueOf throw.
				final AudioService.PlaybackState serviceState = AudioService.PlaybackState.
					valueOf(intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE"));

				intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);

				switch (serviceState)
				{
					// Preparing shows the pause button and the new track's text, with the time
					// reset to zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTrackTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTrackTimeBlink();
						break;
					}
					// Stopped resets the time and buttons. The title is cleared unless it already
					// shows no_track, which is kept.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTrackTimeBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// Paused keeps the position on screen and starts the blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					default:
						break;
				}

				// Get the adapter with the drawing and binding controls.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only once refreshPlaybackUi has cached the seek bar.
				if (seekBar != null)
				{
					int time = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
			}
			else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update the status text with info about the current track.
				String text = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, new text becomes an empty title
				// unless the current title is no_track; for example, stopped with title "Song A"
				// and new text "Song B" gives "".
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action))
			{
				// Display the error message.
				String status = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
				// The error text replaces the title.
				if (status != null)
					setTrackTitle(status);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when no view is found, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void startRefreshProgress()
	{
		// If the menu is not built yet, the request is remembered and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag also drops a spinner request still waiting for the menu.
		startProgressWhenReady = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart registers the receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621193_activity_title);

		// Inflate tab bar for playback controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflates music_controls into the stub; if inflation yields null, the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Configure playback controls.
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		ImageButton prevView = (ImageButton)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setOnClickListener(this);

		ImageButton nextView = (ImageButton)findViewById(R.id.next);
		if (nextView != null)
			nextView.setOnClickListener(this);

		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);

		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (themeId == -1)
			themeId = AppInfo.getDefaultThemeId(this);

		// Get current playlist status info.
		boolean trackInfoPending;
		// Restores the dialog and status state. A fetch that was running (GettingTrackInfo) also
		// counts as pending track info.
		if (savedInstanceState != null)
		{
			trackInfoPending =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem =	(AudioItem)savedInstanceState.
				getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
				trackInfoPending = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is shown again right away.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// Determine if auto-starting a track was requested.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// Find out how we get our playlist.
		if (!Audio621193_PlaylistManager.isLoading(this))
		{
			// When the manager is not already loading, the resource arrays decide: expandable
			// tracks go through the saved-playlist load, and the rest are built here directly.
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio621193_track_types,
				R.array.Audio621193_track_files);

			if (this.playlistExpandable)
			{
				// Load the saved playlist.
				needRefreshAction = true;
				// The saved file is accepted if it is at most 86400000 ms (24 hours) old; with
				// track info showing or pending, 0 is passed instead.
				loadPlaylist((((!showingTrackInfo) && (!trackInfoPending)) ?
					86400000L : 0L));
			}
			else
			{
				// Create a playlist from static resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio621193/playlist_1068823_417767_621193";
				builder = builder.fromResources(this,
					R.array.Audio621193_track_files,
					R.array.Audio621193_track_titles,
					R.array.Audio621193_track_descriptions,
					R.array.Audio621193_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				// A static playlist is built and shown synchronously, without any request to the
				// manager.
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already loading. Expandability is computed only on a fresh start,
			// because a restored state already carries it, and the result arrives as a manager
			// broadcast.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio621193_track_types,
					R.array.Audio621193_track_files);
				needRefreshAction = this.playlistExpandable;
			}

			// The playlist is already expanding so display the spinner.
			if (Audio621193_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the current display rotation.
		Display display = ((WindowManager)getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Colours come from the theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Default leave is okay.
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Check to see if already bound with a playlist.
		if (!serviceBound && !serviceBinding)
		{
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
			// setup later.
			serviceBinding = true;
			Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null,
									   this, AudioService.class);
			intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way; the cache sync runs once it is connected.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Registers again the receivers that onStop unregistered.
		createBroadcastReceivers();

		refreshPlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the list position and playlist state.
		saveScrollPosition();

		this.retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a non-null fetch item is stored, and onCreate takes its presence as pending track
		// info.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the key is absent and restores as 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's last status decides: EXPANDED runs a new
		// expansion, SAVED reloads the file with the 86400000 ms limit, and other statuses do
		// nothing.
		if (this.playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio621193_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save an expandable playlist unless the playlist manager is busy.
		if (playlistExpandable)
		{
			// Skipped while the manager is busy.
			if (!Audio621193_PlaylistManager.isBusy(this))
				savePlaylist();
		}

		// Kill the task that syncs the playlist with the cache.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the playback service.
		if (serviceBound || serviceBinding)
		{
			// Unbinds even when a bind is still in flight, then clears both flags so the next
			// onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		resetTrackTimeBlink();
		if (blinkTimer != null)
			blinkTimer.stop();

		// The cached views are dropped. A null trackTitleView makes the next refreshPlaybackUi
		// rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;

		// Also clears a spinner request waiting for the menu.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
											   int toolbarTextColor)
	{
		// -1 leaves the control bar background alone. applyThemeColors treats a text colour of -1
		// as a request to use the toolbar theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout tabbar = (LinearLayout)findViewById(R.id.music_controls);
			if (tabbar != null)
				tabbar.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(toolbarTextColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled and the service reference dropped before the parent tears
		// down.
		if (this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is kept as an always-visible action with the share icon, or removed from the menu.
		if (shareActionVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Save the refresh menu item for UI changes.
		if (needRefreshAction)
		{
			// The refresh item is kept only for playlists that need it, and a spinner requested
			// before this point starts now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int id = 0;

		// Configure the selected shuffle mode option.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null)
		{
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;

				MenuItem subMenu = modeSubMenu.findItem(id);
				if (subMenu != null)
					subMenu.setChecked(true);
			}
		}

		// Configure the selected repeat mode option.
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null)
		{
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null)
			{
				// repeat_mode_off is preselected, so a mode outside the three cases still checks a
				// valid item.
				id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
				}

				MenuItem subMenu = modeSubMenu.findItem(id);
				if (subMenu != null)
					subMenu.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position is saved first, so refreshPlaylistView can scroll back to it
				// once the expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat changes need a playlist; without one, processed stays false and the item
				// reaches the parent.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
													  this, audioService.getClass());
					startService(serviceIntent);
				}
				processed = true;
				break;
			}
			case R.id.share:
			{
				String from = "";
				// The share text prefers the service's now-playing text, plus its item's uri if
				// shareable. Without a track it describes the playlist's current item, and as a
				// last resort it names the app.
				if ((audioService != null) && audioService.hasTrack())
				{
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) &&
							!name.equals(getString(R.string.no_track)))
					{
						from = getString(R.string.listening_to, name);
					}

					AudioItem serviceItem = audioService.getCurrentItem();
					if ((serviceItem != null) && serviceItem.hasShareableUri())
					{
						if (from.length() > 0)
							from += " ";
						from += serviceItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					from = describeTrack(playlist.getCurrentItem());

				if (from.length() == 0)
					from = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, from);
				startActivity(intent);

				processed = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// processed stays false for the shuffle items, so the parent handler is also
				// called for them.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
		}

		return ((processed || super.onOptionsItemSelected(item)));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateTrackContextMenu puts the playlist position in the item id and the action in the group
		// id. An id of -1 is passed to super.
		int listIndex = item.getItemId();
		if (listIndex == -1)
			return super.onContextItemSelected(item);

		Intent serviceIntent;

		switch (item.getGroupId())
		{
			// Group 6 stores the item and opens progress dialog 3; its onPrepareDialog starts the
			// fetch.
			case 6:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(listIndex);
					if (audioItem != null)
					{
 						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Group 11 downloads a remote item that is not a live stream and plays it when done.
			// The play intent is wrapped in a PendingIntent and carries a second PendingIntent
			// that reloads the saved playlist.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(listIndex);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Separate RequestCodes.next() values keep the two PendingIntents
						// distinct.
						int requestCode = RequestCodes.next();

						Playlist playlist = this.playlist;
						String title = audioItem.title;

						// Build an intent to play the item and pass extras as needed.
						Intent playIntent = new Intent(
							"com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID",
								playlist.id);
						}
						playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX",
							Audio621193_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", title);

						// Build an intent that loads the saved playlist.
						Intent loadIntent = Audio621193_PlaylistManager.createLoadIntent(this,
								"Audio621193_playlist.json");
						playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent intent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
						if (intent != null)
						{
							// Goes through the bound cache service when there is one, otherwise
							// through a DOWNLOAD intent with AUTOPLAY true and the play intent
							// attached.
							if (cacheService != null)
								cacheService.enqueueDownload(audioItem.uri, false, true, intent);
							else
							{
								serviceIntent = new Intent(
									"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(
									"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT",
									intent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Group 12 downloads only; through an intent, AUTOPLAY is false.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(listIndex);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							serviceIntent = new Intent(
								"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(
								"com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else
							cacheService.requestDownload(audioItem.uri);
					}
				}
				break;
			}
			// Group 13 cancels a download and needs the bound cache service; without it nothing
			// happens.
			case 13:
			{
				if ((this.playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = this.playlist.getItem(listIndex);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
			{
				this.playTrack(listIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing.
			case 16:
			{
				if ((audioService != null) && (this.playlist != null))
				{
					boolean playing = ((this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
											 (this.playlist.isCurrentIndex(listIndex)));
					if (playing)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (this.playlist != null))
				{
					boolean playing = ((this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
											 (this.playlist.isCurrentIndex(listIndex)));
					if (playing)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			// Group 18, for the playing track, seeks to 0 and stores 0 for its uri in the cache;
			// for another row only the cache value is set. Rows are redrawn when either happened.
			case 18:
			{
				boolean dataMismatch = false;
				if ((audioService != null) && (this.playlist != null))
				{
					boolean playing = ((this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
											 (this.playlist.isCurrentIndex(listIndex)));
					if (playing)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						// Reset the track in the item cache.
						if (cacheService != null)
						{
							String url = this.playlist.getItemUri(listIndex);
							cacheService.setItemInt(url, 0);
						}
						dataMismatch = true;
					}
					else if (cacheService != null)
					{
						// Update cache for selected episode without selecting it.
						String url = this.playlist.getItemUri(listIndex);
						cacheService.setItemInt(url, 0);
						dataMismatch = true;
					}

					if (dataMismatch)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Group 19 deletes the cached file, either directly or with a DELETE intent.
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(listIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							// Ask the cache service to delete the cached file.
							serviceIntent = new Intent(
								"com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// For groups 1 to 3, without write-settings permission the settings screen comes
			// first; otherwise the request goes straight to the storage check. The group id
			// doubles as the request code.
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(1, listIndex);
					else
						requestWriteSettingsPermission(1, listIndex);
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(2, listIndex);
					else
						requestWriteSettingsPermission(2, listIndex);
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(3, listIndex);
					else
						requestWriteSettingsPermission(3, listIndex);
				}
				break;
			}
			// Group 4 shares text for this row, with the app name as the fallback.
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem displayItem = this.playlist.getItem(listIndex);
						if (displayItem != null)
						{
							String from = describeTrack(displayItem);
							if (from.length() == 0)
								from = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, from);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progressDialog;

		// These are managed dialogs: this runs once per id until removeDialog, while
		// onPrepareDialog runs on every show.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder  builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear showingTrackInfo, which onSaveInstanceState
							// stores and onPrepareDialog checks.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
					create();

				break;
			}
			case 3:
			{
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog kills the fetch and removes dialog 3, so its next
				// show builds a new one. With no task running, the dialog is only cancelled.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Kill the task used to get track meta data.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, shoutcast, description) is shown with its
				// heading and divider when its field is non-empty, and hidden otherwise. The title
				// falls back to track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleView = (TextView)trackInfoView.
							findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))?
							trackInfoTitle:getString(R.string.track_has_no_title));

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.
							findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.
							findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.
							findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Scroll the track info after it is set.
							final ScrollView scrollView = (ScrollView)trackInfoView.
									findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text is laid out. It
							// is restored only when there is a description.
							if (scrollView != null)
							{
								// Reset the track info scroller on the UI thread.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				// Dialog 3 starts a fetch each time it is shown. Live streams go to
				// HtmlMetadataTask unless their uri equals lastBadHtml, assets go to
				// AssetInfoTask, and everything else goes to StreamMetadataTask.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewMetadataHtml(item.uri))
						{
							this.pendingTrackInfoItem = item;

							HtmlMetadataTask.TrackListener listener = new Audio621193MetadataListener(this, item);

							HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
							metadataTask = htmlTask;
							htmlTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, ShoutcastInfo.empty());
						break;
					}

					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new Audio621193TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try
						{
							// The asset path is folder/uri when the playlist has a non-empty
							// folder, else the uri alone; for example, folder "tracks" and uri
							// "a.mp3" open "tracks/a.mp3".
							String url = item.uri;
							String folder = (playlist != null)? playlist.folder: null;
							String path = ((folder != null) && !"".equals(folder))?
									folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened ends the fetch: the task and item are
							// dropped, and the toast and dialog removal are posted to the handler.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										Toast.makeText(Audio621193.this,
												R.string.unable_to_get_track_metadata,
												Toast.LENGTH_LONG).show();
										removeDialog(3);
									}
								});
							}
						}
						break;
					}

					StreamMetadataTask streamTask = new StreamMetadataTask(listener);
					metadataTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				}
				else
				{
					// With no item to fetch, the dialog is removed and an error toast is shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								Toast.makeText(Audio621193.this,
											R.string.unable_to_get_track_metadata,
											Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getStopAction(),
														  null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.play:
				{
					// Play hands this playlist to the service and plays its current index, or 0
					// with no playlist, even if the service was on another playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent serviceIntent = new Intent(audioService.getPlayAction(),
														  null, this, audioService.getClass());
						serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX",
							(playlist != null)?playlist.getCurrentIndex():0);
						serviceIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.next:
				{
					// Next and previous go through the service only when it is playing this
					// playlist. Otherwise only the local current index moves and the list redraws,
					// with nothing played.
					if (isPlayingCurrentPlaylist())
					{
						Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.prev:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
														  null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, pressing
					// from OFF repeats the current song.
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 *	onItemClick
	 *
	 *	Notify the activity that an item has been selected in the recycler view.
	 *
	 *	@param int position
	 *	@return void
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

}
