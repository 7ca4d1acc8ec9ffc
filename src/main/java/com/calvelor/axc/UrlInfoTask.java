/*
 * Opens a track URL with an empty header map, builds a TrackInfo from its tags, and passes that
 * result, or null on failure, to the callback given at construction.
 */
package com.calvelor.axc;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final MetadataCallback callback;

    UrlInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A failed data source or tag read gives null, which onPostExecute passes on to the
            // callback.
            return null;
        } finally {
            try {
                // Runs on both the success and failure paths, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onMetadata(result);
    }
}
