/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

    private final Audio151594 owner;

    UnableToGetInfoTask(Audio151594 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
