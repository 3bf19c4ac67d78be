/*
 * Binds RecyclerView rows to a Playlist that the adapter holds by reference. onCreateViewHolder
 * inflates the given row layout into a RowHolder, which registers itself for clicks and context
 * menus. onBindViewHolder fills each row from playlist.get(position). The playlist is read again
 * on every bind and count, so rows show a replaced playlist only after setPlaylist or a notify
 * call.
 */
package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each with the title and description, the current track marked.
 * A tap and a long press on a row are passed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at tap time, not at bind time, so a
            // recycled row reports its current index. While the row is being removed it can be
            // RecyclerView.NO_POSITION (-1), and that value is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Called on a long press; the listener fills the menu for this position, and the same
            // NO_POSITION case applies.
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent lets the row layout's layout params apply, while attachToRoot is false
        // because RecyclerView adds the view itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind because a recycled row keeps the activated state of the track it
        // showed before.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the adapter cannot tell which rows differ.
        notifyDataSetChanged();
    }
}
