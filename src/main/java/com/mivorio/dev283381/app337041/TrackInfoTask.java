package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup, run while the screen's progress dialog shows: it looks the info up in the
 * background and hands the result to its listener from onPostExecute, so that the listener may
 * touch views. A lookup that fails hands over the failure value; a cancelled one hands over
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Result failed;

    TrackInfoTask(Result failed) {
        this.failed = failed;
    }

    /** Looks up the info of the source in the background. */
    abstract Result lookUp(Params source) throws IOException;

    /** Hands the result to the listener, on the main thread. */
    abstract void deliver(Result result);

    @Override
    protected final Result doInBackground(Params... sources) {
        try {
            return lookUp(sources[0]);
        } catch (IOException | RuntimeException e) {
            return failed;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result);
    }
}
