/*
 * Runs when a track info lookup fails: closes dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class Audio151605InfoFailedRunnable
    implements Runnable {
    Audio151605InfoFailedRunnable(Audio151626 owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio151626 outer;
}
