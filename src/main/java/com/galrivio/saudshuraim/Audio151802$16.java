package com.galrivio.saudshuraim;

/**
 * Forwards stream stats for this item to the outer activity.
 */
final class Audio151802$16 implements LiveStreamInfoTask.TrackListener {
    final Audio151802 outer;
    final AudioItem item;

    Audio151802$16(Audio151802 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats streamStats) {
        Audio151802.access$3300(this.outer, this.item, streamStats);
    }

    @Override
    public final void onError(String str, int errorStatus) {
        // Only statuses -3 and -1 record the message. Every other error status is ignored.
        if (errorStatus == -3 || errorStatus == -1) {
            this.outer.streamError = str;
        }
    }
}
