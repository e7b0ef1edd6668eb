package com.galrivio.saudshuraim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist and album tags of one track in the background. The source is a bundled
 * asset's file descriptor or a path or address. The tags go to the callback; a source that cannot
 * be read runs the failure runnable instead. Both run on the main thread.
 */
final class TrackTagTask extends AsyncTask<Object, Void, TrackInfo> {
    private final TrackInfoCallback callback;
    private final Runnable failure;

    TrackTagTask(TrackInfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Object source = sources[0];
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else if (((String) source).startsWith("http")) {
                // Remote addresses need the header map form.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) source);
            }
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            return trackInfo;
        } catch (RuntimeException e) {
            // null tells onPostExecute that the source could not be read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            failure.run();
        }
    }
}
