package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service the Audio6211NN screens drive. Screens bind it (action audio.action.START) and
 * read it back through LocalBinder; commands come as started intents whose actions are the
 * get*Action() strings, with the extras TRACK_INDEX and PLAYER_TYPE, and for "download then play"
 * PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE and PLAYLIST_LOAD_INTENT (a PendingIntent that has the
 * screen's manager load the list; the manager hands it over through onPlaylistLoaded).
 * Tracks play with MediaPlayer: asset tracks from folder/uri of the app's assets, a remote file that
 * the screens' cache (AudioCacheService's registered PlaylistAdapter.CACHE_FILENAME) holds from the
 * cached copy, anything else from its URL. State changes go out as local broadcasts
 * (CATEGORY_DEFAULT): STATE_CHANGED {STATE, PLAYER_TYPE}, POSITION_CHANGED {SEEK_POSITION},
 * NOW_PLAYING_TEXT_CHANGED {NOW_PLAYING_TEXT}, TRACK_CHANGED, ERROR {ERROR_MESSAGE}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.Drarorex.DJPONGPONGREMIXTERBAIK.";
	private static final String ACTION_PREFIX = PREFIX + "audio.action.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_player";

	/** The running service (main thread only), reached by the managers' static hand-off. */
	private static AudioService instance;

	/** Where (ms) the next track that starts begins; used once, then 0 again. */
	public int startPosition;

	private Playlist playlist;
	/** Play the pending track as soon as its manager hands its playlist over. */
	private boolean autoStart;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private BroadcastReceiver managerReceiver;

	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	private int playerType;
	private String nowPlayingText = "";

	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;

	public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
	public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
	public String getStopAction() { return ACTION_PREFIX + "STOP"; }
	public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
	public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** False: a track waiting for its playlist is not started when the manager hands the list over. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The player's position in ms, -1 when no track is prepared. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, -1 when no track is prepared or it has none (a live stream). */
	public int getDuration() {
		int duration = hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	/** The track in the player or, with none, the playlist's current one. */
	public AudioItem getCurrentItem() {
		if (currentItem != null) {
			return currentItem;
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** A track is prepared in the player (playing or paused). */
	public boolean hasTrack() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isStopped() { return state == PlaybackState.Stopped; }
	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }

	/** The track comes over the network (a live stream or a remote file not in the cache). */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** A manager loaded a playlist (any thread); the running service takes it as described at takeOver. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A manager expanded a playlist (any thread). */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.takeOver(playlist);
				}
			}
		});
	}

	/**
	 * Plays the pending track of a list loaded for it; otherwise the list is kept when none is held,
	 * and a list with the id of the held one replaces it, keeping the current track.
	 */
	private void takeOver(Playlist newPlaylist) {
		if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
			int index = pendingIndex;
			boolean start = autoStart;
			clearPending();
			setPlaylist(newPlaylist);
			if (start) {
				play(index);
			}
		} else if (playlist == null) {
			setPlaylist(newPlaylist);
		} else if (playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist) && newPlaylist.size() > 0) {
			AudioItem item = getCurrentItem();
			if (item != null) {
				int index = newPlaylist.indexOf(item);
				if (index == -1) {
					index = newPlaylist.indexOfUri(item.uri);
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			setPlaylist(newPlaylist);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			onPlayIntent(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			clearPending();
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				playlist.next(Playlist.AdvanceReason.MANUAL);
				moved(index);
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				playlist.previous();
				moved(index);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		clearPending();
		releasePlayer();
		currentItem = null;
		stopForeground(true);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Not held: the manager loads the list and hands it over, then the track plays.
			awaitPlaylist(intent, playlistId, index);
			return;
		}
		clearPending();
		play(index);
	}

	private void awaitPlaylist(Intent intent, String playlistId, int index) {
		clearPending();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		autoStart = true;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setNowPlayingText(title);
		}
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (pendingPlaylistId != null) {
						clearPending();
						broadcastError(getString(R.string.error_no_playlist));
					}
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(managerReceiver, filter);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (loadIntent == null) {
				throw new PendingIntent.CanceledException();
			}
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			clearPending();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void clearPending() {
		pendingPlaylistId = null;
		pendingIndex = -1;
		autoStart = false;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * Plays the playlist's track at index (-1: its current track). A paused track is resumed, one
	 * that is already preparing or playing goes on.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (!isStopped() && AudioItem.areSame(item, currentItem)) {
			if (isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** After next/previous: the new track starts (the same one again if a repeat mode kept it) unless stopped. */
	private void moved(int oldIndex) {
		if (playlist.getCurrentItem() == null
				|| playlist.getCurrentIndex() == oldIndex && playlist.repeatMode == Playlist.RepeatMode.OFF) {
			return;
		}
		if (isStopped()) {
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		} else {
			startTrack();
		}
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Prepares the playlist's current track in a new player; onPrepared starts it. */
	private void startTrack() {
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		try {
			setDataSource(item);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The player holds its own copy of the descriptor.
				try {
					afd.close();
				} catch (Exception ignored) {
				}
			}
			return;
		}
		// The cache every screen makes current in AudioCacheService.
		AudioCacheMap cache = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
		if (!item.type.isLiveStream() && cache != null && cache.isCached(item.uri)) {
			player.setDataSource(cache.getFilePath(item.uri));
			return;
		}
		streaming = true;
		player.setDataSource(item.uri);
	}

	/** The player failed on item: it is dropped, the service stops and ERROR tells why. */
	private void fail(AudioItem item) {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play_track, item.title != null ? item.title : item.uri));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		int index = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.MANUAL);
		if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
			// The end of the list.
			stop();
		} else {
			startTrack();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(currentItem);
		}
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player) {
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
			broadcast(intent);
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		updateNotification();
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** Foreground with a notification while preparing or playing; paused keeps the notification only. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(state != PlaybackState.Paused);
		if (playlist != null) {
			builder.setContentText(playlist.title);
			if (playlist.ownerClassName != null) {
				// Back to the screen whose list plays.
				Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
						.putExtra("fromNotification", true)
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		Notification notification = builder.build();
		if (state == PlaybackState.Paused) {
			stopForeground(false);
			notificationManager.notify(R.id.audio_player_notification, notification);
		} else {
			startForeground(R.id.audio_player_notification, notification);
		}
	}
}
