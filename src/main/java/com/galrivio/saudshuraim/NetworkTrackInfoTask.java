/*
 * Opens the address with MediaMetadataRetriever on the task's background thread and passes the
 * tags to readTags as a URL track.
 */
package com.galrivio.saudshuraim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a web address.
 */
final class NetworkTrackInfoTask extends TrackInfoTask<String> {

    NetworkTrackInfoTask(TrackInfoTask.Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Boolean doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // a web address needs the form that takes request headers
            retriever.setDataSource(uri, new HashMap<String, String>());
        } catch (RuntimeException e) {
            // An address the retriever cannot open ends the task with false, and no item is set
            // here.
            return false;
        }

        item = readTags(retriever, uri, AudioItem.TrackType.URL);
        return true;
    }
}
