/*
 * Declares the single hook through which a finished tag lookup reports back.
 */
package com.galrivio.saudshuraim;

/**
 * Receives the tags a track info lookup read from a file, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
