/*
 * Shows a playlist as RecyclerView rows built from a given row layout, binding each track's title
 * and description and marking the playlist's current track. Each holder's listeners are set once
 * at creation and look up the row's adapter position when fired, then pass it to the screen's
 * click or context-menu callback. setPlaylist swaps the data and rebinds every row; with no
 * playlist the list is empty.
 */
package com.MinoVik.SongsAppMusics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track, with its title and description; the playlist's
 * current track shows the R.id.playing_indicator view. A tap and a long press (context menu) are
 * handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /** Told which row was tapped. */
    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    /** Fills the context menu of a long-pressed row; selections reach the activity's onContextItemSelected. */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** One row's views. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * findViewById gives null for an id missing from rowLayoutRes, and binding checks each of
         * the three views, so a row layout may leave any of them out.
         */
        final View playingIndicator;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            playingIndicator = itemView.findViewById(R.id.playing_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; while null, getItemCount reports zero rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The AudioItem at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and content throughout, so every row is rebound
        // rather than a range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind, so a recycled or
                // shifted holder reports its current row; NO_POSITION, for example after
                // notifyDataSetChanged and before the next layout, is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClicked(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuCreator != null) {
                    menuCreator.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check on playlist: getItemCount returns 0 without one, so no row is bound.
        AudioItem item = playlist.getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : "");
        }
        if (holder.playingIndicator != null) {
            // Both visibilities are set each time because holders are reused, and a row that once
            // showed the indicator would keep it otherwise; INVISIBLE keeps its space in the
            // layout.
            holder.playingIndicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
