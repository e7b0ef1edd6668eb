/*
 * Binds a Playlist to RecyclerView rows built as TrackViewHolders and passes taps and long presses
 * to the listeners it was given. The playlist and the cache status source can each be swapped
 * later, and each swap redraws every row. Whether a row shows its cache state or the current-track
 * mark depends on which marker interfaces the adapter's Context implements, so a screen opts in to
 * either display by implementing the matching interface.
 */
package com.galrivio.saudshuraim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a playlist: each shows its track's title and, while a cache status source is set,
 * the track's cache state (downloading, downloaded, playing, ...). The row of
 * the playlist's current track is marked as activated for screens that follow the play state
 * (TrackPlayStateListener); cache states are shown to screens that follow downloads
 * (TrackDownloadStateListener).
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    /**
     * Implemented by screens whose list marks the current track.
     */
    interface TrackPlayStateListener {
    }

    /**
     * Implemented by screens whose list shows the tracks' cache states.
     */
    interface TrackDownloadStateListener {
    }

    private final Context context;
    private final TrackViewHolder.TrackSelectionListener selectionListener;
    private final TrackViewHolder.TrackContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the adapter reports zero rows and binds nothing as current.
     */
    private Playlist playlist;
    private AudioCacheStatusSource cacheStatusSource;

    TrackListAdapter(Context context, TrackViewHolder.TrackSelectionListener selectionListener,
                     TrackViewHolder.TrackContextMenuListener contextMenuListener, Playlist playlist,
                     AudioCacheStatusSource cacheStatusSource) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStatusSource = cacheStatusSource;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null while the cache service is not bound; the rows then show no state.
     */
    void setCacheStatusSource(AudioCacheStatusSource cacheStatusSource) {
        this.cacheStatusSource = cacheStatusSource;
        notifyDataSetChanged();
    }

    /**
     * The playlist's item at the position, or null when there is none.
     */
    AudioItem getItem(int position) {
        // Covers both a missing playlist and a position the playlist rejects, so a bad position
        // binds as a blank row instead of throwing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }

        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout parameters are resolved.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_track_row, parent, false);
        return new TrackViewHolder(row, selectionListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item sets a null title, so a recycled row never keeps the text of the track it
        // showed before.
        holder.titleView.setText(item != null ? item.title : null);

        CharSequence stateText = null;
        // The state is looked up by the item's uri only when all three conditions hold; otherwise
        // stateText stays null and the label is hidden.
        if (item != null && cacheStatusSource != null && context instanceof TrackDownloadStateListener) {
            CacheItem.CacheState state = cacheStatusSource.getItemState(item.uri);
            // NONE counts the same as no entry, so an untouched track shows no label at all.
            if (state != null && state != CacheItem.CacheState.NONE) {
                stateText = state.getLabel(context);
            }
        }
        holder.stateView.setText(stateText);
        // GONE rather than INVISIBLE, so a row without a state takes up no space for the label.
        holder.stateView.setVisibility(stateText != null ? View.VISIBLE : View.GONE);

        // Activated is set on every bind, true or false, so a recycled row that used to hold the
        // current track loses the mark.
        holder.itemView.setActivated(context instanceof TrackPlayStateListener
                && playlist != null && playlist.isCurrentIndex(position));
    }
}
