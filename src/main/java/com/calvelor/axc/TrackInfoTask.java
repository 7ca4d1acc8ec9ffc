package com.calvelor.axc;

import android.os.AsyncTask;

/**
 * The common type of the tasks behind the track info dialog, so that a
 * screen can hold and cancel whichever one is running.
 * @param <P> the parameter type given to execute().
 * @param <R> the result type.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
