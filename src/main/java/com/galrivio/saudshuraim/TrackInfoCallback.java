package com.galrivio.saudshuraim;

/**
 * Receives the tags read by a TrackTagTask, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
