package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track (the screen's row layout: R.id.row_title and the popup
 * button R.id.row_menu). A tap goes to the ItemClickListener, a long press opens the row's
 * context menu filled by the ContextMenuListener, and the button opens a popup with the cache and
 * playback entries that apply to the track (groups 11-19, item id = track index), whose choice
 * goes to the activity's onContextItemSelected like a context-menu choice.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /** The cache file every screen makes current in AudioCacheService. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    /**
     * Adds the popup entries that apply to the track at position: download entries for a remote
     * file by its cache state (11 download and play, 12 download; 13 cancel while queued or
     * downloading; 19 delete once cached), the playback entries by whether it is the current
     * track and how the player stands (14 play, 15 play while preparing, 16 pause, 17 stop), and
     * 18 restart when it is playing or paused or has a kept position.
     */
    void addPopupEntries(Menu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        boolean live = item.type != null && item.type.isLiveStream();
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        if (item.isRemote() && !live) {
            if (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.popup_cancel_download);
            } else if (!cacheItem.pinned) {
                menu.add(11, position, 0, R.string.popup_download_and_play);
                menu.add(12, position, 0, R.string.popup_download);
            }
        }
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.popup_pause);
        } else if (state == AudioService.PlaybackState.Preparing) {
            menu.add(15, position, 0, R.string.popup_starting);
        } else {
            menu.add(14, position, 0, R.string.popup_play);
        }
        if (state != null && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.popup_stop);
        }
        if (!live && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused || cacheItem.intValue > 0)) {
            menu.add(18, position, 0, R.string.popup_restart);
        }
        if (cacheItem.pinned) {
            menu.add(19, position, 0, R.string.popup_delete_file);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            // A long press opens this menu through the window, which hands the chosen item to
            // the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                        contextMenuListener.onCreateTrackContextMenu(menu, position);
                    }
                }
            });
            View menuButton = row.findViewById(R.id.row_menu);
            if (menuButton != null) {
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            showPopup(v, position);
                        }
                    }
                });
            }
        }
    }

    private void showPopup(View anchor, int position) {
        PopupMenu popup = new PopupMenu(context, anchor);
        addPopupEntries(popup.getMenu(), position);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return context instanceof Activity
                        && ((Activity) context).onContextItemSelected(menuItem);
            }
        });
        popup.show();
    }
}
