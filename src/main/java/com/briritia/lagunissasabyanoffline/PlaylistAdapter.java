/*
 * Binds each track of a Playlist to a row inflated from the layout id given at construction; each
 * holder looks up its title and description views once. The row listeners are attached once per
 * holder and read the holder's position only when they fire, so a recycled row reports the track
 * it shows now. setPlaylist swaps the data and redraws all rows, and a null playlist gives zero
 * rows.
 */
package com.briritia.lagunissasabyanoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * row is selected and its title bold. A tap on a row goes to the {@link ItemClickListener}, a long
 * press builds the row's context menu through the {@link ContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent lets the row's layout params resolve, while false leaves adding the row to
        // RecyclerView.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is NO_POSITION after a data reset and before the next layout, or
                // once the row's item is removed, so such a tap is dropped.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // This passes the position without the NO_POSITION check used for taps.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only runs when playlist is non-null, since getItemCount returns 0 otherwise.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // NORMAL is set explicitly so that a recycled row which last showed the current track
        // loses its bold title.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setSelected(current);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title, description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}
