/*
 * Runs one audio list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback, caching and sound settings through bound services and intents. onCreate either
 * builds the playlist from resource arrays or asks a playlist manager service to load or expand
 * it, and the result comes back as a local broadcast to PlaylistManagerReceiver. That receiver
 * stores it in the shared playlist field, reconciles it with the audio service and refreshes the
 * rows. onStart binds the audio and cache services and registers four receivers, and onStop saves,
 * unbinds and unregisters them. Shuffle and repeat choices are persisted in a named preference
 * file, and those saved values take precedence when a playlist is built or loaded.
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

import com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioService.PlaybackState;
import com.Drarorex.DJPONGPONGREMIXTERBAIK.CacheItem.CacheState;
import com.Drarorex.DJPONGPONGREMIXTERBAIK.Playlist.AdvanceReason;
import com.Drarorex.DJPONGPONGREMIXTERBAIK.Playlist.PlaylistBuilder;
import com.Drarorex.DJPONGPONGREMIXTERBAIK.Playlist.PlaylistSource;
import com.Drarorex.DJPONGPONGREMIXTERBAIK.Playlist.RepeatMode;
import com.Drarorex.DJPONGPONGREMIXTERBAIK.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and refreshList passes it to
 * PlaylistAdapter as both the row-click listener and the context-menu listener, so row taps and
 * long presses land in onItemClick and onCreateTrackContextMenu.
 */
