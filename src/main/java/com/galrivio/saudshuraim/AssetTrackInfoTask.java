/*
 * In doInBackground, hands one asset's bytes to MediaMetadataRetriever and stores the tags read as
 * the task's item. The Boolean result tells whether the retriever accepted the data.
 */
package com.galrivio.saudshuraim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, opened as a file descriptor. The item found has no uri,
 * since the descriptor does not tell which asset it is.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTask.Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor passed is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the app's package file, so the start offset and
            // length select just this asset's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (RuntimeException e) {
            // not a file the retriever can read
            return false;
        }

        item = readTags(retriever, null, AudioItem.TrackType.ASSET);
        return true;
    }
}
