/*
 * Runs when a track lookup fails on Audio151838. The toast uses LENGTH_LONG, and nothing else is
 * shown.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Audio151822InfoFailedRunnable implements Runnable {
    final Audio151838 activity;

    Audio151822InfoFailedRunnable(Audio151838 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
