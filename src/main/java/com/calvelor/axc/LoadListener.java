package com.calvelor.axc;

/**
 * Holds the callback of a StreamMetadataTask.
 */
interface LoadListener {
    /**
     * Receives a stream's SHOUTcast status, on the UI thread.
     */
    interface Callback {
        /**
         * Called when the task ends, after onError if it failed.
         * @param metadata the status, or null on failure.
         */
        void onLoaded(StreamMetadata metadata);

        /**
         * Called when the status could not be read.
         * @param url the stream URL given to the task.
         * @param code -1 if the page could not be fetched, -3 if it is not a 7.html page.
         */
        void onError(String url, int code);
    }
}
