/*
 * Shows one row per track of a Playlist in a RecyclerView. The title of the playlist's current
 * index is bold, and the description is hidden when it is empty. A tap forwards the row's adapter
 * position to the ItemClickListener, and a long press lets the ContextMenuListener build that
 * row's menu. setPlaylist swaps the list and rebinds every row; a change of current track in the
 * same Playlist shows only once rows are rebound.
 */
package com.brarodor.acc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist (title and description). A tap calls the screen's
 * ItemClickListener; a long press builds the row's context menu through its ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout must contain the audio_row_title and audio_row_description views, which the
     * holder looks up by id.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the size and the items may both differ.
        notifyDataSetChanged();
    }

    /** The item at position, null when there is no playlist or no such item. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder is not reached without one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.title.setText(title);
        // Only the row at the playlist's current index is bold; with no current track (-1), every
        // row is normal.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // The position is NO_POSITION while an adapter update is still being laid out;
                    // such a tap is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onTrackSelected(position);
                    }
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The position is passed on as it is; the listener receives NO_POSITION if the
                    // row is mid-update.
                    menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
