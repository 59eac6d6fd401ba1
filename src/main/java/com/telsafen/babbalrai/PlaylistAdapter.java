/*
 * Binds each row to the AudioItem at its position, so row positions are item indices in list
 * order, not play order. The listeners are set once per holder in onCreateViewHolder and read the
 * holder's adapter position when the event fires, so reused rows report their current position.
 * setPlaylist swaps the data and redraws every row.
 */
package com.telsafen.babbalrai;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one with a bold title. A tap plays a track, and a long
 * press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the item count and the current track may change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never called with it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        // getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed; the
        // listener receives that value unchanged.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
        // The menu opens through the window, so its choices reach the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // position is always below size(), so the item is not null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // currentIndex is -1 when there is no current track, so then no row is bold; the null
        // typeface keeps the default font with the chosen style.
        holder.title.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE, so the row collapses instead of showing a
        // blank line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
        }
    }
}
