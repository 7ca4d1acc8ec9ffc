package com.calvelor.axc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with its title and description,
 * the current track selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface OnTrackClickListener {
        /**
         * @param position the tapped track.
         */
        void onTrackClicked(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface OnTrackMenuListener {
        /**
         * @param menu the context menu.
         * @param position the track of the row.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param context the screen.
     * @param clickListener told of row taps.
     * @param menuListener fills row context menus.
     * @param playlist the tracks, may be null.
     * @param rowLayout the row layout, with TextViews title and description.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist.
     * @param playlist the tracks, may be null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param position a row.
     * @return the track of the row.
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setSelected(position == playlist.getCurrentIndex());
    }

    /**
     * Adds a track's playback and offline entries (context-menu groups 11-19) to its context menu,
     * each only where the screens' onContextItemSelected acts on it.
     * @param menu the track's context menu.
     * @param position the track's index, the items' id.
     * @param item the track.
     * @param current whether the track is the current one of the playlist the service plays.
     * @param playing whether that current track is playing.
     * @param cacheService the bound cache service, or null.
     */
    static void addTrackActions(ContextMenu menu, int position, AudioItem item, boolean current, boolean playing,
            AudioCacheService cacheService) {
        if (current) {
            menu.add(playing ? 16 : 15, position, 0,
                    playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.url) : CacheItem.empty();
            if (cacheItem.downloaded) {
                if (!current) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * A row: passes taps and context menus on to the listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
