/*
 * Binds a Playlist to RecyclerView rows and turns row taps and long presses into listener calls.
 * Each row shows the title and description, in bold for the playlist's current index. Cacheable
 * tracks also show a cache label from the track's record in the AudioCacheService map for the
 * screen. The context menu is filled first by the screen's listener, then with offline actions.
 * The menu items use group ids 11 to 19 and carry the row position as their item id, so the screen
 * can tell which action and row were chosen.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each track's title, description and cache state, the
 * current track in bold. A tap selects the track; a long press opens its row menu, in which the
 * offline actions (groups 11 to 19) are offered for cacheable tracks as their cache state allows.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener trackListener;
    private final OnRowContextMenuListener menuListener;
    private final int rowLayout;
    private final String[] stateLabels;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackListener, OnRowContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // The labels are indexed by CacheState ordinal, so the array must list one label per state
        // in enum order.
        stateLabels = context.getResources().getStringArray(R.array.cache_state_labels);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in any position.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Without a playlist the list shows no rows.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This assumes a playlist is set, which holds whenever getItemCount reported rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        CacheItem cacheItem = cacheItem(item);
        // The downloaded flag wins over the stored state. For example, a kept track whose state is
        // STOPPED still shows the DOWNLOADED label.
        CacheItem.CacheState state = cacheItem.downloaded ? CacheItem.CacheState.DOWNLOADED : cacheItem.state;
        // Tracks that cannot be cached get an empty label rather than a NONE label.
        holder.state.setText(item.isCacheable() ? stateLabels[state.ordinal()] : "");
    }

    /** The track's record in the screen's cache file, which is named after the screen. */
    private CacheItem cacheItem(AudioItem item) {
        // The file name comes from the class of the context passed in, so a context class named
        // Foo reads "Foo_cache.dat". If the service has not loaded that file yet, every track gets
        // the empty record, whose state is NONE and which is not downloaded.
        AudioCacheMap cache = AudioCacheService.getCache(context.getClass().getSimpleName() + "_cache.dat");
        return (cache != null) ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private void addOfflineActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);

        if ((item == null) || !item.isCacheable()) {
            return;
        }

        CacheItem cacheItem = cacheItem(item);

        // A track that is queued or being downloaded is offered only the removal of its download.
        if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_remove_download);
        } else if (cacheItem.downloaded) {
            if (cacheItem.state == CacheItem.CacheState.PLAYING) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }

            // Stop is offered only when there is playback to stop, that is while the kept track is
            // playing or paused.
            if ((cacheItem.state == CacheItem.CacheState.PLAYING) || (cacheItem.state == CacheItem.CacheState.PAUSED)) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }

            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else {
            // A track that is not yet kept can be downloaded and played, or just downloaded.
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing,
            // and it is passed on as it is.
            trackListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.onRowContextMenu(menu, position);

            // The screen's own items always come first. The offline actions are added only for a
            // position that is still valid in the current playlist.
            if ((playlist != null) && playlist.isValidIndex(position)) {
                addOfflineActions(menu, position);
            }
        }
    }
}
