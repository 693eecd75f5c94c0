/*
 * Binds a Playlist's AudioItems into RecyclerView rows, each inflated from one layout resource and
 * held by a TrackViewHolder. onBindViewHolder fills the title, an optional description and, for
 * the current track, a marker showing the playlist's player state. Clicks and context-menu
 * requests on a row go to the two listener interfaces with the row's adapter position.
 * setPlaylist() swaps the data and refreshes every row, and a null playlist yields no rows.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Playlist RecyclerView.Adapter that is distinct from the playlist model class. Only deals with rendering and events within the RecyclerView
 * for selecting a track, playing, etc
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private PlaylistAdapter.ItemClickListener itemClickListener;
    private ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private String trackFormat;
    private boolean htmlEnabled;
    private final int layoutRes;


    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int layoutId) {
        inflater = LayoutInflater.from(context);

        this.playlist = playlist;
        this.layoutRes = layoutId;
        // Format string for untitled tracks; it takes one integer, the 1-based track number.
        this.trackFormat = context.getResources().getString(R.string.track_n);
        this.itemClickListener = clickListener;
        this.contextMenuListener = menuListener;
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override public int getItemCount() { return playlist != null ? playlist.size() : 0; }
    /**
     * The position doubles as the id, so an item's id changes when it moves.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TrackViewHolder viewHolder = (TrackViewHolder)holder;
        if (playlist == null || viewHolder == null)
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            if (viewHolder.titleView != null) {
                String title = item.title;

                if (title != null && title.length() > 0) {
                    viewHolder.titleView.setText(title);
                }
                else {
                    // An empty or missing title falls back to a numbered name when the list has
                    // several tracks. For example, position 2 of 5 formats the number 3, which
                    // gives "Track 3" with the fallback format. A one-track list uses the
                    // single-track default title instead.
                    if (getItemCount() > 1) {
                        final String trackNum = String.format(trackFormat != null ? trackFormat : "Track %d", position + 1);
                        viewHolder.titleView.setText(trackNum);
                    }
                    else
                        viewHolder.titleView.setText(R.string.single_track_default_title);
                }
            }

            // Holders are recycled, so each branch sets both text and visibility; otherwise a row
            // could keep the description of the track it showed before. An empty description uses
            // GONE, so the row gives up that space.
            if (viewHolder.descriptionView != null) {
                if (htmlEnabled) {
                    if (item.description != null && item.description.length() > 0) {
                        // Html.fromHtml parses the markup, and toString() drops the styling,
                        // leaving plain text with tags removed and entities decoded.
                        viewHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                        viewHolder.descriptionView.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.descriptionView.setText("");
                        viewHolder.descriptionView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (item.description != null && item.description.length() > 0) {
                        viewHolder.descriptionView.setText(item.description);
                        viewHolder.descriptionView.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.descriptionView.setText("");
                        viewHolder.descriptionView.setVisibility(View.GONE);
                    }
                }

            }

            // If this is the item that is currently playing, show the play/pause markers
            if (viewHolder.playMarker != null) {
                // Stopped and Paused get their own icons, and any other state shows the play icon.
                // Other rows use INVISIBLE, not GONE, which keeps the marker's space reserved.
                if (playlist.isCurrentIndex(position)) {
                    if (playlist.playerState == AudioService.PlaybackState.Stopped)
                        viewHolder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                    else if (playlist.playerState == AudioService.PlaybackState.Paused)
                        viewHolder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    else
                        viewHolder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);

                    viewHolder.playMarker.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.playMarker.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            // A null item shows an error title with its position and clears the description text.
            if (viewHolder.titleView != null)
                viewHolder.titleView.setText("Error: item " + position + " is null");

            if (viewHolder.descriptionView != null)
                viewHolder.descriptionView.setText("");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the parent's layout params and
        // leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new TrackViewHolder(view);
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
    View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);
            // Registering a context-menu listener also makes the row long-clickable, which is how
            // its menu opens.
            view.setOnCreateContextMenuListener(this);
            titleView = (TextView)view.findViewById(R.id.title);
            descriptionView = (TextView)view.findViewById(R.id.description);
            playMarker = (ImageView)view.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while an update is
            // pending, and it is passed on unchecked. The listener is called without a null check,
            // so the adapter needs a non-null click listener.
            final int pos = getAdapterPosition();
            itemClickListener.onItemClick(pos);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            final int pos = getAdapterPosition();
            // As in onClick(), the position may be NO_POSITION, and contextMenuListener must be
            // non-null.
            contextMenuListener.onItemContextMenu(menu, pos);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
