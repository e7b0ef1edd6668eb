/*
 * An immutable value whose counters are read directly through package-private fields; only the
 * title goes through a getter, and the title is never null.
 */
package com.galrivio.saudshuraim;

/**
 * A live stream server's status, as its status page (/7.html) reports it: listeners now, unique
 * listeners, the peak and the maximum, whether the stream is up (serverStatus 1, else 0), the
 * bitrate in kbit/s and the song playing.
 */
final class StreamStats {
    /**
     * Every number is zero and the title is empty, so serverStatus 0 makes the empty value read as
     * a stream that is down.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null and callers need no null
        // check.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no stats" value; callers compare with it by identity.
     */
    static StreamStats empty() {
        // Always the same instance. A StreamStats built with the same zeros is a different object
        // and, with no equals of its own, does not compare as empty.
        return EMPTY;
    }

    /**
     * The song playing, or "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