public class Audio621194 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  /**
   * Passing -1 means no explicit color: the primary color of the toolbar theme is used instead. If
   * the theme attribute is missing, activeColor keeps whatever it already held, which is the
   * field's initial value on the first call from onCreate. onToolbarSwatchReady calls this again
   * with the toolbar text color once it is known.
   */
  private void applyThemeColor(int color)
  {
      if (color == -1)
      {
          int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
          if (toolbarId != 0)
          {
              color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarId));
              activeColor = color;
          }
      } else {
          activeColor = color;
      }
      // inactiveColor starts equal to activeColor, so without a toolbar theme the shuffle and
      // repeat indicators are drawn in the same color as the other controls.
      inactiveColor = activeColor;
    int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarId != 0)
    {
        inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(activeColor);
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(activeColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    // The mode indicators always start in the inactive color here, and updateShuffleIndicator and
    // updateRepeatIndicator later switch them to the active color when a mode is on.
    if (shuffleView != null)
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(activeColor);
  }

  /**
   * This named file holds only REPEAT_MODE and PLAYLIST_MODE. The scroll position and player state
   * go to getPreferences instead, which is a separate file tied to this activity, so the two never
   * overwrite each other.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis for it
   * to judge the file's age. onCreate passes 86,400,000 ms (24 hours), or 0 while a track info
   * dialog is being restored. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.action.LOAD", null, this, Audio621194_PlaylistManager.class);
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621194_playlist.json");
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from the track resource arrays through the manager service and has it
   * saved afterwards. The builder output goes to the manager's static current playlist, not the
   * intent. The intent carries only the resource array ids and the file name. The finished list is
   * read back through getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621194_PlaylistManager.class);
    PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
    playlistBuilder.name = "Audio621194/playlist_1068823_417767_621194";
    playlistBuilder.source = PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = resolveShuffleMode();
    playlistBuilder.repeatMode = resolveRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    // The saved shuffle and repeat modes are resolved before the build, so the expanded list
    // starts with the user's last choices.
    Audio621194_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621194_track_files);
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621194_track_titles);
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621194_track_descriptions);
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621194_track_types);
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621194_playlist.json");
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh progress in the toolbar. The PLAYLIST_EXPANDED broadcast or an ERROR with
    // status ERROR_EXPANDING collapses it again through hideRefreshMenu.
    showRefreshMenu();
  }

  /**
   * Uses the same handover as expandPlaylist: the playlist to write is placed in the manager's
   * static slot and the intent names only the file. Called after a load completes and from onStop.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.action.SAVE", null, this, Audio621194_PlaylistManager.class);
    intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.FILENAME", "Audio621194_playlist.json");
    Audio621194_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the freshly loaded playlist to the audio service, keeping the service's current track where possible.
  private void mergeServicePlaylist(Playlist newPlaylist)
  {
    // Either argument being null leaves the service untouched. A service with no playlist skips
    // the index matching and simply receives the new list.
    if (audioService != null && newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // isLoggingEnabled is called before any comparison or index lookup, so everything after it
            // runs inside the merge.
            Playlist.isLoggingEnabled();
            // When the service's list matches the activity's current playlist field, no index is
            // carried over and only the playback state is copied. PlaylistManagerReceiver assigns
            // the field before calling here, so in that path newPlaylist is that same field.
            if (!servicePlaylist.matches(playlist)) {
                // A service playing some other playlist entirely keeps it; the method returns
                // without handing over the new list.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own current index is trusted only if its item is still the one
                // being played. Example: service at index 4 and getItem(4) equals the current
                // item, so the new list is set to index 4 directly.
                int index = servicePlaylist.getCurrentIndex();
                // Otherwise the playing track is searched for in the new list, first as an item
                // and then by URI. With nothing playing, or no match, the index stays -1, fails
                // isValidIndex, and the new list keeps its own current index.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null) {
                        index = newPlaylist.indexOf(playingTrack);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(playingTrack.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied so the rows of the new list show the same playing or
            // paused marker as the service.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
  }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as both listeners. Later calls swap in
        // the current playlist so the RecyclerView keeps its adapter instance.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621194);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll restore and cache sync run even when the playlist or service is missing.
        // startCacheSync checks for both itself.
        restoreScrollPosition();
        startCacheSync();
        // Without a bound service, any auto-play request stays pending. onServiceConnected then
        // plays it once the audio service connects.
        if (playlist == null || audioService == null) {
            return;
        }
        // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It plays only if
        // the service is stopped, or paused on a different playlist, so a paused session of this
        // same list is not restarted. Both auto-play flags are cleared either way, so it is tried
        // once.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    // Reconciles the cache records with this list once both the cache service and the list are there.
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // A pass still running is cancelled before a new one starts, so only the latest
            // reconciliation reports its result to onPostExecute. This runs from refreshList and
            // from the cache service connection, so whichever of the playlist and the cache
            // service arrives second triggers the pass.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // listIndex is written by saveScrollState and defaults to 0, the top of the list, when
        // nothing was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION is returned when no row is fully visible, for example on an empty list. It
        // is stored as 0 so restoreScrollPosition always gets a usable index.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The player state name and current track index are saved next to the scroll
                    // position. commit writes synchronously, which matters because this runs from
                    // onPause and before a refresh.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
  /**
   * The checks run in a fixed order and the first failure shows a toast and returns: external
   * storage mounted, playlist present, index valid, not a live stream, and telephony present when
   * a ringtone is wanted. Only then does SetRingtoneService receive the item, folder and type.
   */
  private void setAsSound(int trackIndex, int soundType) {
      if (!isExternalStorageMounted()) {
          // getSoundTypeName throws for any type other than the three RingtoneManager types, so
          // soundType must be one of those for these messages to be built.
          Toast.makeText(this,
                  getString(R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          return;
      }
      if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
      }
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
          return;
      }
      if (item.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream,
                  getSoundTypeName(soundType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
      }
      // Only the ringtone type needs telephony. Notification and alarm sounds are still allowed on
      // a device without a phone radio.
      if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
          return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(intent);
  }

  /**
   * The view is looked up lazily and cached. If the layout has no such view, the field stays null
   * and the lookup is simply retried on the next call.
   */
  private void setCurrentTimeText(String text)
  {
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * The new mode goes to the service, the activity's playlist, the indicator and the preference
   * file. resolveRepeatMode prefers the saved value, so this write decides the mode on the next
   * launch. A null or empty message, as the options menu passes, shows no toast.
   */
  private void setRepeatMode(RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void updateRepeatIndicator(RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color;
      // OFF uses the plain repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon
      // in the active color. ALL_TRACKS ends tinted with activeColor, because the filter applied
      // after the switch replaces the one set here.
      switch (repeatMode)
      {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        // Any other value draws the plain icon tinted inactive and returns before the common tint
        // below.
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The shuffled order is applied to both the activity's playlist and the service's. The service
   * copy is shuffled again only when isSameInstance reports it differs from the activity's.
   */
  private void setShuffleMode(ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      // Choosing SHUFFLE reorders the list on each call, so selecting it again reshuffles.
      // SEQUENTIAL only records the mode here.
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // With no activity playlist, the service copy is always shuffled. When both fields hold the
      // same object, it was already shuffled above and is not shuffled a second time.
      if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // The key is PLAYLIST_MODE, not a shuffle name. getSavedShuffleMode reads the same key, so
        // the two must change together.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void updateShuffleIndicator(ShuffleMode shuffleMode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      // SEQUENTIAL resets to the shuffle icon tinted inactive. SHUFFLE keeps the current drawable
      // and only tints it with the active color.
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both modes are resolved from the preference file first, so the indicators show the persisted
   * choice even before any playlist or service exists.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(resolveShuffleMode());
    updateRepeatIndicator(resolveRepeatMode());
  }

  private void setTotalTimeText(String text)
  {
    if (timeTotalView == null)
      timeTotalView = (TextView)findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(text);
  }

  /**
   * statusText is stored even when the title view is missing. updatePlaybackUi reads it to decide
   * whether to replace the title, and onSaveInstanceState saves it.
   */
  private void setTrackTitle(String statusString) {
    statusText = statusString;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusString);
    }
  }

    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

  /**
   * Always returns "audio_event". The callers shown discard the value.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

    /**
     * The fetch bookkeeping is cleared at once, while the UI work is posted to the handler. That
     * handler was created with the activity, so it runs on the main thread, which showDialog and
     * removeDialog need.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    String shoutcast;
                    removeDialog(3);
                    // The shared empty instance is compared by reference and treated like null:
                    // only the item's title and description are shown, with no Shoutcast section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        String songTitle = info.getTitle();
                        if (songTitle.length() > 0) {
                            // Example: item title "Radio X" and song title "Song" give "Radio X",
                            // a blank line, then "Song".
                            trackInfoTitle = new StringBuilder().append(item.title).append(lf).append(lf).append(songTitle).toString();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online, and zero as offline.
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lf);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lf);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lf);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lf);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for any dialog shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once by onCreateDialog and then filled by
                    // onPrepareDialog from the fields set just above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers call these where showTrackInfo clears the fetch, resets the scroll
    // offset and shows dialog 2.
    void clearTrackInfo() {
        // Clears the same two fields showTrackInfo clears, so a later onSaveInstanceState does not
        // store an item whose fetch has ended.
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills dialog 2 from the fields, so nothing else is needed before showDialog.
    void prepareTrackInfoDialog() {
    }

    /**
     * Builds the share text. Title "Song" with artist "A", album "B" and year "C" gives "Song (A,
     * B, C)". URL items add a space and the URI. Without a title, the URI alone is used, and
     * otherwise an empty string.
     */
    private String describeTrack(AudioItem item) {
        String content = "";
        if (item == null) {
            return content;
        }
        if (item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = (item.year);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            boolean hasAny = hasArtist || hasAlbum || hasYear;
            // The parenthesised part lists whichever of artist, album and year are non-empty,
            // separated by ", ". Example: artist "A" and year "C" without an album give "Song (A,
            // C)", and a year alone gives "Song (C)".
            if (hasAny) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        title = new StringBuilder().append(title).append(", ").append(year).toString();
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        title = new StringBuilder().append(title).append(", ").append(year).toString();
                    }
                } else if (hasYear) {
                    title = new StringBuilder().append(title).append(year).toString();
                }
                title = title + ")";
            }
            // A shareable URI is appended after a space. Example: "Song (A)" with URI u becomes
            // "Song (A) u".
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
            content = title;
        } else {
            String fallback = item.uri;
            boolean hasFallback = (fallback != null && fallback.length() > 0);
            if (hasFallback) {
                content = item.uri;
            }
        }
        // Only non-empty text is wrapped in the listening_to string. An empty result stays empty
        // so callers can fall back to the app name.
        return content.length() > 0 ? getString(R.string.listening_to, content) : content;
    }

  private boolean isNewHtml(String html) {
      // Returns true when the URI differs from the last value recorded by HtmlMetadataTask's
      // onHtmlResult. A null URI returns false. lastBadHtml is volatile because the task callbacks
      // write it.
      return html != null && !html.equals(lastBadHtml);
  }

  private boolean isCachedFileAvailable(String path)
  {
    // A null or empty path, or an unbound cache service, counts as missing. Otherwise the cache
    // service maps the name to a path and the file is checked on disk, which CacheSyncTask does
    // from its background thread.
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  private boolean isPhoneAvailable()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE, which is
    // reported by devices without a voice radio, counts as no phone.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshMenu()
  {
    boolean flag;
    // Before onCreateOptionsMenu has run, the menu item does not exist yet. The request is then
    // remembered in startProgressWhenReady and replayed when the menu is built.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      flag = false;
    } else {
      flag = true;
    }
    startProgressWhenReady = flag;
  }

  private void hideRefreshMenu()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener serves both buttons and tells them apart by the which argument. The cancel
    // listener covers back-press and outside-touch dismissal.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      // The request code and track are stored first, because the answer arrives later in
      // onActivityResult with request code 50, which resumes through requestSaveTrack.
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      showConfirmDialog(
              getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          // The package URI opens the grant screen for this app alone. Request code
                          // 50 is the one onActivityResult checks.
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                              intent.setData(Uri.parse("package:com.Drarorex.DJPONGPONGREMIXTERBAIK"));
                              startActivityForResult(intent, 50);
                              break;
                          // Declining or cancelling clears the stored codes so nothing runs later.
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                              break;
                      }
                  }
              },
              new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                      permissionRequestCode = -1;
                      permissionTrackIndex = -1;
                  }
              }
      );
  }

  private void requestSaveTrack(int requestCode, final int trackIndex) {
      // The codes are stored so that a permission answer arriving in onRequestPermissionsResult
      // can recover which track and sound type were chosen.
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      int writePermissionResult = ContextCompat.checkSelfPermission(
              this, "android.permission.WRITE_EXTERNAL_STORAGE");
      // A result other than PERMISSION_GRANTED means the app cannot write to external storage yet.
      // The sound is then set only later, from onRequestPermissionsResult.
      if (writePermissionResult != PackageManager.PERMISSION_GRANTED) {
          boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                  this, "android.permission.WRITE_EXTERNAL_STORAGE");
          if (shouldShowRationale) {
              String message = getString(R.string.file_save_permission_request);
              showConfirmDialog(message,
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      ActivityCompat.requestPermissions(
                                              Audio621194.this,
                                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                              permissionRequestCode);
                                      return;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      permissionRequestCode = -1;
                                      permissionTrackIndex = -1;
                                      return;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialog) {
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                          }
                      });
          } else {
              ActivityCompat.requestPermissions(this,
                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
          }
          return;
      }
      // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets nothing, and
      // the stored codes are cleared either way.
      int soundType = RingtoneManager.TYPE_RINGTONE;
      switch (requestCode) {
          case 1:
              soundType = RingtoneManager.TYPE_RINGTONE;
              setAsSound(trackIndex, soundType);
              break;
          case 2:
              soundType = RingtoneManager.TYPE_NOTIFICATION;
              setAsSound(trackIndex, soundType);
              break;
          case 3:
              soundType = RingtoneManager.TYPE_ALARM;
              setAsSound(trackIndex, soundType);
              break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
  }

  /**
   * One Toast is reused, so a new message replaces the text of the one on screen instead of
   * queuing behind it. Null or empty text shows nothing.
   */
  private void showToast(String content)
  {
    if ((content != null) && (content.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(content);
        toast.show();
      }
    }
  }

  private boolean canWriteSettings()
  {
    // From API 23, changing system settings needs a per-app grant that the user gives in Settings.
    // Earlier versions grant it at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage fails
    // this check.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private RepeatMode resolveRepeatMode()
  {
    // getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
    // below are used only if the preference file itself is null. A stored string that is not a
    // RepeatMode name makes valueOf throw IllegalArgumentException.
    RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else {
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
    }
    return repeatMode;
  }

  private ShuffleMode resolveShuffleMode()
  {
    // The same precedence applies as for repeat: the saved PLAYLIST_MODE value, defaulting to
    // SEQUENTIAL, wins over the playlist and the service.
    ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
          shuffleMode = playlist.shuffleMode;
        else {
          if (audioService != null)
              shuffleMode = audioService.getShuffleMode();
            else
              shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    RepeatMode repeatMode = null;
    if (prefs != null)
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    return repeatMode;
  }

  private ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    ShuffleMode shuffleMode = null;
    if (prefs != null)
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    return shuffleMode;
  }

  private boolean isPlayingPlaylist()
  {
      // True only when the service's playlist is this screen's playlist. It says nothing about
      // whether audio is actually playing, so callers combine it with isPlaying or the playback
      // state.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void playTrackAt(final int trackIndex) {
        PlaylistAdapter adapter;
        Intent intent;
        AudioItem item;
        if (playlist != null) {
            // The current index is moved before the item is checked, so an index with no adapter
            // item still becomes current even though nothing plays. recyclerView must already
            // exist.
            playlist.setCurrentIndex(trackIndex);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The whole playlist goes to the service, and the play intent carries only the index.
            // Auto-start is switched off, so playback begins from this explicit play command.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // fetch the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent.
            // onServiceConnected then calls updatePlaybackUi, so that call is not repeated here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

  private void startBlink()
  {
    if (blinkController != null)
      blinkController.start();
  }

  private void stopBlink()
  {
    // The blink is stopped only once the time view has been looked up. The view is then left
    // visible, so it does not stay hidden mid-blink.
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    // Progress 0 and "0:00" show a track at its start, which the Stopped broadcast relies on.
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void updatePlayPauseButtons(boolean playing)
  {
      // The pause button shows only when the service is playing and is on this playlist. Example:
      // the service is playing another screen's list, so this screen shows its play button.
      if (!playing || !isPlayingPlaylist())
      {
    	  playing = false;
      }
      else
      {
    	  playing = true;
      }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }

  }

  private void updatePlaybackUi()
  {
    // The seek bar is looked up on each call, because onStop drops it and the layout may have been
    // recreated.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // Both the maximum and the progress are in milliseconds as reported by the service. A
          // position or duration of -1 is shown as "0:00".
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only if the view was never cached, no status is stored, or the
          // status is the no_track text. A title already set from a now-playing broadcast is kept.
          if (trackTitleView == null || statusText == null
                  || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);
          int duration = audioService.getDuration();
          String totalTime;
          if (duration != -1)
          {
            totalTime = TimeFormatter.format(duration);
          } else {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);
          if (audioService.isPlaying())
          {
            // While playing, progressUpdater is posted after 1,000 ms and reposts itself each
            // second until the service stops playing.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is installed on each refresh. Only user drags reach seekTo, and the time
        // label follows the drag even when this screen's list is not the one playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only changes made by the user seek. Calls to setProgress from
            // code never reach seekTo.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          public final void onStartTrackingTouch(SeekBar seekbar) {
          }

          public final void onStopTrackingTouch(SeekBar seekbar) {
          }

        });
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        // Without a service on this list, the controls reset to an idle state and the rows are
        // refreshed so no row keeps a playing marker.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }

    }
  }

  private static String formatTime(int ms)
  {
    return TimeFormatter.format(ms);
  }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check
            // setAsSound makes later.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v==null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // The service receives this screen's playlist and plays its current index. The index
            // is 0 when there is no playlist, and player type 0 is sent as in onStart.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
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
            // If the service is on another list, previous only moves this list's own current index
            // and redraws the rows. Nothing is sent to the service.
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // isPlayingPlaylist returning true guarantees audioService is non-null here.
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.next) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes based on the resolved current mode, so the
            // saved preference decides which way it flips.
            ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = resolveRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming each new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so it is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3. onPrepareDialog for that dialog
        // starts the metadata fetch that ends in showTrackInfo.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // With write-settings access, requestSaveTrack goes on to the storage
                    // permission. Otherwise the user is first sent to the system grant screen, and
                    // onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        requestSaveTrack(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSaveTrack(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSaveTrack(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeTrack(selected);
                            // describeTrack wraps only non-empty text in the listening_to format,
                            // so this fallback to the app name applies when the text is empty.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId))
                                    : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
            }
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because Android treats PendingIntents whose intents differ only in
                        // extras as the same one, and a shared code could reuse an older intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_MANAGER_PREFIX", Audio621194_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.TITLE", title);
                        }
                        // The load intent is wrapped as a second PendingIntent inside the play
                        // intent, together with the manager's action prefix, so whatever fires the
                        // play intent also has a way to reload this playlist.
                        Intent loadIntent = Audio621194_PlaylistManager.createLoadIntent(this, "Audio621194_playlist.json");
                        playIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the download directly with the play
                            // PendingIntent. Otherwise a DOWNLOAD intent starts the cache service
                            // with AUTOPLAY set and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Group 12 downloads without playing. Only remote tracks that are not live
                    // streams qualify, as in group 11.
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this list and the chosen row is
                // its current track. Any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track the position is reset in the player and in the cache
                    // record. On another track only the cache record's stored number is set to 0.
                    // Rows are redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service, deletion goes through a DELETE intent to
                        // the cache service.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        Intent intent;
        super.onCreate(bundle);
        // The broadcast manager must be set before onStart, which registers every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621194_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed to be in the audio_main layout; every later use of
        // recyclerView depends on this lookup.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId stays -1 until here, and AppInfo.getAppName later takes it when building share
        // text.
        if (themeId == -1) {
            themeId = AppInfo.getDefaultThemeId(this);
        }
        boolean trackInfoPending = false;
        // Each key read here is written by onSaveInstanceState, so the names must match exactly,
        // including LastBad7Html.
        if (bundle != null) {
            boolean showingTrack = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            // A restored dialog or an unfinished fetch both count as pending track info. That
            // changes the max age passed to loadPlaylist below.
            trackInfoPending = showingTrack;

            lastBadHtml = bundle.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");

            trackInfoAlbum = bundle.getString("TrackInfoAlbum");

            trackInfoArtist = bundle.getString("TrackInfoArtist");

            trackInfoYear = bundle.getString("TrackInfoYear");

            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");

            trackInfoDescription = bundle.getString("TrackInfoDescription");

            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // The fromNotification extra is read but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent. Its broadcast will deliver the playlist.
        if (!Audio621194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621194_track_types, R.array.Audio621194_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // With track info pending, the load uses a max age of 0 instead of 24 hours
                // (86,400,000 ms).
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once. The service is usually not bound yet, so any auto-play
                // waits for onServiceConnected.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.name = "Audio621194/playlist_1068823_417767_621194";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio621194_track_files, R.array.Audio621194_track_titles, R.array.Audio621194_track_descriptions, R.array.Audio621194_track_types);
                playlistBuilder.source = PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = resolveShuffleMode();
                playlistBuilder.repeatMode = resolveRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start. After a rotation the values
            // restored from the bundle are kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621194_track_types, R.array.Audio621194_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621194_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored on each creation.
            rotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

  @Override
  protected Dialog onCreateDialog(int id)
  {
      // These are managed dialogs: each id is built once here and refilled by onPrepareDialog on
      // every showDialog. Dialog 2 is the track info view and dialog 3 the progress shown while
      // metadata is fetched.
      switch (id)
      {
          case 2:
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info);
              Dialog dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                      // Clearing the flag on OK or cancel keeps a rotation from showing the dialog
                      // again.
                      showingTrackInfo = false;
                  }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public final void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
              }).create();
              return dialog;
          case 3:
          {
              ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public final void onCancel(DialogInterface dialog) {
                      // Cancelling the progress dialog cancels the fetch and removes the dialog,
                      // so the next request builds a fresh one.
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingInfoItem = null;
                          removeDialog(3);
                      }
                  }
              });
              return progressDialog;
          }
          default:
              return super.onCreateDialog(id);
      }
  }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar with a share icon. The refresh entry is kept
        // only for expandable playlists.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A showRefreshMenu call made before the menu existed is replayed here, now that
            // refreshMenuItem is set.
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // A running metadata fetch is cancelled, so its callback does not post UI work to a destroyed
    // activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the new list arrives.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // When the service has a track, its now-playing text, unless it is the no_track
                // text, and its shareable URI are shared, whichever playlist the service is on.
                // Otherwise the current item of this list is described.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
                    if (hasTitle) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (!listeningTo.isEmpty()) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text falls back to the listening_to string
                // around the app name.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, themeId)
                    );
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave result false, so the base class also sees the
                // selection.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        // isRetaining is cleared on each pause and set again only by
        // onRetainCustomNonConfigurationInstance.
        isRetaining = false;
    }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each optional section (artist, album, year, Shoutcast, description) shows its heading,
    // divider and text only when its field is non-empty, and hides all three otherwise. The title
    // falls back to track_has_no_title.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                  : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out its text. The offset
              // comes from saved state, or 0 after showTrackInfo.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
      return;
    }
    if (id != 3)
      return;
    final AudioItem item = pendingInfoItem;
    // With no pending item, for example after a restore without one, the progress dialog is
    // removed in a posted step instead of while it is still being prepared.
    if (item == null) {
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                }
            });
        }
        return;
    }
    // Live streams fetch the station page unless this URI last failed. A known failure shows the
    // dialog at once with the shared empty info.
    if (item.type.isLiveStream()) {
        if (isNewHtml(item.uri)) {
            pendingInfoItem = item;
            HtmlMetadataTask.TrackListener callback = new HtmlMetadataTask.TrackListener() {
                public final void onHtmlResult(String html, int code) {
                    // A failed status page records this URI as failed.
                    lastBadHtml = html;
                }
                public final void onShoutcastInfo(ShoutcastInfo info) {
                    // Any result clears the earlier failure.
                    if (info != null)
                        lastBadHtml = null;
                    showTrackInfo(item, info);
                    trackInfoTask = null;
                    pendingInfoItem = null;
                }
            };
            HtmlMetadataTask parseUrlTask = new HtmlMetadataTask(callback);
            trackInfoTask = parseUrlTask;
            parseUrlTask.execute(new String[]{item.uri});
            return;
        }
        showTrackInfo(item, ShoutcastInfo.empty());
        return;
    }
    // Other items use the callback class, which is built with this activity and the item.
    pendingInfoItem = item;
    TrackInfoCallback callback = new Audio621194TrackInfoCallback(this, item);
    if (item.isAsset()) {
        AssetInfoTask assetTask = new AssetInfoTask(callback);
        trackInfoTask = assetTask;
        try {
            String filename = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset tracks are opened relative to the playlist folder. Example: folder "audio" and
            // uri "a.mp3" open "audio/a.mp3".
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            AssetFileDescriptor afd = getAssets().openFd(filename);
            assetTask.execute(new AssetFileDescriptor[]{afd});
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            trackInfoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                        showingTrackInfo = true;
                        showTrackInfo(item, null);
                    }
                });
            }
            return;
        }
    }
    // Tracks that are neither live streams nor assets have their metadata read from the URI by
    // StreamMetadataTask.
    StreamMetadataTask task = new StreamMetadataTask(callback);
    trackInfoTask = task;
    task.execute(new String[]{item.uri});
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // The submenus are rechecked on each display from the resolved modes. Any repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        RepeatMode repeatMode = resolveRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Registered in onStart for the cache service's STATUS_CHANGE broadcast. Its onReceive takes no
   * action.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET".equals(action)) {
              return;
          } else if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR".equals(action)) {
              return;
          } else {
              return;
          }
      }
  }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows the old playlist must be worked out before the field
                // is replaced. A service with no playlist also counts as following it.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio621194_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the resolved shuffle and repeat modes, so preference
                    // values override whatever was stored in the JSON file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // If the service was on the old list or had none, it is switched to the new
                    // list. A service on another screen's list is left alone.
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused session of this list restarts the blinking time display, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // This follows the same order as the load case, but without savePlaylist, since
            // expandPlaylist asked the manager to save after expanding. The refresh progress is
            // then hidden.
            if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio621194_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            if (!"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(statusName);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored entirely while the service is on a different playlist, so this
      // screen's controls only follow its own list.
      if (isPlayingPlaylist())
      {
        if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.STATE");
          intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
          switch (PlaybackState.valueOf(state)) {
            default:
              break;
            // Preparing already shows the pause button and a zeroed position, so the controls
            // respond before audio starts.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopBlink();
              break;
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlink();
              // On Stopped the title is blanked unless it is already the no_track text.
              if (statusText != null)
              {
                if (!statusText.equals(getString(R.string.no_track)))
                {
                  setTrackTitle("");
                  break;
                }
                break;
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlink();
              break;
            }
            // After any state change the rows are redrawn so the playing marker follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          // Position broadcasts move the seek bar only when it has been looked up. The position is
          // in milliseconds, like the bar's maximum.
          if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
              int position = intent.getIntExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTimeText(formatTime(position));
            }
            return;
          } if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              String nowPlayingText = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.NOW_PLAYING_TEXT");
              // Empty now-playing text shows the no_track string. While stopped, a title other
              // than no_track is blanked. Example: stopped with status "Song A" gives an empty
              // title.
              if (nowPlayingText != null && nowPlayingText.length() != 0) {
                  String noTrack = getString(R.string.no_track);
                  if (audioService != null) {
                      PlaybackState playbackState = audioService.getPlaybackState();
                      if (playbackState == PlaybackState.Stopped && statusText != null) {
                          if (!statusText.equals(noTrack)) {
                              nowPlayingText = "";
                          }
                      }
                  }
              } else {
                  nowPlayingText = getString(R.string.no_track);
              }
              setTrackTitle(nowPlayingText);
              return;
          } if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED".equals(action)) {
              return;
          } if ("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR".equals(action)) {
              // A non-null error message replaces the track title.
              String occurredError = intent.getStringExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.ERROR_MESSAGE");
              if (occurredError != null) {
                  setTrackTitle(occurredError);
                  return;
              }
          }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Request code 50 comes from the write-settings screen started in
    // requestWriteSettingsPermission. If access was granted and a request is stored, the save
    // continues. Otherwise the stored request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1)
          requestSaveTrack(permissionRequestCode, permissionTrackIndex);
      }
      else
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
      // Codes 1, 2 and 3 were passed to requestPermissions as the sound type. Each sets its type
      // for the stored track only if the first grant result is PERMISSION_GRANTED.
      switch (requestCode)
      {
          case 1:
              // An empty grant array means the request was interrupted.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                  setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
              }
              break;
          case 2:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                  setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
          case 3:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                  setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
              }
              break;
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }
      // The stored request is cleared after every result, whatever the code and outcome.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
  }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The stored manager status decides what happens on return: EXPANDED expands again, and
        // SAVED reloads the file with a 24-hour max age. Non-expandable playlists do neither.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio621194_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set here and cleared in onPause.
    isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog's scroll view, so a rotation reopens the
        // description at the same place.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    int scrollY = scrollview.getScrollY();
                    trackInfoScrollY = scrollY;
                    bundle.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read here, while the intents in this class always send player
        // type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound at most once per start: serviceBindRequested blocks a second
        // bind while the first connection is still pending. onStop clears both flags.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.Drarorex.DJPONGPONGREMIXTERBAIK.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if the field is null. onStop unregisters it
        // and nulls the field, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.STATE_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.POSITION_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.TRACK_CHANGED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621194.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Drarorex.DJPONGPONGREMIXTERBAIK.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
            // Before the service connects this shows the idle state. onServiceConnected refreshes
            // it again.
            updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding.
            if (!Audio621194_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The connection is unbound if a bind was only requested, because bindService registered
        // it even if onServiceConnected has not run yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        stopBlink();
        if (blinkController != null) {
            blinkController.stop();
        }
        // The cached views are dropped, so the next updatePlaybackUi and setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
  {
    // A toolbar color of -1 means none was found, and the controls keep their background. The text
    // color is passed on even when it is -1, and applyThemeColor then derives it from the theme.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColor(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621194_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Reads the parent class names from a string array resource, for the base class to use.
     */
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
        // parentChecker is static, so one instance serves every instance of this screen.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The track info dialog text is filled by showTrackInfo or restored in onCreate, read by
     * onPrepareDialog and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

  // // Fields

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate replaces it with the app's default theme id.
     */
    int themeId = -1;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 in both fields means no sound-setting request is waiting for a permission answer.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private boolean ringtoneAllowed = true;
    private int rotation = -1;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean isRetaining;
    /**
     * Track index to play on start, taken from the launching intent. -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors used until applyThemeColor replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * True when the refresh progress was requested before the options menu existed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Runs once a second while the service is playing. A position of -1 is passed to setProgress,
     * which ProgressBar clamps to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * On connect, the service is taken from the binder and the controls are refreshed. A paused
     * session of this list resumes the blink.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder localServiceBinder = (LocalBinder) service;
            // The service instance is reached through the binder's serviceRef.
            audioService = (AudioService) localServiceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list. If it
                // already holds the same playlist, its instance is adopted, so the activity, the
                // adapter and the service share one object, and the isSameInstance check in
                // setShuffleMode then avoids a second shuffle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An auto-play request left pending by refreshList is played here without the
                // stopped-or-paused check refreshList applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder localServiceBinder = (LocalBinder) service;
            cacheService = (AudioCacheService) localServiceBinder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared cache file, and this screen's own cache
            // file is merged in before the reconciliation pass starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621194_cache.dat");
            startCacheSync();
        }
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * Each tick flips the current-time label between visible and invisible. startBlink and
     * stopBlink start and stop the ticks.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Set while track metadata is being fetched, and saved in instance state so the fetch restarts
     * after a rotation.
     */
    AudioItem pendingInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Written from metadata task callbacks and read by isNewHtml, hence volatile.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheRequest;

    /**
     * Runs on a background thread, reading the activity's fields directly. It compares each
     * playlist track with its cache record and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio621194 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist taskPlaylist = activity.playlist;

            if (taskPlaylist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                // With the audio service present, file checks are done, queued downloads are
                // requested, and play states are set from what the service is actually doing.
                // Without it, the else branch only does the file checks.
                if (activity.audioService != null)
                {
                    boolean playingPlaylist = taskPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item. Every use of isCurrentTrack below also requires
                    // playingPlaylist, so that match never triggers an update.
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = taskPlaylist.size();

                    // The loop checks isCancelled on each track, so a pass replaced by
                    // startCacheSync or cancelled in onStop stops early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = taskPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);
                            if (activity.cacheService.containsItem(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // An item marked available whose file cannot be found has its flag
                                // cleared. A file counts as present only while the cache is
                                // enabled, so with the cache off every available item is cleared.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the record fetched above, and that record
                                // drives the download and play-state checks below.
                                CacheState itemState = cacheItem.state;

                                // Queued records are downloaded only while CachePolicy allows it,
                                // and only for remote tracks that are not live streams.
                                if (downloadAllowed && itemState == CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is reset to STOPPED. Example:
                                    // track 3 still marked PLAYING while the service plays track 5
                                    // sets track 3 to STOPPED, and the block below marks track 5
                                    // PLAYING.
                                    if (!playingPlaylist || !isCurrentTrack)
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves the record unchanged. This also
                            // runs for tracks without a cache record.
                            if (playingPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(trackUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = taskPlaylist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = taskPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;

                            if (activity.cacheService.containsItem(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                    }
                                    else
                                    {
                                        // Without the service, a pinned track whose file exists,
                                        // and any record neither pinned nor DOWNLOADED, are
                                        // skipped without counting as a change.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object changedObject)
        {
            Boolean changed = (Boolean)changedObject;
            // The rows are redrawn only if the pass changed something and was not cancelled.
            // onPostExecute runs on the main thread, so notifyDataSetChanged can be called here.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
