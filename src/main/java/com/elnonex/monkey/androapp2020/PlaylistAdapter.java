/*
 * Feeds a RecyclerView from a Playlist: the adapter counts and binds rows from the playlist it
 * holds, and each ViewHolder turns taps and long presses on its row into adapter positions that it
 * hands to the two listeners. The playlist may be null, which shows an empty list, and setPlaylist
 * swaps it and redraws every row.
 */
package com.elnonex.monkey.androapp2020;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title, the current track's in bold accent colour.
 * A tap reports the row's position; a long press opens the row's context menu, which the
 * OnItemContextMenuListener fills and whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Created once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * The accent colour is resolved once, at construction; onBindViewHolder applies it to the
     * current row's title.
     */
    private final int currentColor;
    /**
     * Not final, so setPlaylist can replace it; null gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.currentColor = ThemeUtils.getAttrColor(context, R.attr.colorAccent);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than only the changed ones.
        notifyDataSetChanged();
    }

    /**
     * null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist yields 0 rows, so no row is bound against it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows an empty title rather than keeping the text this recycled holder
        // showed before.
        holder.title.setText(item != null ? item.title : "");

        boolean current = playlist.isCurrent(position);
        // The activated state lets the row's background mark the current track. It is set on every
        // bind because holders are recycled.
        holder.itemView.setActivated(current);
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Both branches set a colour. Otherwise a recycled holder that once showed the current
        // track would keep the accent colour.
        if (current) {
            holder.title.setTextColor(currentColor);
        } else {
            holder.title.setTextColor(holder.titleColors);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        /**
         * The layout's own colours, saved before any bind changes them, so non-current rows go
         * back to them with their state-dependent variants.
         */
        final ColorStateList titleColors;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.playlist_row_title);
            titleColors = title.getTextColors();
            itemView.setOnClickListener(this);
            // A view with this listener opens its context menu on a long press, through the
            // window, so the choice is handed to the activity.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time rather than bind time, so a moved item reports its present
            // position. NO_POSITION, for a row being removed or data not yet laid out, is ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.buildItemContextMenu(menu, position);
            }
        }
    }
}
