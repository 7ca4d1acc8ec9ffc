package com.calvelor.axc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result.
 */
public class FileDelete extends AsyncTask<String, Void, Boolean> {
    /**
     * Receives the result of a deletion.
     */
    public interface DeleteCallback {
        /**
         * Called on the main thread when the deletion is over.
         * @param result true if the file was deleted.
         */
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    /**
     * Creates the task.
     * @param callback the receiver of the result.
     */
    public FileDelete(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onDeleted(result);
    }
}
