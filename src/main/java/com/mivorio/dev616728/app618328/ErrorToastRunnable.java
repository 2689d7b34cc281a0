/*
 * On the outer activity, removes the dialog with id 3 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class ErrorToastRunnable
        implements Runnable
{
    ErrorToastRunnable(Audio151628 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio151628 outer;
}
