/*
 * Base for background lookups: a subclass fills item and stats in doInBackground and returns
 * whether the source could be read, and onPostExecute then routes that result to one of the two
 * Callbacks methods. The static readTags helper turns a MediaMetadataRetriever's title, artist and
 * album tags into an AudioItem and always releases the retriever, so a subclass can build its item
 * from a file's tags in one call.
 */
package com.galrivio.saudshuraim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's details in the background and hands them to its Callbacks on the main
 * thread: onCallbacksTrackInfoReady with the item found (and a live stream's stats), or
 * onCallbacksNoTrackInfo when the source could not be read. A cancelled task calls neither.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

    interface Callbacks {
        void onCallbacksTrackInfoReady(AudioItem item, StreamStats stats);

        void onCallbacksNoTrackInfo(AudioItem item);
    }

    private final Callbacks callbacks;
    /**
     * What the lookup found; doInBackground fills these.
     */
    protected AudioItem item = AudioItem.empty();
    protected StreamStats stats = StreamStats.empty();

    TrackInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        // A task built without callbacks still runs its lookup but reports nothing.
        if (callbacks == null) {
            return;
        }

        if (found) {
            callbacks.onCallbacksTrackInfoReady(item, stats);
        } else {
            // On failure the item is still passed, so the receiver can tell which track could not
            // be read; stats are only passed on success.
            callbacks.onCallbacksNoTrackInfo(item);
        }
    }

    /**
     * Reads the title, artist and album tags of the retriever's source into a new item of
     * the given uri and type, then releases the retriever.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType type) {
        try {
            // The retriever must already have its data source set; extractMetadata gives null for
            // a tag the file lacks, and that null goes into the item unchanged.
            AudioItem result = new AudioItem(uri,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            return result;
        } finally {
            // Release runs whether or not extraction threw, so the retriever is freed on both
            // paths; a failure in release is only printed, and it never replaces the returned item
            // or an exception already in flight.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
