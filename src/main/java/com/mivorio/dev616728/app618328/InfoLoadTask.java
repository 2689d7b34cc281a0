/*
 * Gives every lookup task the listener it reports to; AsyncTask calls onCancelled on the main
 * thread instead of onPostExecute, so a cancelled task ends in onTrackInfoCancelled.
 */
package com.mivorio.dev616728.app618328;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread. The screens keep the running one so they can cancel
 * it; a cancelled lookup delivers no result, only onTrackInfoCancelled.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
    protected final GetRemoteMetadataTaskListener listener;

    protected InfoLoadTask(GetRemoteMetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoCancelled();
    }
}
