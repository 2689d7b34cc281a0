/*
 * Runs when a track info lookup fails on Audio151838: closes dialog 3 and shows a long error
 * toast.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class Audio151838InfoFailedRunnable
    implements Runnable
{

    final Audio151838 owner;

    Audio151838InfoFailedRunnable(Audio151838 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
