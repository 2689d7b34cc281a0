/*
 * Deletes only the first path it is given, on a background thread, and reports the result to the
 * optional callback on the main thread; with no path the result is false.
 */
package com.mivorio.dev616728.app618328;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleteFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return (paths.length > 0) && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
