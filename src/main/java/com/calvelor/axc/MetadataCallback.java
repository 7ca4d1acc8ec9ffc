package com.calvelor.axc;

/**
 * Receives the tags read by an AssetInfoTask or UrlInfoTask, on the UI thread.
 */
interface MetadataCallback {
    /**
     * Called when the tags are read.
     * @param info the tags, or null if none could be read.
     */
    void onMetadata(TrackInfo info);
}
