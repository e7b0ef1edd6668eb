package com.galrivio.saudshuraim;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio playback service. For now it holds the playlist the playlist managers hand to it.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The service's playlist. Static, because the managers hand playlists over from their worker
     * threads whether or not the service is running.
     */
    static volatile Playlist playlist;

    /**
     * A playlist loaded from file becomes the service's playlist when the service has none (for
     * example when it was started again without one). A playlist it already holds is kept, with
     * its current track and state.
     */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        if (playlist == null) {
            playlist = loaded;
        }
    }

    /**
     * The source playlist has been replaced by its expansion. A service holding that playlist
     * stopped lets it go, so the expanded one handed over next is taken; one it plays is kept.
     */
    static synchronized void onPlaylistExpanded(Playlist source) {
        if (playlist != null && playlist.isSamePlaylist(source)
                && (playlist.playbackState == null || playlist.playbackState == PlaybackState.Stopped)) {
            playlist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
