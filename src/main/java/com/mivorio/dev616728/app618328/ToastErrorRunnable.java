/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio151626 owner;

    ToastErrorRunnable(Audio151626 owner)
    {
        this.owner=owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
