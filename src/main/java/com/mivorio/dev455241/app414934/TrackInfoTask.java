/*
 * Subclasses do the fetch in doInBackground, and this base forwards the Object result unchanged to
 * the listener on the main thread.
 */
package com.mivorio.dev455241.app414934;

import android.os.AsyncTask;

/**
 * Base of the background fetches behind the track info dialog. The result (an ItemSelection, a
 * TrackInfo, or null/other on failure) goes to the listener on the main thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
    interface Listener
    {
        void onTrackInfoResult(Object result);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // A null listener simply drops the result. A cancelled task gets onCancelled instead of
        // this method, so its result is never delivered.
        if (listener != null)
        {
            listener.onTrackInfoResult(result);
        }
    }
}
