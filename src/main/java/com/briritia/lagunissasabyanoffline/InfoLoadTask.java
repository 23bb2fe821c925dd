package com.briritia.lagunissasabyanoffline;

import android.os.AsyncTask;

/**
 * Base of the track info tasks: loads the info for the one source given to execute in the
 * background; the subclass hands the result to its listener in onPostExecute, on the UI thread.
 * A cancelled task calls no listener.
 */
public abstract class InfoLoadTask<Source, Result> extends AsyncTask<Source, Void, Result> {

    @SafeVarargs
    @Override
    protected final Result doInBackground(Source... sources) {
        return load(sources[0]);
    }

    /**
     * Runs on the background thread.
     */
    protected abstract Result load(Source source);
}
