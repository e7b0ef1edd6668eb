/*
 * Holds a row's title and state views and turns the row's click and context-menu events into
 * listener calls that carry the row's adapter position. Either listener may be null, and the
 * matching gesture then does nothing.
 */
package com.galrivio.saudshuraim;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of the track list. A tap selects the row's track; a long press opens the track's
 * context menu, which the screen fills.
 */
class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    interface TrackSelectionListener {
        void onTrackSelected(int trackIndex);
    }

    interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    final TextView titleView;
    final TextView stateView;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;

    TrackViewHolder(View itemView, TrackSelectionListener selectionListener,
                    TrackContextMenuListener contextMenuListener) {
        super(itemView);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        // The row layout must contain both ids as TextViews, or these casts fail when the row is
        // created.
        titleView = (TextView) itemView.findViewById(R.id.track_row_title);
        stateView = (TextView) itemView.findViewById(R.id.track_row_state);

        itemView.setOnClickListener(this);
        // The holder registers itself for both events on the whole row view, so the entire row
        // responds to a tap or a long press.
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
        if (selectionListener != null) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's item is
            // removed or its position is not yet known, so a listener can receive -1 and must
            // check the index.
            selectionListener.onTrackSelected(getAdapterPosition());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (contextMenuListener != null) {
            // The holder adds no entries itself; the listener fills the menu for the given index.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
